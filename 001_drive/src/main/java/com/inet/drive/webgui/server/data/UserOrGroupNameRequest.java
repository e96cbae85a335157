package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Model data for getting details from User/Group
 */
@JsonData
public class UserOrGroupNameRequest extends SingleIDData
{

    private String type;

    private UserOrGroupNameRequest()
    {
        // Private, only for JSON deserialization; type is only filled from JSON.
        super( "" );
    }

    /**
     * @return type
     */
    public String getType()
    {
        return type;
    }
}
