/*
 * Registers the "data" export, which writes report data through a DataRendererDocument. It asks
 * the engine for the "csv" format and sends the result as comma-separated text. Output goes to the
 * client through the inherited ExportAllCmd. No DocumentWriter or display name is supplied.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.DataRendererDocument;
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
 * {@link RendererFactory} implementation for a data document
 */
public class DataRendererFactory extends ExportAllCmd implements RendererFactory
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "data";
    }

    @Override
    public @Nullable String getDisplayName()
    {
        // A null display name leaves the format's label to the caller's default handling.
        return null;
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.data" );
    }

    @Override
    public @Nonnull RendererDocument<?> getRendererDocument(@Nonnull Engine parentEngine, @Nonnull String exportformat )
    {
        // Wraps the engine in a new DataRendererDocument on each call.
        return new DataRendererDocument(parentEngine);
    }

    @Override
    public @Nonnull String getEngineExportFormat(@Nonnull String exportformat )
    {
        // The extension is "data", but the engine is asked for "csv", so rendering runs as a CSV
        // export.
        return "csv";
    }

    @Override
    public @Nullable DocumentWriter getDocumentWriter(@Nonnull String exportformat )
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
        // Uses the same charset fallback as the CSV factory: the "encoding" property, then
        // file.encoding, then ISO-8859-1. The result is stored as the "content" property.
        props.put( "content", "text/x-comma-separated-values; charset=" + props.getProperty( "encoding", Objects.requireNonNullElse( System.getProperty( "file.encoding" ), StandardCharsets.ISO_8859_1.toString() ) ) );
    }
}
