// Stand-in for the host platform: the report engine's checked exception, a message with a numeric error code.
package com.inet.report;

import com.inet.error.HasErrorCode;

/**
 * The exception of the report engine: a message and an error code number.
 */
public class ReportException extends Exception implements HasErrorCode
{
    private final int errorCode;

    /**
     * Creates the exception.
     * @param message the message
     * @param errorCode the error code number
     */
    public ReportException( String message, int errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * Returns the error code number.
     * @return the number
     */
    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
}
