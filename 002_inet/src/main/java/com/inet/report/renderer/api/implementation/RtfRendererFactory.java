/*
 * Produces RTF output through a new RtfDocumentWriter for each request. The class belongs to the
 * document category and takes its localized label from the plugin's message bundle. Exporting is
 * inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.rtf.RtfDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for Rtf
 */
public class RtfRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "rtf";
    }

    /** 
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public RendererFormatCategory getCategoryName()
    {
        // This category key is shared with the PDF, text and PostScript factories.
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // The label comes from the "renderer.format.rtf" message key and is resolved on each call.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.rtf" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A new writer is created per call, and the format argument is ignored.
        return new RtfDocumentWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // The output is served with a Word MIME type, not an RTF-specific one.
        return "application/msword";
    }

}
