/*
 * Produces XLSX workbooks through a new XlsxDocumentWriter for each request. It is grouped with
 * the other spreadsheet formats under the tabular category and takes its label from the plugin's
 * message bundle. Exporting is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.xlsx.XlsxDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for XLSX
 */
public class XlsxRendererFactory extends ExportAllCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "xlsx";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        // This is the same tabular category key that ODS and XLS use.
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getDisplayName()
    {
        // The label comes from the "renderer.format.xlsx" message key and is resolved on each
        // call.
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.xlsx" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // A new writer is created per call, so exports share no writer state. The format argument
        // is ignored.
        return new XlsxDocumentWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        // This is the Office Open XML spreadsheet MIME type.
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

}
