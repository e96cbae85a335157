package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Info about the entries to delete
 */
@JsonData
public class DriveTreeEntryDelete
{

    /**
     * The deleted id
     */
    private String deleted;

    /**
     * @param deleted The deleted id
     */
    public DriveTreeEntryDelete( String deleted )
    {
        this.deleted = deleted;
    }

    /**
     * @return the deletedID
     */
    public String getDeletedID()
    {
        return this.deleted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull
    String toString()
    {
        // Quotes the id, so an empty id prints as deleted='' and a null id as deleted='null'.
        return "DriveTreeEntryDelete{" + "deleted='" + deleted + '\'' + '}';
    }
}
