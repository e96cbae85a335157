/*
 * Describes CSV export for the renderer registry: the file extension, the data category, the
 * engine format and the MIME type. The document is produced by a CsvRendererDocument and needs no
 * DocumentWriter. Sending the result to the client is inherited from ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.CsvRendererDocument;
import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.ReportException;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for CSV
 */
public class CsvRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "csv";
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        // Shares the "renderer.category.dat" category key with the Factur factory.
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    @Override
    public @Nonnull RendererDocument<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportformat )
    {
        // Builds a new document for each call; the requested export format is not used.
        return new CsvRendererDocument( parentEngine );
    }

    @Override
    public @Nonnull String getEngineExportFormat( @Nonnull String exportformat )
    {
        return "csv";
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter( @Nonnull String exportformat )
    {
        // No DocumentWriter, because the CsvRendererDocument produces the output itself.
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
        // Picks the charset from the "encoding" property, then from the JVM file.encoding
        // property, then ISO-8859-1. For example, encoding=UTF-8 gives
        // "text/x-comma-separated-values; charset=UTF-8".
        props.put( "content", "text/x-comma-separated-values; charset=" + props.getProperty( "encoding", Objects.requireNonNullElse( System.getProperty( "file.encoding" ), StandardCharsets.ISO_8859_1.toString() ) ) );
    }
}
