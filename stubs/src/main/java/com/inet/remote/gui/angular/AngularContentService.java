// Stand-in for the host platform: writes static content (streams, resources), the page of a web GUI module and error answers
// to the HTTP response.
package com.inet.remote.gui.angular;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.inet.error.BaseErrorCode;
import com.inet.http.utils.MimeTypes;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves content of the web GUI.
 */
public class AngularContentService
{
    /**
     * Writes a stream.
     * @param request the request
     * @param response the response
     * @param in the data; null gives 404
     * @param lastModified the last modified time or 0
     * @param mimeType the MIME type; empty means unknown
     * @param allowCaching true if the client may cache the content
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified,
                                           String mimeType, boolean allowCaching ) throws IOException
    {
        serveStaticContent( request, response, in, lastModified, mimeType, allowCaching ? 3600_000L : 0L );
    }

    /**
     * Writes a stream.
     * @param request the request
     * @param response the response
     * @param in the data; null gives 404
     * @param lastModified the last modified time or 0
     * @param mimeType the MIME type; empty means unknown
     * @param cacheTime how long the client may cache the content in milliseconds, 0 for no caching
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified,
                                           String mimeType, long cacheTime ) throws IOException
    {
        if( in == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        if( lastModified > 0 )
        {
            long since = -1;
            try
            {
                since = request.getDateHeader( "If-Modified-Since" );
            }
            catch( IllegalArgumentException e )
            {
                // an unreadable header counts as missing
            }
            if( since >= 0 && lastModified / 1000 <= since / 1000 )
            {
                response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                return;
            }
            response.setDateHeader( "Last-Modified", lastModified );
        }
        if( mimeType != null && !mimeType.isEmpty() )
        {
            response.setContentType( mimeType );
        }
        else if( response.getContentType() == null )
        {
            response.setContentType( "application/octet-stream" );
        }
        response.setHeader( "Cache-Control", cacheTime > 0 ? "private, max-age=" + (cacheTime / 1000) : "no-cache" );
        OutputStream out = response.getOutputStream();
        in.transferTo( out );
        out.flush();
    }

    /**
     * Writes a resource.
     * @param request the request
     * @param response the response
     * @param url the resource; null gives 404
     * @param basePath the path of the module that serves it
     * @param allowCaching true if the client may cache the content
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, String basePath,
                                           boolean allowCaching ) throws IOException
    {
        serveStaticContent( request, response, url, null, basePath, allowCaching ? 3600_000L : 0L );
    }

    /**
     * Writes a resource.
     * @param request the request
     * @param response the response
     * @param url the resource; null gives 404
     * @param basePath the path of the module that serves it
     * @param cacheTime how long the client may cache the content in milliseconds, 0 for no caching
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, String basePath,
                                           long cacheTime ) throws IOException
    {
        serveStaticContent( request, response, url, null, basePath, cacheTime );
    }

    /**
     * Writes a resource.
     * @param request the request
     * @param response the response
     * @param url the resource; null gives 404
     * @param mimeType the MIME type or null to take it from the name
     * @param basePath the path of the module that serves it
     * @param allowCaching true if the client may cache the content
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, String mimeType,
                                           String basePath, boolean allowCaching ) throws IOException
    {
        serveStaticContent( request, response, url, mimeType, basePath, allowCaching ? 3600_000L : 0L );
    }

    private static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, String mimeType,
                                            String basePath, long cacheTime ) throws IOException
    {
        if( url == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = url.openConnection();
        long lastModified = connection.getLastModified();
        String type = mimeType != null && !mimeType.isEmpty() ? mimeType : MimeTypes.getMimeType( url.getPath() );
        try( InputStream in = connection.getInputStream() )
        {
            serveStaticContent( request, response, in, lastModified, type, cacheTime );
        }
        catch( FileNotFoundException e )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
    }

    /**
     * Writes the page of a module: its HTML template with the placeholders replaced, or a plain page that names the module and
     * loads its scripts if the module has no template.
     * @param request the request
     * @param response the response
     * @param replacements texts to replace in the template, may be null
     * @param metaData the meta data of the module
     * @throws IOException if writing fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replacements,
                                      ModuleMetaData metaData ) throws IOException
    {
        String html;
        if( metaData.getTemplate() != null )
        {
            try( InputStream in = metaData.getTemplate().openStream() )
            {
                html = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
            if( replacements != null )
            {
                for( Map.Entry<String, String> entry : replacements.entrySet() )
                {
                    html = html.replace( entry.getKey(), entry.getValue() );
                }
            }
        }
        else
        {
            StringBuilder page = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" );
            page.append( escape( metaData.getName() ) ).append( "</title>\n" );
            String base = request.getContextPath() + metaData.getPath() + '/';
            for( String js : metaData.getJsPaths() )
            {
                page.append( "<script src=\"" ).append( escape( base + js ) ).append( "\"></script>\n" );
            }
            page.append( "</head><body><h1>" ).append( escape( metaData.getName() ) ).append( "</h1></body></html>\n" );
            html = page.toString();
        }
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache" );
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String escape( String text )
    {
        if( text == null )
        {
            return "";
        }
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * Answers a failed request: 404 if the content does not exist or may not be read, else 500.
     * @param request the request
     * @param response the response
     * @param methodName the method that failed
     * @param basePath the path of the module
     * @param code the kind of error
     * @param error the error
     * @throws IOException if writing fails
     */
    public static void handleError( HttpServletRequest request, HttpServletResponse response, String methodName, String basePath,
                                    BaseErrorCode code, Exception error ) throws IOException
    {
        if( response.isCommitted() )
        {
            return;
        }
        boolean notFound = error instanceof FileNotFoundException || (code != null && String.valueOf( code ).contains( "NotExist" ));
        response.sendError( notFound ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            error != null ? error.getMessage() : methodName );
    }
}
