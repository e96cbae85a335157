/*
 * Exports spreadsheets in OpenDocument format through a new OdsDocumentWriter for each request.
 * The class groups this output under the tabular category with the XLS and XLSX factories, and it
 * takes its label from the plugin's message bundle. Exporting itself is inherited from
 * ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.od.ods.OdsDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for ODS.
 */
public class OdsRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "ods";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // The "renderer.category.tab" key is the same one the XLS and XLSX factories use, which
        // places the three in one group.
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // The label is looked up on every call through the "renderer.format.ods" message key, so
        // it follows the current translations.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.ods" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A new writer is created per call and the format argument is ignored, so no writer state
        // is shared between exports.
        return new OdsDocumentWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // This is the registered OpenDocument spreadsheet MIME type.
        return "application/vnd.oasis.opendocument.spreadsheet";
    }

}
