/*
 * Base for render items aimed at the editable layout kind; getTarget is final, so no subclass can
 * change that target, and each subclass draws onto a ChunkedLayout.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ChunkedLayout;

import javax.annotation.Nonnull;

/**
 * A task for an editable layout
 */
public abstract class EditableTask implements RenderItem
{

    @Nonnull
    @Override
    public final LayoutKind getTarget()
    {
        return LayoutKind.EditableLayout;
    }

    abstract void draw( @Nonnull ChunkedLayout layout ) throws ReportException;

}
