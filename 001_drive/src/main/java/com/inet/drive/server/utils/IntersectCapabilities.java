/*
 * Combines two Capabilities by asking both about each operation and allowing it only when both
 * allow it, so the result is never more permissive than either side. Because && short-circuits,
 * second is not consulted once first denies. Instances can be nested to intersect more than two
 * sets. Intersecting ContentWritableCapabilities(false) with RestrictedCapabilities gives
 * canReadContent false from the restricted side, canMove false from the read-only side, and
 * canCopy true because both allow it.
 */
package com.inet.drive.server.utils;

import com.inet.drive.api.feature.Capabilities;

/**
 * An intersection of two {@link Capabilities} results in the most restrictive option between two capabilities.
 */
public class IntersectCapabilities implements Capabilities
{

    /**
     * A null argument is not rejected here. It fails with NullPointerException only when a method
     * call reaches it.
     */
    private Capabilities first;

    private Capabilities second;


    /**
     * @param first first capabilities
     * @param second second capabilities
     */
    public IntersectCapabilities( Capabilities first, Capabilities second )
    {
        this.first = first;
        this.second = second;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadContent()
    {
        // For example, first true and second false give false, and first false returns false
        // without calling second.
        return first.canReadContent() && second.canReadContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canModifyContent()
    {
        return first.canModifyContent() && second.canModifyContent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canCopy()
    {
        return first.canCopy() && second.canCopy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canMove()
    {
        return first.canMove() && second.canMove();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRename()
    {
        return first.canRename() && second.canRename();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canShare()
    {
        return first.canShare() && second.canShare();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete()
    {
        return first.canDelete() && second.canDelete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAddChildren()
    {
        return first.canAddChildren() && second.canAddChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canListChildren()
    {
        return first.canListChildren() && second.canListChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDeleteChildren()
    {
        return first.canDeleteChildren() && second.canDeleteChildren();
    }

}
