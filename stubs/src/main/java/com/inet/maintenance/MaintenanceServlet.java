// Stand-in for the host platform: the server side of the maintenance application at /maintenance/. "?method=<name>" calls the
// registered MaintenanceHandler of that name, as service methods are called: the request data (parameter "data" or the body) is
// read as JSON into the handler's request type and the result is written as JSON. Only users with the configuration permission.
package com.inet.maintenance;

import static com.inet.remote.gui.angular.AngularApplicationServlet.sendError;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Calls the maintenance handlers over HTTP.
 */
public class MaintenanceServlet extends HttpServlet implements PluginServlet
{
    private static final Logger LOG = Logger.getLogger( MaintenanceServlet.class.getName() );

    /**
     * Registers the servlet if the maintenance plug-in is loaded; called by the start before the servlets are served.
     * @param spm the plug-in manager
     */
    public static void register( ServerPluginManager spm )
    {
        if( spm.isPluginLoaded( "maintenance" ) )
        {
            spm.register( PluginServlet.class, new MaintenanceServlet() );
        }
    }

    @Override
    public String getPathSpec()
    {
        return "/maintenance/*";
    }

    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String name = req.getParameter( "method" );
        MaintenanceHandler handler = null;
        for( MaintenanceHandler candidate : ServerPluginManager.getInstance().get( MaintenanceHandler.class ) )
        {
            if( candidate.getMethodName().equals( name ) )
            {
                handler = candidate;
            }
        }
        if( handler == null )
        {
            sendError( resp, HttpServletResponse.SC_NOT_FOUND, "unknown method: " + name );
            return;
        }
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
        {
            sendError( resp, HttpServletResponse.SC_FORBIDDEN, "The maintenance needs the configuration permission." );
            return;
        }
        try
        {
            Json json = new Json();
            Type type = WebSocketEventHandler.typeArgument( handler.getClass(), MaintenanceHandler.class, 0 );
            String text = req.getParameter( "data" );
            if( text == null && ( "POST".equals( req.getMethod() ) || "PUT".equals( req.getMethod() ) ) )
            {
                text = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            }
            Object request = null;
            if( type != null && type != Void.class && text != null && !text.isBlank() )
            {
                request = json.fromJson( text, type );
            }
            Object result = handler.invoke( request );
            resp.setContentType( "application/json; charset=utf-8" );
            resp.setHeader( "Cache-Control", "no-cache" );
            resp.getOutputStream().write( ( result == null ? "null" : json.toJson( result ) ).getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( ClientMessageException | JsonException e )
        {
            sendError( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        }
        catch( RuntimeException e )
        {
            LOG.log( Level.WARNING, "maintenance method " + name + " failed", e );
            sendError( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() != null ? e.getMessage() : e.toString() );
        }
    }
}
