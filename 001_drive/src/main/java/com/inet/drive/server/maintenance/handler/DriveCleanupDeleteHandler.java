/*
 * Maintenance handler that passes the selected home folder ids, together with the drive instance,
 * to the home folder deletion and returns no payload.
 */
package com.inet.drive.server.maintenance.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.server.maintenance.HomeFolderDeletion;
import com.inet.drive.server.maintenance.data.DriveCleanupDeleteRequest;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;

/**
 * Starts the deletion of the selected home folders.
 */
public class DriveCleanupDeleteHandler extends MaintenanceHandler<DriveCleanupDeleteRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "maintenance_drivecleanup_delete";
    }

    @Override
    public Void invoke( DriveCleanupDeleteRequest request ) throws ClientMessageException
    {
        // The client then reads progress and errors through the poll handler, which uses the same
        // deletion state.
        HomeFolderDeletion.startDeletion( Drive.getInstance(), request.getSelectedHomeFolders() );
        return null;
    }
}
