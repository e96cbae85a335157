// Stand-in for the host platform: the HTTP request of the current thread and the root URL of the server.
package com.inet.http.servlet;

import com.inet.config.HostSettings;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Access to the current request.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * @return the request of the current thread or null
     */
    public static HttpServletRequest getHttpServletRequest()
    {
        return REQUEST.get();
    }

    /**
     * @param request the request of the current thread, null to remove it
     */
    public static void setHttpServletRequest( HttpServletRequest request )
    {
        if( request == null )
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set( request );
        }
    }

    /**
     * The root URL of the server, ending with '/'. From the current request, else from the setting drive.root.url, else
     * http://127.0.0.1:&lt;drive.http.port&gt;/.
     * @return the root URL
     */
    public static String getRootURL()
    {
        HttpServletRequest request = REQUEST.get();
        if( request != null )
        {
            StringBuilder url = new StringBuilder();
            url.append( request.getScheme() ).append( "://" ).append( request.getServerName() );
            int port = request.getServerPort();
            if( port > 0 && !(port == 80 && "http".equals( request.getScheme() )) && !(port == 443 && "https".equals( request.getScheme() )) )
            {
                url.append( ':' ).append( port );
            }
            url.append( request.getContextPath() ).append( '/' );
            return url.toString();
        }
        String root = HostSettings.get( "drive.root.url", "http://127.0.0.1:" + HostSettings.get( "drive.http.port", "8080" ) + "/" );
        return root.endsWith( "/" ) ? root : root + '/';
    }
}
