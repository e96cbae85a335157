// Stand-in for the host platform: the list of logger names that the host offers in its log settings.
package com.inet.logging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the host's loggers.
 */
public class CoreLoggers
{
    private static final Set<String> NAMES = Collections.synchronizedSet( new LinkedHashSet<>() );

    /**
     * Adds logger names and creates the loggers.
     * @param names the names
     */
    public static void addLoggers( String... names )
    {
        for( String name : names )
        {
            NAMES.add( name );
            LogManager.getLogger( name );
        }
    }
}
