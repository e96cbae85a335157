package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;

/**
 * A task for a writer
 */
abstract class WriterTask implements RenderItem
{

    @Nonnull
    @Override
    public final LayoutKind getTarget()
    {
        // This is final, so every writer task goes to the document writer and no subclass can
        // redirect it.
        return LayoutKind.DocumentWriter;
    }

    /**
     * This method draws on the writer.
     *
     * @param writer the target writer
     * @throws ReportException if this command fails
     */
    abstract void write( DocumentWriter writer ) throws ReportException;
}
