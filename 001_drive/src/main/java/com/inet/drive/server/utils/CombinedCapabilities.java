package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * {@link Capabilities} which delegates the checks to two underlying {@link Capabilities},
 * joining the operations with an AND.
 */
public class CombinedCapabilities implements Capabilities
{

    /**
     * Both delegates are dereferenced in every check without a null test, so neither may be null.
     */
    private Capabilities firstCapabilities;

    private Capabilities secondCapabilities;

    /**
     * @param firstCapabilities will be used to approve the operation first
     * @param secondCapabilities will be used to approve the operation second
     */
    public CombinedCapabilities( Capabilities firstCapabilities, Capabilities secondCapabilities )
    {
        // The delegates are held by reference, so every check reflects their current answers.
        this.firstCapabilities = firstCapabilities;
        this.secondCapabilities = secondCapabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {
        // The && short-circuits, so the second delegate is asked only when the first allows. An
        // operation is permitted only when both allow it, and the argument order decides which
        // delegate is always queried. The same rule applies to every method below.
        return firstCapabilities.canReadContent() && secondCapabilities.canReadContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canModifyContent()
    {
        return firstCapabilities.canModifyContent() && secondCapabilities.canModifyContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canCopy()
    {
        return firstCapabilities.canCopy() && secondCapabilities.canCopy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canMove()
    {
        return firstCapabilities.canMove() && secondCapabilities.canMove();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRename()
    {
        return firstCapabilities.canRename() && secondCapabilities.canRename();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canShare()
    {
        return firstCapabilities.canShare() && secondCapabilities.canShare();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete()
    {
        return firstCapabilities.canDelete() && secondCapabilities.canDelete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAddChildren()
    {
        return firstCapabilities.canAddChildren() && secondCapabilities.canAddChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canListChildren()
    {
        return firstCapabilities.canListChildren() && secondCapabilities.canListChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDeleteChildren()
    {
        return firstCapabilities.canDeleteChildren() && secondCapabilities.canDeleteChildren();
    }

}
