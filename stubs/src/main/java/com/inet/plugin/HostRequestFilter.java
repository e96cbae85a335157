// Stand-in for the host platform: the sign-in of every HTTP request. HTTP basic auth is checked against the users file of the
// stand-in host; the request then runs as that user with its locale, and SessionStore knows the request. Requests without valid
// credentials get 401, except the anonymous share links /drive/entry/s_... and users signed in for the session: by a plug-in, or by
// basic auth before (so the page's web socket, whose handshake the browser sends without credentials, signs in with the session).
package com.inet.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Signs in the requests.
 */
public class HostRequestFilter implements Filter
{
    /** Session attribute with the GUID of a user that was signed in for the session (e.g. a temporary user). */
    public static final String SESSION_USER = "com.inet.plugin.user";

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;
        GUID user = authenticate( req.getHeader( "Authorization" ) );
        if( user != null )
        {
            req.getSession( true ).setAttribute( SESSION_USER, user );
        }
        else
        {
            HttpSession session = req.getSession( false );
            Object sessionUser = session == null ? null : session.getAttribute( SESSION_USER );
            if( sessionUser instanceof GUID )
            {
                user = (GUID)sessionUser;
            }
        }
        if( user == null && !isAnonymousAllowed( req ) )
        {
            resp.setHeader( "WWW-Authenticate", "Basic realm=\"drive\", charset=\"UTF-8\"" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }
        SessionStore.setHttpServletRequest( req );
        ClientLocale.setThreadLocale( req.getLocale() );
        try( UserAccountScope scope = user == null ? null : UserAccountScope.create( user ) )
        {
            chain.doFilter( request, response );
        }
        finally
        {
            SessionStore.setHttpServletRequest( null );
            ClientLocale.setThreadLocale( null );
        }
    }

    /**
     * Anonymous visitors may only open shared links.
     */
    private static boolean isAnonymousAllowed( HttpServletRequest req )
    {
        String path = req.getRequestURI().substring( req.getContextPath().length() ).toLowerCase();
        return path.startsWith( "/drive/entry/s_" );
    }

    /**
     * Checks the credentials of an HTTP basic auth header.
     * @param authorization the header value, may be null
     * @return the id of the user or null if the credentials are missing or wrong
     */
    public static GUID authenticate( String authorization )
    {
        if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) )
        {
            return null;
        }
        String decoded;
        try
        {
            decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
        int colon = decoded.indexOf( ':' );
        if( colon <= 0 )
        {
            return null;
        }
        UserStore.UserRecord user = UserStore.get().userByName( decoded.substring( 0, colon ) );
        if( user == null || user.password == null || user.password.isEmpty() )
        {
            return null;
        }
        byte[] given = decoded.substring( colon + 1 ).getBytes( StandardCharsets.UTF_8 );
        byte[] expected = user.password.getBytes( StandardCharsets.UTF_8 );
        return MessageDigest.isEqual( given, expected ) ? user.id : null;
    }
}
