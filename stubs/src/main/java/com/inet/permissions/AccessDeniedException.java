// Stand-in for the host platform: the exception thrown when the current user lacks a permission.
package com.inet.permissions;

import java.net.URL;

/**
 * Thrown when the current user may not do something. Unchecked and unrelated to the I/O and client message exceptions,
 * so that callers may catch it beside them.
 */
public class AccessDeniedException extends RuntimeException
{
    private final Permission[] permissions;

    private URL url;

    private Object errorCode;

    /**
     * The current user lacks the given permission.
     * @param permission the missing permission
     */
    public AccessDeniedException( Permission permission )
    {
        this( true, new Permission[] { permission } );
    }

    /**
     * The current user lacks all or one of the given permissions.
     * @param all true if all permissions are required, false if any one would do
     * @param permissions the missing permissions
     */
    public AccessDeniedException( boolean all, Permission[] permissions )
    {
        super( "Access denied. Required permission" + ( permissions.length > 1 ? ( all ? "s: " : " (any of): " ) : ": " ) + names( permissions ) );
        this.permissions = permissions;
    }

    /**
     * Access to a URL is denied.
     * @param url the URL
     */
    public AccessDeniedException( URL url )
    {
        super( "Access denied: " + url );
        this.permissions = new Permission[0];
        this.url = url;
    }

    /**
     * Access denied with a message.
     * @param message the message
     */
    public AccessDeniedException( String message )
    {
        super( message );
        this.permissions = new Permission[0];
    }

    /**
     * Access denied with a message and an error code of the host (e.g. BaseErrorCode.UserNotLoggedIn).
     * @param message the message
     * @param errorCode the error code, kept for {@link #getErrorCode()}
     */
    public AccessDeniedException( String message, Object errorCode )
    {
        this( message );
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode the error code
     * @param url the location that was refused
     */
    public AccessDeniedException( Object errorCode, URL url )
    {
        this( "Access denied: " + url, errorCode );
        this.url = url;
    }

    /**
     * @return the error code given at construction, or null
     */
    public Object getErrorCode()
    {
        return errorCode;
    }

    /**
     * Sets the URL to which access was denied.
     * @param url the URL
     */
    public void setUrl( URL url )
    {
        this.url = url;
    }

    /**
     * Returns the URL to which access was denied, if known.
     * @return the URL or null
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * Returns the missing permissions.
     * @return the permissions, may be empty
     */
    public Permission[] getPermissions()
    {
        return permissions.clone();
    }

    private static String names( Permission[] permissions )
    {
        StringBuilder builder = new StringBuilder();
        for( Permission p : permissions ) {
            if( builder.length() > 0 ) {
                builder.append( ", " );
            }
            builder.append( p == null ? "null" : p.getName() );
        }
        return builder.toString();
    }
}
