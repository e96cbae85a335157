package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.data.DriveTree.DriveTreeNode;

import javax.annotation.Nonnull;

/**
 * Info about a modified entry
 */
@JsonData
public class DriveTreeEntryModified
{

    /**
     * The entry that has been modified
     */
    private DriveTreeNode entry;

    /**
     * another entry id, for moved entries that is where the entry is moved to
     */
    private String insertAfter;

    /**
     * The parent id. If the entry is a root, this is the provider id
     */
    private String parentID;

    /**
     * @param entry the entry
     * @param parentID the id
     * @param insertAfter the sibling
     */
    public DriveTreeEntryModified( DriveTreeNode entry, String parentID, String insertAfter )
    {
        // There are no getters. The fields are read only by serialization and by toString, which
        // needs entry to be non-null.
        this.entry = entry;
        this.parentID = parentID;
        this.insertAfter = insertAfter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull
    String toString()
    {
        return entry.getName() + "(" + entry.getId() + ") after " + insertAfter + ", parent is " + parentID;
    }
}
