// Stand-in for the host platform: creates ReportExceptions from engine error codes (message = code name and arguments).
package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Creates {@link ReportException}s from error codes.
 */
public class ReportExceptionFactory
{
    /**
     * Creates an exception for an error code.
     * @param code the error code
     * @param args the message arguments
     * @return the exception
     */
    public static ReportException createReportException( ReportErrorCode code, Object... args )
    {
        return new ReportException( code.getMessage( args ), code.getErrorCodeNumber() );
    }

    /**
     * Wraps a cause.
     * @param cause the cause
     * @return the exception, the cause itself if it is a ReportException
     */
    public static ReportException createReportExceptionWithCause( Throwable cause )
    {
        if( cause instanceof ReportException )
        {
            return (ReportException)cause;
        }
        return createReportExceptionWithCause( cause, ReportErrorCode.wrapException, String.valueOf( cause ) );
    }

    /**
     * Creates an exception for an error code with a cause.
     * @param cause the cause
     * @param code the error code
     * @param args the message arguments
     * @return the exception
     */
    public static ReportException createReportExceptionWithCause( Throwable cause, ReportErrorCode code, Object... args )
    {
        ReportException ex = createReportException( code, args );
        ex.initCause( cause );
        return ex;
    }
}
