// Stand-in for the host platform: thrown when a request is forbidden as such (e.g. no valid licence), whoever asks.
package com.inet.authentication;

/**
 * The action is forbidden.
 */
public class AccessForbiddenException extends RuntimeException
{
    /**
     * @param message the reason
     */
    public AccessForbiddenException( String message )
    {
        super( message );
    }
}
