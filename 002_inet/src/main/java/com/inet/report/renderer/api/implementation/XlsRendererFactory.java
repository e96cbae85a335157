/*
 * Produces XLS output by wrapping the paged engine in an XlsRendererDocument rather than using a
 * DocumentWriter. It sits in the tabular category with the ODS and XLSX factories and takes its
 * label from the plugin's message bundle. Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.XlsRendererDocument;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for XLS
 */
public class XlsRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "xls";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // The tabular category key is shared with the ODS and XLSX factories.
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // The label comes from the "renderer.format.xls" message key and is resolved on each call.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.xls" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererDocument<?> getRendererDocument( @Nonnull Engine pagedEngine, @Nonnull String format )
    {
        // Each call wraps the given engine in a new XLS document, and the format argument is
        // ignored.
        return new XlsRendererDocument( pagedEngine );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // No writer is supplied, because the renderer document above produces the XLS output,
        // unlike XLSX, which has its own writer.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // This is the legacy Excel MIME type.
        return "application/vnd.ms-excel";
    }

}
