package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * {@link Capabilities} which denies all operations except copy, move, rename, share and listing and deleting of
 * children.
 */
public class LimitedCapabilities implements Capabilities
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {
        // Content can be neither read nor modified, and the entry can be neither deleted nor given
        // new children. Copy, move, rename, share, and listing or deleting existing children
        // remain allowed.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canModifyContent()
    {
        return false;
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
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRename()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canShare()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAddChildren()
    {
        return false;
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
        // Deleting children is allowed even though adding children and deleting the entry itself
        // are not.
        return true;
    }

}
