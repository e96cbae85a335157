// Stand-in for the host platform: facts of the host system for the configuration structure.
package com.inet.config.structure.core;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Facts of the host system.
 */
public class CoreSystemStructureProvider
{
    /**
     * @return whether the host runs in a Docker container (the file /.dockerenv exists)
     */
    public static boolean isDocker()
    {
        return Files.exists( Path.of( "/.dockerenv" ) );
    }
}
