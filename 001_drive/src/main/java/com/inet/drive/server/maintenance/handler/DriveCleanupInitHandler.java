/*
 * Maintenance handler that takes no input and reports whether a home folder deletion is currently
 * running, as seen in the deletion's shared state.
 */
package com.inet.drive.server.maintenance.handler;

import com.inet.drive.server.maintenance.HomeFolderDeletion;
import com.inet.drive.server.maintenance.data.DriveCleanupInitResponse;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;

/**
 * Check if there is a deletion running.
 */
public class DriveCleanupInitHandler extends MaintenanceHandler<Void, DriveCleanupInitResponse>
{

    @Override
    public String getMethodName()
    {
        return "maintenance_drivecleanup_init";
    }

    @Override
    public DriveCleanupInitResponse invoke( Void o ) throws ClientMessageException
    {
        // The flag is read once per call and may change as soon as the response is built.
        return new DriveCleanupInitResponse( HomeFolderDeletion.isDeletionRunning() );
    }
}
