// Stand-in for the host platform: the locale of the client of the current thread (set per request from Accept-Language).
package com.inet.http.servlet;

import java.util.Locale;

/**
 * Locale of the current client.
 */
public class ClientLocale
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * A temporary locale of the current thread; closing restores the previous one.
     */
    public static final class Scope implements AutoCloseable
    {
        private final Locale previous;

        private Scope( Locale previous )
        {
            this.previous = previous;
        }

        @Override
        public void close()
        {
            setThreadLocale( previous );
        }
    }

    /**
     * @return the locale of the current client, the default locale if none is set
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param locale the locale of the current thread, null to remove it
     */
    public static void setThreadLocale( Locale locale )
    {
        if( locale == null )
        {
            LOCALE.remove();
        }
        else
        {
            LOCALE.set( locale );
        }
    }

    /**
     * Sets the locale of the current thread until the scope is closed.
     * @param locale the locale
     * @return the scope
     */
    public static Scope scope( Locale locale )
    {
        Scope scope = new Scope( LOCALE.get() );
        setThreadLocale( locale );
        return scope;
    }
}
