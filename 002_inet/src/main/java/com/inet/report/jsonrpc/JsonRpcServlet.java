/*
 * Dispatches JSON-RPC calls over HTTP to handlers supplied by plugins. At init the servlet fills a
 * static command table from the plugin manager. The service method takes the first path segment as
 * the command name, unzips the body if it is gzip-encoded, and passes the request reader and a
 * response writer to the matching handler. Unknown commands, malformed paths and handler failures
 * get a JSON error object from writeJsonError, while access denials get the server's error page
 * instead.
 */
package com.inet.report.jsonrpc;

import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.LazyEncodedWriter;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

/**
 * Servlet for handling JsonRPC calls.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet
{

    /**
     * Static, so every instance of this servlet shares it; it is keyed by each handler's
     * getCommand value, and a later handler with the same command replaces an earlier one.
     */
    private final static Hashtable<String, JsonRpcPacketHandler> handlers = new Hashtable<String, JsonRpcPacketHandler>();

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        try
        {
            List<JsonRpcPacketHandler> commandHandler = ServerPluginManager.getInstance().get(
                JsonRpcPacketHandler.class );
            for( JsonRpcPacketHandler handler : commandHandler )
            {
                handlers.put( handler.getCommand(), handler );
            }
        }
        catch( Throwable e )
        {
            // A failure while loading is only logged, so the servlet still starts with whatever
            // handlers were put before the error.
            BaseUtils.error( e );
        }
    }

    @Nonnull
    public String getPathSpec()
    {
        return "/jsonrpc";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        try
        {
            String pathInfo = req.getPathInfo();
            // A null path, or "/" alone, carries no command name and is reported as an invalid
            // URL.
            if( pathInfo != null && pathInfo.length() > 1 )
            {
                // The command name ends at the second slash or at the end of the string:
                // "/render/extra" gives pos 7 and command "render", and "/render" gives the same
                // through the length fallback.
                int pos = pathInfo.indexOf( '/', 1 );
                if( pos < 0 )
                {
                    pos = pathInfo.length();
                }
                String commandName = pathInfo.substring( 1, pos );
                InputStream in = req.getInputStream();
                String encoding = req.getHeader( "Content-Encoding" );
                // The header is compared case-insensitively, so "GZIP" also triggers
                // decompression.
                boolean gzipEncoding = encoding != null && encoding.equalsIgnoreCase( "gzip" );
                if( gzipEncoding )
                {
                    in = new GZIPInputStream( in );
                }
                // The try-with-resources closes the reader, and with it the request stream, on
                // every exit path.
                try(EncodedReader inr = new EncodedReader( in ))
                {
                    JsonRpcPacketHandler handler = handlers.get( commandName );
                    if( handler != null )
                    {
                        // The content type is set before the output stream is fetched.
                        res.setContentType("application/binary-json");
                        ServletOutputStream out = res.getOutputStream();
                        LazyEncodedWriter lazyw = new LazyEncodedWriter( inr, out );
                        handler.handle( req, inr, lazyw );
                        // This line is reached only when handle returns normally; if handle
                        // throws, the Throwable branch writes a JSON error instead.
                        lazyw.close();
                    }
                    else
                    {
                        // command was not found
                        writeJsonError( res, "The command cannot be found: " + commandName
                            + "\nAre the required plugins for this interface installed, activated and error-free? See the server's local plugin store for details." );
                    }
                }
            }
            else
            {
                // invalid url
                writeJsonError( res, "Invalid Json RPC Url: " + pathInfo );
            }
        }
        catch( AccessDeniedException e )
        {
            ServletErrorHandler.sendErrorPage( req, res, e );
        }
        catch( Throwable e )
        {
            BaseUtils.error( e );
            writeJsonError( res, "Exception occurred while handling the request on the server: " + e.toString() );
        }
    }

    /**
     * @param res http response
     * @param errorMessage message to send as error
     * @throws IOException the message could not be written
     */
    private static void writeJsonError( HttpServletResponse res, String errorMessage ) throws IOException
    {
        res.setContentType( "application/error-json" );
        ServletOutputStream out = res.getOutputStream();
        UTF8StreamWriter w = new UTF8StreamWriter( out );
        JsonRpcResultError error = new JsonRpcResultError( null, 0, errorMessage );
        JsonRpcPacketHandler.JSON.toJson( error, w );
        w.close();
    }
}
