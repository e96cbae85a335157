// Stand-in for the host platform: gives the current configuration; the host runs in recovery mode only if the
// setting drive.recovery.mode is true.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * The configuration manager.
 */
public final class ConfigurationManager
{
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Configuration               current  = new Configuration();

    private ConfigurationManager()
    {
    }

    /**
     * @return the manager
     */
    @Nonnull
    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the current configuration
     */
    @Nonnull
    public Configuration getCurrent()
    {
        return current;
    }

    /**
     * @return true if the host runs in recovery mode (setting drive.recovery.mode, default false)
     */
    public static boolean isRecoveryMode()
    {
        return HostSettings.getBoolean( "drive.recovery.mode", false );
    }
}
