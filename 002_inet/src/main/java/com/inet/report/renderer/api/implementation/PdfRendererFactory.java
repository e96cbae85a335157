/*
 * Produces PDF output through a PDFDocumentWriter that gets a new PdfRenderContext each time. The
 * class belongs to the document category and takes its label from the plugin's message bundle.
 * Exporting is inherited from ExportAllCmd, and the class only supplies format metadata and the
 * writer.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.pdf.PdfRenderContext;

import javax.annotation.Nonnull;

/**
 * A renderer factory for PDF.
 */
public class PdfRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "pdf";
    }

    /** 
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public RendererFormatCategory getCategoryName()
    {
        // This category key is shared with the RTF, text and PostScript factories.
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName()
    {
        // The label comes from the "renderer.format.pdf" message key and is resolved on each call.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.pdf" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // Each writer gets its own new render context, so no context state carries over between
        // exports. The requested format string is not used.
        return new PDFDocumentWriter( new PdfRenderContext() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // This is the standard PDF MIME type.
        return "application/pdf";
    }

}
