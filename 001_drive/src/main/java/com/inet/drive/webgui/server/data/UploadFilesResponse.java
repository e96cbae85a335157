package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.events.ConflictEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of an upload all new entries are added.
 *
 */
@JsonData
public class UploadFilesResponse extends ConflictEvent
{

    private Map<String, Integer> idToIndexMap = new HashMap<>();

    /**
     * default constructor needed for JSON
     */
    public UploadFilesResponse()
    {
        // All three ConflictEvent arguments start null.
        super( null, null, null );
    }

    /**
     * @param entryID the id of the DriveEntry
     * @param attachmentIndex the index of the uploaded file
     */
    public void addMapping( String entryID, int attachmentIndex )
    {
        // A second call for the same entry ID replaces the earlier index.
        idToIndexMap.put( entryID, attachmentIndex );
    }
}
