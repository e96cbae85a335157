// Stand-in for the host platform: facts of the operating system.
package com.inet.lib.core;

/**
 * Facts of the operating system.
 */
public class OS
{
    /** The name of the operating system. */
    public static final String OS_NAME = System.getProperty( "os.name", "" );
}
