/*
 * Registers the "htm.zip" export, which writes HTML through an HtmlDocumentWriter built with a
 * true flag and sends the result as application/zip. The factory is its own client command through
 * ZipExportCmd. Its exportPageToClient does not write pages itself. It looks up the client handler
 * registered for the "export_fmt" property and hands the request to that handler.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.ZipExportCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for the html zip file
 */
public class HtmlZipRendererFactory extends ZipExportCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "htm.zip";
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    public @Nullable String getDisplayName()
    {
        return "HTML Zip Archive";
    }

    @Override
    public boolean allowsPartialFormatMatching()
    {
        // Lets the format be matched by partial names, as the HTML factory does.
        return true;
    }

    @Override
    public @Nonnull String getEngineExportFormat( @Nonnull String exportformat )
    {
        // The engine format matches the extension name "htm.zip".
        return "htm.zip";
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportformat )
    {
        // Each call builds a new writer with the constructor flag set to true.
        return new HtmlDocumentWriter( true );
    }

    @Override
    public @Nonnull String getMimeType()
    {
        return "application/zip";
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The factory itself is the client command.
        return this;
    }

    @Override
    public void exportPageToClient( @Nonnull Cache cache, int maxPages, int maxPagesCount, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream out, @Nonnull ReportCacheKey key,
                                    @Nonnull String contentType, @Nullable String clientImagePage, @Nonnull Properties props ) throws Exception
    {
        String export_Fmt = props.getProperty( "export_fmt" );
        // A missing "export_fmt" property ends with a NullPointerException before any handler is
        // looked up.
        Objects.requireNonNull(export_Fmt);
        // The handler is chosen by the "export_fmt" command in RendererFactoryManager. If none is
        // registered for it, a NullPointerException follows.
        ToClientCmd factory = RendererFactoryManager.getInstance().getToClientHandlerByCommand( export_Fmt );
        Objects.requireNonNull(factory);
        // Passes a supplier that always returns the already known key, the client image page as
        // the page, and no PropertiesChecker.
        factory.handle( cache, request, response, out, () -> key, props, clientImagePage, null );
    }

}
