package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * {@link Capabilities} which performs checks via a boolean flag.
 */
public class FlagCapabilities implements Capabilities
{
    /**
     * Fixed at construction. It gates modify, move, rename, delete, add children and delete
     * children.
     */
    private boolean writable;

    /**
     * @param writable if true all write operations are allowed, if false then not
     */
    public FlagCapabilities( boolean writable )
    {
        this.writable = writable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {
        // Reading, copying, sharing and listing children are always allowed, whatever the flag.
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
        // Sharing stays allowed even when the entry is not writable.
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
