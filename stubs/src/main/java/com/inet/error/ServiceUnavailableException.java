// Stand-in for the host platform: thrown when a service (e.g. a database) cannot be reached.
package com.inet.error;

/**
 * A service is not available.
 */
public class ServiceUnavailableException extends RuntimeException
{
    /**
     * @param message the message
     */
    public ServiceUnavailableException( String message )
    {
        super( message );
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public ServiceUnavailableException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
