package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Request to create a new link.
 */
@JsonData
public class CreateLinkRequest
{

    private String parentId;

    private String linkName;

    private String targetId;

    /**
     * This is private, so only the JSON parser creates instances. Fields the client omits stay
     * null, and no getter checks them.
     */
    private CreateLinkRequest()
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
     * @return the linkName
     */
    public String getLinkName()
    {
        return linkName;
    }

    /**
     * @return the targetId
     */
    public String getTargetId()
    {
        return targetId;
    }

}
