/*
 * JSON response for the cleanup init call, telling the client whether a home folder deletion is
 * already running.
 */
package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

@JsonData
public class DriveCleanupInitResponse {

    private boolean deletionAlreadyRunning;

    /**
     * @param deletionAlreadyRunning has a deletion running
     */
    public DriveCleanupInitResponse( boolean deletionAlreadyRunning )
    {
        this.deletionAlreadyRunning = deletionAlreadyRunning;
    }
}
