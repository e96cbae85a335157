package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Response data from request User/Group details
 */
@JsonData
public class UserOrGroupNameResponse extends SingleIDData
{

    private String type;

    private String displayName;

    /**
     * @param id the id
     * @param type type
     * @param displayName the name to display
     */
    public UserOrGroupNameResponse( String id, String type, String displayName )
    {
        // The id is kept by SingleIDData.
        super( id );
        this.type = type;
        this.displayName = displayName;
    }
}
