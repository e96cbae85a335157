package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

import com.inet.report.RendererDocument;

/**
 * The rendering of a report for one export format with the document writers of this part.
 */
public class RenderContext implements RendererDocument<RenderContext>
{
    private final String format;

    /**
     * Creates the context.
     * @param format the export format
     */
    public RenderContext( @Nonnull String format )
    {
        this.format = format;
    }

    /**
     * Returns the export format.
     * @return the format
     */
    @Nonnull
    public String getFormat()
    {
        return format;
    }
}
