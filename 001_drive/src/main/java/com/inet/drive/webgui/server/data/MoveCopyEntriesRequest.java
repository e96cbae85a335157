package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * The request data to move or copy multiple entries
 */
@JsonData
public class MoveCopyEntriesRequest extends MultipleEntriesRequest
{

    /**
     * Only filled from JSON; the selected entries come from MultipleEntriesRequest.
     */
    private String targetID;

    private MoveCopyEntriesRequest()
    {
        // needed for JSON de serialization
    }

    /**
     * return the id of the target DriveEntry
     * 
     * @return the target id
     */
    public String getTargetID()
    {
        return targetID;
    }
}
