// Stand-in for the host platform: report engine type ReportUtils; only the members the report part calls.
package com.inet.report;

/**
 * Report engine ReportUtils (stand-in).
 */
public class ReportUtils
{
    /**
     * Creates the exception for a null argument that must not be null.
     * @param name the name of the argument
     * @return the exception to throw
     */
    public static IllegalArgumentException createNullArgumentException( String name )
    {
        return new IllegalArgumentException( "Parameter '" + name + "' is null." );
    }
}
