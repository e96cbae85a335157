package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Describes a change in the list of children of a parent entry.
 */
@JsonData
public class DriveListChanged
{
    /**
     * A change either removes the child with id deleted, adds append at insertPosition, or does
     * both as a replacement.
     */
    private String parentID;

    private String deleted;

    private DriveGuiEntry append;

    private int insertPosition;

    /**
     * Create a new instance.
     *
     * @param parentID the ID of the parent entry
     * @param deleted the ID of the deleted entry
     * @param newEntry that will be added
     * @param insertPosition of the child
     */
    public DriveListChanged( String parentID, String deleted, DriveGuiEntry newEntry, int insertPosition )
    {
        this.parentID = parentID;
        this.deleted = deleted;
        this.append = newEntry;
        this.insertPosition = insertPosition;
    }

    /**
     * Create a new instance.
     *
     * @param parentID the ID of the parent entry
     * @param deleted the ID of the deleted entry
     */
    public DriveListChanged( String parentID, String deleted )
    {
        // Nothing is appended. insertPosition stays 0 and carries no meaning.
        this.parentID = parentID;
        this.deleted = deleted;
    }

    /**
     * Create a new instance.
     *
     * @param parentID the ID of the parent entry
     * @param newEntry that will be added
     * @param insertPosition of the child
     */
    public DriveListChanged( String parentID, DriveGuiEntry newEntry, int insertPosition )

    {
        // Nothing is deleted, so deleted stays null.
        this.parentID = parentID;
        this.append = newEntry;
        this.insertPosition = insertPosition;
    }

    public String getDeletedID()
    {
        return deleted;
    }

    public DriveGuiEntry getAppendedEntry()
    {
        return append;
    }

    public int getInsertPosition()
    {
        return insertPosition;
    }

    @Override
    public @Nonnull String toString()
    {
        // Prints "<NONE>" when nothing is appended and "replaces null" when nothing is deleted.
        return (append != null ? append.getName() + " (" + append.getId() + ")"  : "<NONE>") + " replaces " + deleted + " at position " + insertPosition;
    }

}
