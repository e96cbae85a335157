package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * This is a simple datatype for the update of one entry in a list. An entry can be deleted, a new
 * entry can be inserted at a position, or an existing entry can be replaced by another one.
 * 
 *
 */
@JsonData
public class DriveListChanged
{
    private String deleted;

    private DriveGuiEntry append;

    /**
     * This is 0 when only a deletion is described, so it is meaningful only when append is set.
     */
    private int insertPosition;

    private String parentID;

    /**
     * Create a new instance. Set it to the state of replacing one existing entry by another with
     * another ID at another position in the list.
     *
     * @param parentID the id of the parent folder.
     * @param deleted the entry ID of the deleted entry
     * @param toInsert the new entry to insert
     * @param insertAt the index to insert the new entry
     */
    public DriveListChanged( String parentID, String deleted, DriveGuiEntry toInsert, int insertAt )
    {
        this.parentID = parentID;
        this.deleted = deleted;
        this.append = toInsert;
        this.insertPosition = insertAt;
    }

    /**
     * @param parentID the id of the parent folder.
     * @param deleted the entry ID of the deleted entry
     */
    public DriveListChanged( String parentID, String deleted )
    {
        // This is a deletion only: append stays null and insertPosition stays 0.
        this.parentID = parentID;
        this.deleted = deleted;
    }

    /**
     * @param parentID the id of the parent folder.
     * @param newEntry the new entry to append
     * @param insertAt the index to insert the new entry
     */
    public DriveListChanged( String parentID, DriveGuiEntry newEntry, int insertAt )
    {
        // This is an insertion only: deleted stays null, so toString prints "replaces null".
        this.parentID = parentID;
        this.append = newEntry;
        this.insertPosition = insertAt;
    }

    /**
     * @return the deleted ID or null if nothing was deleted
     */
    public String getDeletedID()
    {
        return deleted;
    }

    /**
     * @return the entry to insert or null if nothing is inserted
     */
    public DriveGuiEntry getAppendedEntry()
    {
        return append;
    }

    /**
     * @return the insertPosition
     */
    public int getInsertPosition()
    {
        return insertPosition;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String toString()
    {
        // Without an inserted entry this prints "<NONE>"; otherwise it prints, for example, "a.txt
        // (42) replaces 17 at position 3".
        return ( append != null ? append.getName() + " " + "(" + append.getId() + ")" : "<NONE>" )
               + " replaces " + deleted + " at position " + insertPosition;
    }
}
