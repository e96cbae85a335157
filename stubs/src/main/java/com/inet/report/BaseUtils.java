// Stand-in for the host platform: the report engine's logging and small helpers (logs to System.err by level).
package com.inet.report;

import java.nio.charset.StandardCharsets;

/**
 * Logging and helpers of the report engine. The log level is the system property {@code report.log.level}
 * (0 = errors, 1 = warnings, 2 = info, 3 = debug, 4 = paranoid; default 1).
 */
public class BaseUtils
{
    /** The class whose loader finds the engine's resources. */
    public static final Class<?> UTILS_CLASS = BaseUtils.class;

    private static int level()
    {
        return Integer.getInteger( "report.log.level", 1 ).intValue();
    }

    private static void log( int lvl, Object msg )
    {
        if( level() >= lvl )
        {
            if( msg instanceof Throwable )
            {
                ( (Throwable)msg ).printStackTrace();
            }
            else
            {
                System.err.println( "[report] " + msg );
            }
        }
    }

    /** @return true if debug output is on */
    public static boolean isDebug()
    {
        return level() >= 3;
    }

    /** @return true if paranoid output is on */
    public static boolean isParanoid()
    {
        return level() >= 4;
    }

    /** @return true if warnings are on */
    public static boolean isWarning()
    {
        return level() >= 1;
    }

    /** @param msg message or throwable */
    public static void debug( Object msg )
    {
        log( 3, msg );
    }

    /** @param msg message or throwable */
    public static void paranoid( Object msg )
    {
        log( 4, msg );
    }

    /** @param msg message or throwable */
    public static void info( Object msg )
    {
        log( 2, msg );
    }

    /** @param msg message or throwable */
    public static void warning( Object msg )
    {
        log( 1, msg );
    }

    /** @param msg message or throwable */
    public static void error( Object msg )
    {
        log( 0, msg );
    }

    /** @param th the throwable */
    public static void printStackTrace( Throwable th )
    {
        log( 1, th );
    }

    /** @return the engine version */
    public static String getVersion()
    {
        return "25.10.587";
    }

    /**
     * @param depth the depth
     * @return spaces for the depth
     */
    public static String getIndent( int depth )
    {
        return " ".repeat( Math.max( 0, depth ) );
    }

    /**
     * @param data bytes
     * @param offset offset
     * @param length length
     * @return the UTF-8 string
     */
    public static String getStringUTF8( byte[] data, int offset, int length )
    {
        return new String( data, offset, length, StandardCharsets.UTF_8 );
    }

    /**
     * @param data bytes
     * @return the UTF-8 string
     */
    public static String getStringUTF8( byte[] data )
    {
        return new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * @param str the string
     * @return the UTF-8 bytes
     */
    public static byte[] getBytesUTF8( String str )
    {
        return str.getBytes( StandardCharsets.UTF_8 );
    }
}
