package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.data.DriveTree.DriveTreeNode;

import javax.annotation.Nonnull;

/**
 * Informs the client about new created entries
 */
@JsonData
public class DriveTreeEntryCreated
{

    /**
     * The created entry
     */
    private DriveTreeNode created;

    /**
     * The parent id where the entry is added. If the entry is a root, this is the provider id
     */
    private String parent;

    /**
     * The sibling after the entry is created
     */
    private String insertAfter;

    /**
     * @param created the entry
     * @param parent the id
     * @param insertAfter the sibling
     */
    public DriveTreeEntryCreated( DriveTreeNode created, String parent, String insertAfter )
    {
        // The node is held by reference, so changes to it before serialization are sent along.
        this.created = created;
        this.parent = parent;
        this.insertAfter = insertAfter;
    }

    /**
     * @return the created
     */
    public DriveTreeNode getCreated()
    {
        return created;
    }

    /**
     * @return the parent
     */
    public String getParent()
    {
        return parent;
    }

    /**
     * @return the insertAfter
     */
    public String getInsertAfter()
    {
        return insertAfter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull
    String toString()
    {
        // Reads name and id from created, so created must be non-null whenever this is printed.
        return created.getName() + " (" + created.getId() + ") add after " + insertAfter;
    }
}
