package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A search result of the drive gui.
 *
 */
@JsonData
public class DriveGuiEntrySearch extends DriveGuiEntry
{

    /**
     * Filled only by setParentPath and null until it is called.
     */
    private String pp;

    /**
     * Filled only by setParentID and null until it is called.
     */
    private String pID;

    /**
     * Create a new instance
     * 
     * @param name the name of the entry
     * @param id the id of the entry
     * @param size the size
     * @param lastmodified the formatted last modified date
     * @param thumbSmallID id for the content of an image preview (small)
     * @param thumbLargeID id for the content of an image preview (large)
     */
    public DriveGuiEntrySearch( @Nonnull String name, @Nonnull String id, Long size, @Nonnull String lastmodified,
                                long thumbSmallID, long thumbLargeID )
    {
        // This constructor always creates a CONTENT entry, so mimeKey comes from the name's
        // extension.
        super( name, id, size, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * Create a new instance
     *
     * @param name the name of the entry
     * @param id the id of the entry
     * @param lastmodified the formatted last modified date
     * @param type the type of the entry
     * @param thumbSmallID id for the content of an image preview (small)
     * @param thumbLargeID id for the content of an image preview (large)
     */
    public DriveGuiEntrySearch( @Nonnull String name, @Nonnull String id, @Nonnull String lastmodified,
                                @Nonnull EntryType type, long thumbSmallID, long thumbLargeID )
    {
        // The size stays null for entries created this way.
        super( name, id, lastmodified, type, thumbSmallID, thumbLargeID );
    }

    /**
     * Sets the path of the parent of this entry
     *
     * @param parentPath the path
     */
    public void setParentPath( String parentPath )
    {
        pp = parentPath;
    }

    /**
     * Sets the id of the parent of this entry
     *
     * @param parentID the id
     */
    public void setParentID( @Nonnull String parentID )
    {
        pID = parentID;
    }


}
