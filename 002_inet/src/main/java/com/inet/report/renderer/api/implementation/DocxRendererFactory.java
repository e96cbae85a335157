/*
 * Registers DOCX export in the document category. The output is written by a new
 * DocxDocumentWriter and sent whole through the inherited ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.docx.DocxDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for DOCX
 */
public class DocxRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "docx";
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    public @Nullable String getDisplayName()
    {
        // Reads the label from the plugin message bundle under "renderer.format.docx", so it
        // follows the message locale.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.docx" );
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportformat )
    {
        // Returns a fresh writer per call, so no writer state is shared between exports.
        return new DocxDocumentWriter();
    }

    @Override
    public @Nonnull String getMimeType()
    {
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    }
}
