package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * request data to rename a entry
 */
@JsonData
public class RenameEntryRequest
{

    private String id;

    private String name;

    /**
     * Private, only for JSON deserialization; id and name have no setters.
     */
    private RenameEntryRequest()
    {
        // needed for JSON de serialization
    }

    /**
     * @return the id of the DriveEntry
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the new name of the DriveEntry
     */
    public String getName()
    {
        return name;
    }

}
