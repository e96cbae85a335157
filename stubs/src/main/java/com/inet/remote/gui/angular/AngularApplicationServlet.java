// Stand-in for the host platform: servlet of a web GUI module. "?method=<name>" calls a ServiceMethod (its own ones, then the
// globally registered ones): type 1 reads the JSON data (parameter "data" or the request body) and writes the result as JSON;
// type 2 leaves the request and response to the method. Other GET requests go to handleGet. A signed-in user without the
// required permission of the registered IModule of the same path gets 403.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet of a web GUI module.
 */
public abstract class AngularApplicationServlet extends HttpServlet implements PluginServlet
{
    private static final Logger LOG = Logger.getLogger( AngularApplicationServlet.class.getName() );

    private final String path;

    private final List<ServiceMethod<?, ?>> serviceMethods = new ArrayList<>();

    /**
     * @param path the path of the module, e.g. "/drive"
     */
    protected AngularApplicationServlet( String path )
    {
        this.path = path;
    }

    /**
     * @return the path of the module
     */
    public String getPath()
    {
        return path;
    }

    @Override
    public String getPathSpec()
    {
        return path + "/*";
    }

    /**
     * Adds a service method of this servlet.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method )
    {
        serviceMethods.add( method );
    }

    /**
     * Finds a service method by name.
     * @param name the method name
     * @return the method or null
     */
    public ServiceMethod<?, ?> getServiceMethod( String name )
    {
        for( ServiceMethod<?, ?> method : serviceMethods )
        {
            if( method.getMethodName().equals( name ) )
            {
                return method;
            }
        }
        for( ServiceMethod<?, ?> method : ServerPluginManager.getInstance().get( ServiceMethod.class ) )
        {
            if( method.getMethodName().equals( name ) )
            {
                return method;
            }
        }
        return null;
    }

    /**
     * Serves a GET request of the module.
     * @param request the request
     * @param response the response
     * @param path the path info
     * @param pathProperties the query parameters
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> pathProperties )
                    throws IOException
    {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        for( IModule module : ServerPluginManager.getInstance().get( IModule.class ) )
        {
            if( module.getPath().equals( path ) && module.getRequiredPermission() != null && UserManager.getInstance().getCurrentUserAccountID() != null
                && !SystemPermissionChecker.checkAccess( module.getRequiredPermission() ) )
            {
                sendError( resp, HttpServletResponse.SC_FORBIDDEN, "Access denied" );
                return;
            }
        }
        String methodName = req.getParameter( "method" );
        if( methodName != null )
        {
            callServiceMethod( req, resp, methodName );
            return;
        }
        if( "GET".equals( req.getMethod() ) || "HEAD".equals( req.getMethod() ) )
        {
            HashMap<String, String> properties = new HashMap<>();
            req.getParameterMap().forEach( ( key, values ) -> properties.put( key, values.length > 0 ? values[0] : null ) );
            handleGet( req, resp, req.getPathInfo(), properties );
            return;
        }
        resp.setHeader( "Allow", "GET" );
        resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private void callServiceMethod( HttpServletRequest req, HttpServletResponse resp, String methodName ) throws IOException
    {
        ServiceMethod method = getServiceMethod( methodName );
        if( method == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, "unknown method: " + methodName );
            return;
        }
        try
        {
            Json json = new Json();
            Object data = null;
            if( method.getMethodType() != ServiceMethod.TYPE_RAW )
            {
                Type type = WebSocketEventHandler.typeArgument( method.getClass(), ServiceMethod.class, 0 );
                String text = readData( req );
                if( type != Void.class && text != null && !text.isBlank() )
                {
                    data = type == String.class || type == Object.class ? text : json.fromJson( text, type );
                }
            }
            Object result = method.invoke( req, resp, data );
            if( method.getMethodType() != ServiceMethod.TYPE_RAW && !resp.isCommitted() )
            {
                resp.setContentType( "application/json; charset=utf-8" );
                resp.setHeader( "Cache-Control", "no-cache" );
                resp.getOutputStream().write( (result == null ? "null" : json.toJson( result )).getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        catch( ClientMessageException | JsonException e )
        {
            sendError( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        }
        catch( Exception e )
        {
            if( e instanceof AccessDeniedException || e instanceof AccessForbiddenException )
            {
                sendError( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
            }
            else
            {
                LOG.log( Level.WARNING, "service method " + methodName + " failed", e );
                sendError( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() != null ? e.getMessage() : e.toString() );
            }
        }
    }

    /**
     * The JSON data of a service method: the parameter "data" (also a multipart field), else the body of a POST or PUT request
     * that is no form.
     */
    private static String readData( HttpServletRequest req ) throws IOException
    {
        String data = req.getParameter( "data" );
        if( data != null )
        {
            return data;
        }
        String contentType = req.getContentType();
        boolean form = contentType != null && (contentType.startsWith( "multipart/" ) || contentType.startsWith( "application/x-www-form-urlencoded" ));
        if( !form && ("POST".equals( req.getMethod() ) || "PUT".equals( req.getMethod() )) )
        {
            return new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        }
        return null;
    }

    /**
     * Answers with an error status and a JSON body {"error": message}, unless the answer is already on its way.
     * @param resp the response
     * @param status the HTTP status
     * @param message the message the client can show
     * @throws IOException if writing fails
     */
    public static void sendError( HttpServletResponse resp, int status, String message ) throws IOException
    {
        if( resp.isCommitted() )
        {
            return;
        }
        resp.reset();
        resp.setStatus( status );
        resp.setContentType( "application/json; charset=utf-8" );
        Map<String, Object> error = new LinkedHashMap<>();
        error.put( "error", message );
        resp.getOutputStream().write( new Json().toJson( error ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
