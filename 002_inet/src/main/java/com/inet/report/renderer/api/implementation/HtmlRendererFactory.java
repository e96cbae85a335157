/*
 * Serves the HTML viewer format, with "html" and "htm" as its format names. The factory is its own
 * client command through PageHtmlCmd. decodeContentTypeAndFormat maps the requested page to a
 * content type and can turn an "init" value into the command. exportPageToClient sends the viewer
 * client pack, then page 0 and pages 1 through maxPagesCount from the cache, ending with a -1
 * marker.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.PageHtmlCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for HTML
 */
public class HtmlRendererFactory extends PageHtmlCmd implements RendererFactory
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "html";
    }

    @Override
    public List<String> getSupportedFormats()
    {
        // Both spellings are listed, and partial format matching is also turned on below.
        return List.of( "html", "htm" );
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Override
    public @Nullable String getDisplayName( String exportformat )
    {
        // Only "html" gets the label "HTML"; "htm" and any other format return null.
        return "html".equals( exportformat ) ? "html".toUpperCase() : null;
    }

    /**
     * doesn't render the full report but opens a viewer
     */
    @Override
    public boolean isViewer( String exportFormat )
    {
        return true;
    }

    @Override
    public boolean allowsPartialFormatMatching()
    {
        return true;
    }

    @Override
    public @Nonnull String getEngineExportFormat( @Nonnull String exportformat )
    {
        // The engine always renders "htm", whichever supported name was requested.
        return "htm";
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportformat )
    {
        return "html";
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportformat )
    {
        return new HtmlDocumentWriter();
    }

    @Override
    public @Nonnull String getMimeType()
    {
        return "text/html; charset=utf-8";
    }

    @Override
    public void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties props ) throws ReportException
    {
        // Lower-cases the init value so the "cmd" property is case-insensitive. Example: init=HTML
        // with no page sets cmd=html.
        String init = props.getProperty( "init", "" ).toLowerCase();
        String page = props.getProperty( "page", "" );
        // Only a request without a page is turned into an init command; a page request keeps its
        // own command.
        if( init.length() > 0 && page.length() == 0 )
        {
            props.put( "cmd", init );
        }

        //get a report image
        if( page.endsWith( ".png" ) )
        {
            // Page names ending in .png or .svg are report images and get image MIME types.
            props.put( "content", "image/png" );
        }
        else if( page.endsWith( ".svg" ) )
        {
            props.put( "content", "image/svg+xml" );
        }
        else
        {
            //set mimetype
            String mimeType = "text/html; charset=utf-8";
            // Read again without a default, so an absent page keeps the HTML type. A page ending
            // in ".js", for example "viewer.js", is sent as application/javascript.
            String clientpage = props.getProperty( "page" );
            if( clientpage != null )
            {
                if( clientpage.endsWith( ".js" ) )
                {
                    mimeType = "application/javascript; charset=utf-8";
                }
                else if( clientpage.endsWith( ".png" ) )
                {
                    mimeType = "image/png";
                }
            }
            props.put( "content", mimeType );
        }
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The factory itself is the client command, so exportPageToClient below handles the
        // sending.
        return this;
    }

    /**
     * Sends the HTML viewer client pack followed by all pages of the report.
     */
    @Override
    public void exportPageToClient( @Nonnull Cache cache,
                                    int maxPages, int maxPagesCount,
                                    @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                    @Nonnull OutputStream out,
                                    @Nonnull ReportCacheKey key, @Nonnull String contentType, @Nullable String clientImagePage, @Nonnull Properties props ) throws Exception
    {
        //get the export file name and the client pack file name
        String exportFile = props.getProperty( "file" );
        // With no "file" property, the name falls back to the report name plus ".htm". If neither
        // is set, a NoExportFile ReportException is thrown before anything is sent.
        if( exportFile == null || exportFile.length() == 0 )
        {
            String reportName = HtmlDocumentWriter.getReportName( props );
            if( reportName == null || reportName.length() == 0 )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.NoExportFile );
            }
            exportFile = reportName + ".htm";
        }
        // Keeps only the part after the last slash. For example, "out/sales.htm" becomes
        // "sales.htm"; a name without a slash stays whole, because lastIndexOf gives -1 and the
        // substring starts at 0.
        String htmlFile = exportFile.substring( exportFile.lastIndexOf( "/" ) + 1 );

        //get the client pack
        ByteArrayOutputStream bResult = new ByteArrayOutputStream();
        // Writes the viewer data as a named file entry into a buffer, so its size is known for the
        // header.
        RenderDataUtils.writeFileData( bResult, htmlFile, RenderDataUtils.getHtmlViewerData( request, response ) );

        //the start page
        byte[] page = cache.getPageAndWait( key, 0, 600000 );

        //write the result
        WebUtils.sendHeader( request, response, props, HttpURLConnection.HTTP_OK, bResult.size() + page.length + maxPages + 4, contentType );
        // The client pack goes first, then the start page fetched as page 0 with a 600000 wait.
        out.write( bResult.toByteArray() );
        out.write( page );
        // Pages 1 through maxPagesCount follow in order, each waited for in the cache.
        for( int i = 1; i <= maxPagesCount; i++ )
        {
            page = cache.getPageAndWait( key, i, 600000 );
            out.write( page );
        }
        //add the end of files which has no file name
        out.write( RenderDataUtils.intToByteArray( -1 ) );
    }
}
