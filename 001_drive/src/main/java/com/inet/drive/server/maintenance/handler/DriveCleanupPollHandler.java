/*
 * Maintenance handler that reports the progress of a home folder deletion. Each call reads the
 * running flag, the counters and the error list from the deletion's shared state and packs them
 * into a poll response. Errors are turned into user-friendly messages, starting at the index given
 * in the request.
 */
package com.inet.drive.server.maintenance.handler;

import com.inet.drive.server.maintenance.HomeFolderDeletion;
import com.inet.drive.server.maintenance.data.DriveCleanupPollRequest;
import com.inet.drive.server.maintenance.data.DriveCleanupPollResponse;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Poll returns the current deletion status.
 */
public class DriveCleanupPollHandler extends MaintenanceHandler<DriveCleanupPollRequest, DriveCleanupPollResponse>
{

    @Override
    public String getMethodName()
    {
        return "maintenance_drivecleanup_poll";
    }

    @Override
    public DriveCleanupPollResponse invoke( DriveCleanupPollRequest request ) throws ClientMessageException
    {
        // Each value is read separately, so the values need not form one consistent snapshot.
        boolean done = !HomeFolderDeletion.isDeletionRunning();

        int deleted = HomeFolderDeletion.getDeletedCount();
        int failed = HomeFolderDeletion.getFailedCount();
        int total = HomeFolderDeletion.getToDeleteTotal();

        DriveCleanupPollResponse resp = new DriveCleanupPollResponse( total, deleted, failed, done );

        int startIndex = request.getStartIndex();
        List<Exception> exceptions = HomeFolderDeletion.getErrors();

        // Errors are attached only when there are more than startIndex of them, and the window is
        // clamped to the first 10. With 15 errors and startIndex 4, messages 4 to 9 are sent. With
        // startIndex 12 the window is subList(10, 10), which is empty.
        if (!exceptions.isEmpty() && exceptions.size() > startIndex) {
            // at most the first 10 errors are reported
            exceptions = exceptions.subList( Math.min( startIndex, 10 ), Math.min( exceptions.size(), 10 ) );

            List<String> errors = new ArrayList<>();
            for (Exception exception : exceptions) {
                errors.add( StringFunctions.getUserFriendlyErrorMessage( exception ) );
            }
            // Echoes the requested start index so the client knows where the returned messages
            // begin.
            resp.setStartIndex( startIndex );
            resp.setErrors( errors );
        }

        return resp;
    }
}
