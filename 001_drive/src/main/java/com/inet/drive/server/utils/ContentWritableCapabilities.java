/*
 * Capabilities controlled by one flag that is fixed at construction. Reading content, copying,
 * sharing and listing children are always allowed. Modifying content, moving, renaming, deleting,
 * adding children and deleting children all follow the flag. With false, it describes a read-only
 * resource that can still be read, copied, shared and listed.
 */
package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * A generic set of capabilities for a writable resource.
 */
public class ContentWritableCapabilities implements Capabilities
{

    /**
     * Set only by the constructor, and returned unchanged by each write-type method.
     */
    private boolean writable;


    /**
     *
     * @param isWritable if capabilities should allow writing
     */
    public ContentWritableCapabilities( boolean isWritable )
    {
        this.writable = isWritable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {
        // Reading is allowed even when writable is false.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canModifyContent()
    {
        return writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canCopy()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canMove()
    {
        return writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRename()
    {
        return writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canShare()
    {
        // Sharing does not depend on the flag, so read-only resources can still be shared.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete()
    {
        return writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAddChildren()
    {
        return writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canListChildren()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDeleteChildren()
    {
        return writable;
    }
}
