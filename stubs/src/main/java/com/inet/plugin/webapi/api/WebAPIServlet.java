// Stand-in for the host platform: serves the web API at /api/<extension name>/...: checks the extension's permission, finds the
// request handler by path tokens (registered handlers first, else the generic one), calls it and writes a non-null result as JSON.
package com.inet.plugin.webapi.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet of the web API, mounted at /api/*.
 */
public class WebAPIServlet extends HttpServlet
{
    /** Query parameter that asks a handler for a dry run. */
    public static final String CHECK_ONLY_PARAMETER = "checkonly";

    private static final Logger LOG = Logger.getLogger( WebAPIServlet.class.getName() );

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        Json json = new Json();
        List<String> tokens = PathTokenizer.convertPathToTokens( req.getPathInfo() );
        List<WebAPIExtension> extensions = ServerPluginManager.getInstance().get( WebAPIExtension.class );
        if( tokens.isEmpty() )
        {
            Map<String, String> names = new LinkedHashMap<>();
            for( WebAPIExtension extension : extensions )
            {
                names.put( extension.getExtensionName(), extension.extensionDisplayName() );
            }
            writeJson( resp, json.toJson( names ) );
            return;
        }
        WebAPIExtension extension = null;
        for( WebAPIExtension candidate : extensions )
        {
            if( candidate.getExtensionName().equals( tokens.get( 0 ) ) )
            {
                extension = candidate;
            }
        }
        if( extension == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        List<String> rest = new ArrayList<>( tokens.subList( 1, tokens.size() ) );
        try
        {
            Permission permission = extension.getRequiredPermission( req, rest );
            if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
            {
                resp.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
            }
            RequestHandler<?, ?> handler;
            String currentToken = null;
            List<String> after = new ArrayList<>();
            if( !rest.isEmpty() && extension.getRequestHandler( rest.get( 0 ) ) != null )
            {
                handler = extension.getRequestHandler( rest.get( 0 ) );
                List<String> remaining = rest.subList( 1, rest.size() );
                while( !remaining.isEmpty() )
                {
                    RequestHandler<?, ?> sub = handler.getRequestHandler( remaining.get( 0 ) );
                    if( sub != null )
                    {
                        handler = sub;
                        remaining = remaining.subList( 1, remaining.size() );
                        continue;
                    }
                    if( handler.getGenericRequestHandler() != null )
                    {
                        handler = handler.getGenericRequestHandler();
                    }
                    currentToken = remaining.get( 0 );
                    after = new ArrayList<>( remaining.subList( 1, remaining.size() ) );
                    break;
                }
            }
            else
            {
                handler = extension.getGenericRequestHandler();
                if( !rest.isEmpty() )
                {
                    currentToken = rest.get( 0 );
                    after = new ArrayList<>( rest.subList( 1, rest.size() ) );
                }
            }
            if( handler == null || !handler.isAvailable() )
            {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            Object result = call( handler, req, resp, json, currentToken, after );
            if( result != null && !resp.isCommitted() )
            {
                writeJson( resp, json.toJson( result ) );
            }
        }
        catch( FileNotFoundException e )
        {
            sendError( resp, HttpServletResponse.SC_NOT_FOUND, e.getMessage() );
        }
        catch( AccessDeniedException | AccessForbiddenException e )
        {
            sendError( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        }
        catch( ClientMessageException | JsonException e )
        {
            sendError( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        }
        catch( IOException | RuntimeException e )
        {
            LOG.log( Level.WARNING, "web API request failed: " + req.getPathInfo(), e );
            sendError( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
        }
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static Object call( RequestHandler handler, HttpServletRequest req, HttpServletResponse resp, Json json, String currentToken,
                                List<String> after ) throws IOException
    {
        Object data = null;
        Type type = WebSocketEventHandler.typeArgument( handler.getClass(), RequestHandler.class, 0 );
        if( type == Object.class )
        {
            type = WebSocketEventHandler.typeArgument( handler.getClass(), RequestHandler.WithCurrentPathToken.class, 0 );
        }
        if( type != Void.class && handler.isMethodAllowedForData( req ) )
        {
            String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            if( !body.isBlank() )
            {
                data = type == String.class ? body : json.fromJson( body, type );
            }
        }
        boolean checkOnly = "true".equalsIgnoreCase( req.getParameter( CHECK_ONLY_PARAMETER ) );
        return handler.handleRequest( req, resp, data, currentToken, after, checkOnly );
    }

    private static void writeJson( HttpServletResponse resp, String text ) throws IOException
    {
        resp.setContentType( "application/json; charset=utf-8" );
        resp.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void sendError( HttpServletResponse resp, int status, String message ) throws IOException
    {
        if( resp.isCommitted() )
        {
            return;
        }
        resp.reset();
        resp.setStatus( status );
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "error", message );
        writeJson( resp, new Json().toJson( error ) );
    }
}
