/*
 * Fixed capabilities with no state, so every instance answers the same. Reading content, modifying
 * content, deleting and adding children are denied. Copying, moving, renaming, sharing, listing
 * children and deleting children are allowed.
 */
package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * Restricted Capabilities
 */
public class RestrictedCapabilities implements Capabilities
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {

        // Denied together with canModifyContent, so content can be neither read nor written.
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
        // Unlike canDelete, deleting children returns true.
        return true;
    }

}
