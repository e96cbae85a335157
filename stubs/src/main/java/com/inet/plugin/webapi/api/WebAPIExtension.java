// Stand-in for the host platform: one extension of the web API, served under /api/<extension name>/...; it holds the request
// handlers by their first path token and a generic handler for all other paths.
package com.inet.plugin.webapi.api;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * An extension of the web API.
 */
public abstract class WebAPIExtension implements NamedExtension
{
    private final Map<String, RequestHandler<?, ?>> handlers = new LinkedHashMap<>();

    private RequestHandler<?, ?> genericHandler;

    /**
     * @return the name of the extension, the first token of its paths
     */
    @Override
    public abstract String getExtensionName();

    /**
     * The permission that the current user needs for a request.
     * @param request the request
     * @param pathTokens the path tokens after the extension name
     * @return the permission or null if none is needed
     */
    public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens )
    {
        return null;
    }

    /**
     * @return the key of the help page
     */
    public String getHelpPageKey()
    {
        return null;
    }

    /**
     * @return the icon
     */
    public URL getIconURL()
    {
        return null;
    }

    /**
     * @return the display name
     */
    public String extensionDisplayName()
    {
        return getExtensionName();
    }

    /**
     * @return the description
     */
    public String extensionDescription()
    {
        return "";
    }

    /**
     * Registers a handler for the paths that start with its first token name.
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandler<?, ?> handler )
    {
        for( String token : handler.getTokenNames() )
        {
            handlers.put( token, handler );
        }
    }

    /**
     * Sets the handler for all paths without a registered handler.
     * @param handler the handler
     */
    public void setGenericRequestHandler( RequestHandler<?, ?> handler )
    {
        genericHandler = handler;
    }

    /**
     * @param token the first path token
     * @return the registered handler or null
     */
    public RequestHandler<?, ?> getRequestHandler( String token )
    {
        return handlers.get( token );
    }

    /**
     * @return the generic handler or null
     */
    public RequestHandler<?, ?> getGenericRequestHandler()
    {
        return genericHandler;
    }
}
