// Stand-in for the host platform: the report engine's message lookup (no bundles; the key with its arguments).
package com.inet.report.i18n;

import java.util.Arrays;

/**
 * Message lookup of the report engine.
 */
public class Msg
{
    /**
     * Returns the message for a key.
     * @param key the key
     * @param args the arguments
     * @return the message
     */
    public static String getMsg( String key, Object... args )
    {
        return args == null || args.length == 0 ? key : key + " " + Arrays.toString( args );
    }
}
