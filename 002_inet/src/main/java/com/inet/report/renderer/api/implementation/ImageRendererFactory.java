/*
 * Registers image export for png, jpeg, jpg, bmp and gif, under the single extension "image". The
 * format name decides the MIME type, the ImageDocumentWriter and the display label. Each client
 * command built here is a PageExportCmd that returns the MIME type worked out when the command was
 * built. exportPageToClient sends a single page as the bare image, and more pages as a zip with
 * one entry per page.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.Engine;
import com.inet.report.RendererDocument;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.PageExportCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.java.ImageDocumentWriter;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link RendererFactory} implementation for Image
 */

public class ImageRendererFactory implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "image";
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.img" );
    }

    /**
     * "jpg" returns null to keep the default label; other formats are upper-cased, so "png"
     * becomes "PNG".
     */
    @Override
    public @Nullable String getDisplayName( String exportFormat )
    {
        //keep the default display name
        return "jpg".equals( exportFormat ) ? null : exportFormat.toUpperCase();
    }

    @Override
    public List<String> getSupportedFormats()
    {
        return List.of( "png", "jpeg", "jpg", "bmp", "gif" );
    }

    @Override
    public @Nonnull RendererDocument<?> getRendererDocument(@Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        // Maps "jpeg" to "jpg" before the default lookup, so both names get the same renderer
        // document. The writer and the MIME lookup still receive the name as given.
        if( exportFormat.equals( "jpeg" ) )
        {
            exportFormat = "jpg";
        }
        return RendererFactory.super.getRendererDocument(parentEngine, exportFormat);
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new ImageDocumentWriter( exportFormat );
    }

    @Override
    public @Nonnull String getMimeType( @Nonnull String exportFormat )
    {
        // Both "jpeg" and "jpg" map to image/jpeg. Any name outside the five supported formats
        // throws IllegalArgumentException.
        if( exportFormat.equals( "png" ) )
        {
            return "image/png";
        }
        else if( exportFormat.equals( "jpeg" ) )
        {
            return "image/jpeg";
        }
        else if( exportFormat.equals( "jpg" ) )
        {
            return "image/jpeg";
        }
        else if( exportFormat.equals( "bmp" ) )
        {
            return "image/bmp";
        }
        else if( exportFormat.equals( "gif" ) )
        {
            return "image/gif";
        }
        throw new IllegalArgumentException( "Unknown image export format: " + exportFormat );
    }

    @Override
    public @Nonnull ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The MIME type is resolved once, when the command is built, so an unknown format fails
        // here before any command exists.
        String mimeType = getMimeType( exportFormat );
        return new PageExportCmd()
        {
            @Override
            public @Nonnull String getMimeType()
            {
                return mimeType;
            }
        };
    }

    /**
     * {@inheritDoc}
     *
     * @throws Exception
     *             by renderer
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file to get the name" )
    @Override
    public void exportPageToClient( @Nonnull Cache cache, int maxPages, int maxPagesCount, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream out,
                                    @Nonnull ReportCacheKey key, @Nonnull String contentType, @Nullable String clientImagePage, @Nonnull Properties props ) throws Exception
    {
        String export_Fmt = props.getProperty( "export_fmt" );
        // "export_fmt" is required even for a single page, and it also names the zip entries.
        Objects.requireNonNull(export_Fmt);
        // A single page is sent as the raw image with its exact length. Any other count is
        // streamed as a zip of unknown length.
        if( maxPagesCount == 1 )
        {
            byte[] result = cache.getPageAndWait( key, 1, 600000 );
            WebUtils.sendHeader( request, response, props, HttpURLConnection.HTTP_OK, result.length, contentType );
            out.write( result );
        }
        else
        {
            WebUtils.sendHeader( request, response, props, HttpURLConnection.HTTP_OK, -1, "application/zip" );
            String filename = HtmlDocumentWriter.getReportName( props );
            // The attachment name is set only when a report name is known. Example: report "sales"
            // gives "sales.zip".
            if( filename != null )
            {
                ServletUtils.setContentDisposition( response, filename + ".zip", false );
            }
            ZipOutputStream zip = new ZipOutputStream( out );
            // Pages are numbered from 1, so with export_fmt=png the entries are "1.png", "2.png"
            // and so on, up to maxPagesCount.
            for( int i = 1; i <= maxPagesCount; i++ )
            {
                zip.putNextEntry( new ZipEntry( i + "." + export_Fmt ) );
                zip.write( cache.getPageAndWait( key, i, 600000 ) );
                zip.closeEntry();
            }
            // Closing the ZipOutputStream writes the zip directory and also closes the response
            // output stream.
            zip.close();
        }
    }
}
