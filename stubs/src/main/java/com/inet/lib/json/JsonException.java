// Stand-in for the host platform: thrown by Json and Bon when data cannot be read or written.
package com.inet.lib.json;

/**
 * An error while reading or writing JSON or Bon data.
 */
public class JsonException extends RuntimeException
{
    /**
     * @param message the message
     */
    public JsonException( String message )
    {
        super( message );
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public JsonException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
