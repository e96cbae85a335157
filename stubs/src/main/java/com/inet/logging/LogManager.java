// Stand-in for the host platform: hands out the named stderr loggers.
package com.inet.logging;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The loggers of the host.
 */
public final class LogManager
{
    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private LogManager()
    {
    }

    /**
     * @param name the logger name
     * @return the logger of that name
     */
    @Nonnull
    public static Logger getLogger( @Nonnull String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /** @return the logger of the application */
    @Nonnull
    public static Logger getApplicationLogger()
    {
        return getLogger( "Application" );
    }

    /** @return the logger of the configuration */
    @Nonnull
    public static Logger getConfigLogger()
    {
        return getLogger( "Configuration" );
    }
}
