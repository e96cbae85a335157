package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Request to create a new folder.
 */
@JsonData
public class CreateFolderRequest
{

    private String parentId;

    private String name;

    /**
     * This is private, so instances come only from the JSON parser, which fills the fields.
     */
    private CreateFolderRequest()
    {
        //empty for JSON parser
    }

    /**
     * @return the parentId
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

}
