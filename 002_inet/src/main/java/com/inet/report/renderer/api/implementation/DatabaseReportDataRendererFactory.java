/*
 * Registers the "database_report_data" export, which sends the data the report is based on as
 * comma-separated text. The document is a DatabaseReportData.ReportDataDocument, and the engine is
 * asked for the "data" format. There is no init format, no DocumentWriter and no display name.
 * Delivery to the client is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.DatabaseReportData;
import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.ReportException;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for the data the report is based on
 */
public class DatabaseReportDataRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "database_report_data";
    }

    @Override
    public @Nullable String getDisplayName()
    {
        return null;
    }

    @Override
    public @Nonnull RendererDocument<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        // Creates the nested ReportDataDocument for the given engine; the export format argument
        // is ignored.
        return new DatabaseReportData.ReportDataDocument(parentEngine);
    }

    @Override
    public @Nonnull String getEngineExportFormat( @Nonnull String exportFormat )
    {
        // The engine format "data" differs from the extension name, so the two must not be swapped
        // when a format is looked up.
        return "data";
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportformat )
    {
        // Null means no init format is set for this export.
        return null;
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return null;
    }

    @Override
    public @Nonnull String getMimeType()
    {
        return "text/x-comma-separated-values";
    }

    @Override
    public void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties props ) throws ReportException
    {
        // The charset is taken from "encoding", else file.encoding, else ISO-8859-1. The result
        // replaces any earlier "content" property.
        props.put( "content", "text/x-comma-separated-values; charset=" + props.getProperty( "encoding", Objects.requireNonNullElse(System.getProperty( "file.encoding" ), StandardCharsets.ISO_8859_1.toString()) ) );
    }
}
