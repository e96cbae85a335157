package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Extends a {@link DriveGuiEntry} with the path information.
 * 
 *
 */
@JsonData
public class DriveGuiEntrySearch extends DriveGuiEntry
{

    /**
     * The path of the parent folders.
     */
    private String pp;

    /**
     * The id of the parent folder.
     */
    private String pID;

    /**
     * @param name The full file name.
     * @param id The id
     * @param size The size
     * @param lastmodified The last modified date
     * @param thumbSmallID id of the small thumbnail for images
     * @param thumbLargeID id of the large thumbnail for images
     */
    public DriveGuiEntrySearch( @Nonnull String name,
                                @Nonnull String id,
                                Long size,
                                @Nonnull String lastmodified,
                                long thumbSmallID,
                                long thumbLargeID )
    {
        // Only the parent path and parent id are added; the type, mime key and size handling come
        // from the inherited constructor.
        super( name, id, size, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * @param name The name of the directory.
     * @param id The id of the directory.
     * @param lastmodified The last modified date
     * @param type the entry type
     * @param thumbSmallID id of the small thumbnail for images
     * @param thumbLargeID id of the large thumbnail for images
     */
    public DriveGuiEntrySearch( @Nonnull String name,
                                @Nonnull String id,
                                @Nonnull String lastmodified,
                                @Nonnull EntryType type,
                                long thumbSmallID,
                                long thumbLargeID )
    {
        // The size stays null, as with the folder constructor of DriveGuiEntry.
        super( name, id, lastmodified, type, thumbSmallID, thumbLargeID );
    }

    /**
     * @param parentPath The path of the parent folders.
     */
    public void setParentPath( String parentPath )
    {
        // The parent path and parent id stay null until their setters are called; nothing here
        // checks them for consistency with each other.
        this.pp = parentPath;
    }

    /**
     * @param parentID the id of the parent folder.
     */
    public void setParentID( @Nonnull String parentID )
    {
        this.pID = parentID;
    }

}
