package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Folder list request
 */
@JsonData
public class FolderListRequest extends SingleIDData
{

    /**
     * true if the roots should be listed too
     */
    private boolean listRoots;

    /**
     * shares are optional for the users (user may not want to see them)
     */
    private boolean listShares;

    /**
     * Used for deserialization. The id starts as "", and listRoots and listShares default to
     * false.
     */
    public FolderListRequest()
    {
        super( "" );
    }

    /**
     * @param id to list
     * @param listRoots true if the roots should be included
     */
    public FolderListRequest( String id, boolean listRoots )
    {
        // listShares is left false by this constructor.
        super( id );
        this.listRoots = listRoots;
    }

    /**
     * @return the listRoots
     */
    public boolean isListRoots()
    {
        return listRoots;
    }

    /**
     * true if the client should display shared folders
     *
     * @return true if the shared folders should be displayed
     */
    public boolean isListShares()
    {
        return listShares;
    }
}
