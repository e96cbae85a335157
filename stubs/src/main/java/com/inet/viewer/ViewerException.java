// Stand-in for the host platform: an error of the Java report viewer.
package com.inet.viewer;

/**
 * Error of the report viewer.
 */
public class ViewerException extends Exception
{
    /**
     * @param message the message
     */
    public ViewerException( String message )
    {
        super( message );
    }
}
