package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

/**
 * Poll request; startIndex says which error messages the client still needs.
 */
@JsonData
public class DriveCleanupPollRequest {

    /**
     * Zero asks for error messages from the first one.
     */
    private int startIndex;

    /**
     * @return start index for the error message list
     */
    public int getStartIndex()
    {
        return startIndex;
    }
}
