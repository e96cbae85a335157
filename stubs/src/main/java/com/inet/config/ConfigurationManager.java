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

    /**
     * Adds a migrator; the stand-in runs it at once on the current configuration.
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( @Nonnull ConfigurationMigrator migrator )
    {
        migrator.migrate( current );
    }

    /**
     * @return the IP addresses of this machine's network interfaces
     */
    @Nonnull
    public java.net.InetAddress[] getAvailableIPAddresses()
    {
        java.util.List<java.net.InetAddress> result = new java.util.ArrayList<>();
        try
        {
            for( java.net.NetworkInterface nif : java.util.Collections.list( java.net.NetworkInterface.getNetworkInterfaces() ) )
            {
                result.addAll( java.util.Collections.list( nif.getInetAddresses() ) );
            }
        }
        catch( java.net.SocketException e )
        {
            // no interfaces readable: empty list
        }
        return result.toArray( new java.net.InetAddress[0] );
    }
}
