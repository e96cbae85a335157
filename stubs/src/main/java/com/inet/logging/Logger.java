// Stand-in for the host platform: a named logger that prints to stderr. The level comes from the setting
// drive.log.level (ERROR, WARN, INFO, DEBUG; default INFO).
package com.inet.logging;

import java.io.PrintStream;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.HostSettings;

/**
 * A named logger writing to stderr.
 */
public class Logger
{
    private static final int LEVEL_ERROR = 1;

    private static final int LEVEL_WARN  = 2;

    private static final int LEVEL_INFO  = 3;

    private static final int LEVEL_DEBUG = 4;

    private final String     name;

    /**
     * @param name the name shown in each line
     */
    public Logger( @Nonnull String name )
    {
        this.name = name;
    }

    private static int level()
    {
        switch( HostSettings.get( "drive.log.level", "INFO" ).trim().toUpperCase() )
        {
            case "ERROR":
                return LEVEL_ERROR;
            case "WARN":
            case "WARNING":
                return LEVEL_WARN;
            case "DEBUG":
            case "ALL":
                return LEVEL_DEBUG;
            case "OFF":
                return 0;
            default:
                return LEVEL_INFO;
        }
    }

    /** @return true if debug output is on */
    public boolean isDebug()
    {
        return level() >= LEVEL_DEBUG;
    }

    /** @return true if info output is on */
    public boolean isInfo()
    {
        return level() >= LEVEL_INFO;
    }

    /** @return true if warnings are on */
    public boolean isWarning()
    {
        return level() >= LEVEL_WARN;
    }

    /** @return true if errors are on */
    public boolean isError()
    {
        return level() >= LEVEL_ERROR;
    }

    /** @param msg a message or a Throwable */
    public void debug( @Nullable Object msg )
    {
        log( LEVEL_DEBUG, "DEBUG", msg, null );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void debug( @Nullable String msg, @Nullable Throwable th )
    {
        log( LEVEL_DEBUG, "DEBUG", msg, th );
    }

    /** @param msg a message or a Throwable */
    public void info( @Nullable Object msg )
    {
        log( LEVEL_INFO, "INFO", msg, null );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void info( @Nullable String msg, @Nullable Throwable th )
    {
        log( LEVEL_INFO, "INFO", msg, th );
    }

    /** @param msg a message or a Throwable */
    public void warn( @Nullable Object msg )
    {
        log( LEVEL_WARN, "WARN", msg, null );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void warn( @Nullable String msg, @Nullable Throwable th )
    {
        log( LEVEL_WARN, "WARN", msg, th );
    }

    /** @param msg a message or a Throwable */
    public void error( @Nullable Object msg )
    {
        log( LEVEL_ERROR, "ERROR", msg, null );
    }

    /**
     * @param msg the message
     * @param th the cause
     */
    public void error( @Nullable String msg, @Nullable Throwable th )
    {
        log( LEVEL_ERROR, "ERROR", msg, th );
    }

    private void log( int msgLevel, String levelName, Object msg, Throwable th )
    {
        if( level() < msgLevel )
        {
            return;
        }
        if( th == null && msg instanceof Throwable )
        {
            th = (Throwable)msg;
            msg = th.toString();
        }
        PrintStream err = System.err;
        synchronized( err )
        {
            err.println( Instant.now() + " " + levelName + " [" + name + "] " + msg );
            if( th != null )
            {
                th.printStackTrace( err );
            }
        }
    }
}
