// Stand-in for the host platform: the time zone of the client of the current thread (default: the server's).
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * Time zone of the current client.
 */
public class ClientTimezone
{
    private static final ThreadLocal<TimeZone> TIMEZONE = new ThreadLocal<>();

    /**
     * @return the time zone of the current client, the default time zone if none is set
     */
    public static TimeZone getTimeZone()
    {
        TimeZone zone = TIMEZONE.get();
        return zone != null ? zone : TimeZone.getDefault();
    }

    /**
     * @param zone the time zone of the current thread, null to remove it
     */
    public static void setTimeZone( TimeZone zone )
    {
        if( zone == null )
        {
            TIMEZONE.remove();
        }
        else
        {
            TIMEZONE.set( zone );
        }
    }
}
