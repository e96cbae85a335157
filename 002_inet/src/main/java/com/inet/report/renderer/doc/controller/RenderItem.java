package com.inet.report.renderer.doc.controller;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A placement of an item to a specific {@link LayoutKind}.
 */
public interface RenderItem extends Serializable
{

    /**
     * @return the target layout where this RenderItem must be addressed.
     */
    @Nonnull
    LayoutKind getTarget();
}
