/*
 * Serves reports as SVG, with an SvgRendererDocument over the paged engine in place of a
 * DocumentWriter. The factory is a PageToClientCmd itself and returns itself as the client
 * command. Its export method buffers a viewer package and then every cached page as "n.svg"
 * entries, ending with a -1 marker. Only then does it send the header with the exact length,
 * followed by the body.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SvgRendererDocument;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.PageToClientCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A renderer factory for SVG
 */
public class SvgRendererFactory extends PageToClientCmd implements RendererFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "svg";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.img" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public RendererDocument<?> getRendererDocument( @Nonnull Engine pagedEngine, @Nonnull String format )
    {
        // Each call wraps the given engine in a new SVG document, and the format argument is
        // ignored.
        return new SvgRendererDocument( pagedEngine );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // No writer is supplied, because getRendererDocument above produces the SVG output.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType()
    {
        return "image/svg+xml";
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public ToClientCmd getToClientCmd( @Nonnull String format )
    {
        // Returning itself routes client delivery to exportPageToClient below.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exportPageToClient( @Nonnull Cache cache,
                                    int jobId,
                                    int lastPage,
                                    @Nonnull HttpServletRequest req,
                                    @Nonnull HttpServletResponse resp,
                                    @Nonnull OutputStream response,
                                    @Nonnull ReportCacheKey cacheKey,
                                    @Nonnull String mimetype,
                                    @Nullable String title,
                                    @Nonnull Properties p )
        throws Exception
    {
        // The whole response is collected in memory first, so its byte length is known before the
        // header is sent.
        ByteArrayOutputStream responseData = new ByteArrayOutputStream();
        // A missing or empty "file" property stops the export before anything is written.
        String file = p.getProperty( "file" );
        if( file == null || file.length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoExportFile );
        }
        // Keeps the name between the last "/" and the last ".", so "/reports/sales.rpt" becomes
        // "sales". The value must have a dot after its last slash, otherwise the end index is less
        // than the start and substring throws.
        file = file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) );
        // The viewer package always comes first in the buffer, ahead of all page data. It gets the
        // page count, the trimmed file name and the auto-refresh setting read from the properties.
        responseData.write( SVGUtils.getSvgViewerPackage( lastPage, true, file, SVGUtils.getAutoRefresh( p ) ) );

        // Pages are numbered from 1 to lastPage inclusive. With lastPage 0 the loop is skipped,
        // and the response holds only the package and the end marker.
        for( int i = 1; i <= lastPage; i++ )
        {
            // Each page is fetched with its own wait call using the value 600000, so the waits for
            // a long report add up page by page.
            byte[] data = cache.getPageAndWait( cacheKey, i, 600000 );
            // Each page is stored as an entry named after its number, for example "1.svg", "2.svg"
            // and "3.svg" when lastPage is 3.
            RenderDataUtils.writeFileData( responseData, i + ".svg", data );
        }

        // A -1 int is appended after the last entry as an end marker.
        responseData.write( RenderDataUtils.intToByteArray( -1 ) );
        // The header must go out before the body. The length passed here matches the bytes written
        // on the next line, because both copies come from the same finished buffer.
        WebUtils.sendHeader( req, resp, p, HttpServletResponse.SC_OK, responseData.toByteArray().length, mimetype );
        response.write( responseData.toByteArray() );

    }

}
