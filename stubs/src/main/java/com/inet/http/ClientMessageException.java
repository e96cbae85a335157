// Stand-in for the host platform: an error whose message is meant for the user; the host shows the message instead of a stack trace.
package com.inet.http;

/**
 * An error with a message for the user.
 */
public class ClientMessageException extends RuntimeException
{
    private final boolean warning;

    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message )
    {
        this( message, false );
    }

    /**
     * @param message the message for the user
     * @param warning true if the message is a warning rather than an error
     */
    public ClientMessageException( String message, boolean warning )
    {
        super( message );
        this.warning = warning;
    }

    /**
     * @return true if the message is a warning
     */
    public boolean isWarning()
    {
        return warning;
    }
}
