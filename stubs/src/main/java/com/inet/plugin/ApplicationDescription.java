// Stand-in for the host platform: describes the running application (name, version, ports, logos ...). A core plug-in
// may register its own description; get() gives the host's, whose version comes from the setting drive.host.version.
package com.inet.plugin;

import java.net.URL;

import com.inet.config.HostSettings;
import com.inet.shared.utils.Version;

public interface ApplicationDescription
{
    /**
     * @return the description of the stand-in host
     */
    static ApplicationDescription get()
    {
        return Host.INSTANCE;
    }

    /**
     * The description of the stand-in host.
     */
    final class Host implements ApplicationDescription
    {
        private static final Host INSTANCE = new Host();

        private Host()
        {
        }
    }

    /** @return the version */
    default Version getVersion()
    {
        return new Version( HostSettings.get( "drive.host.version", "26.10" ) );
    }

    /** @return the name of the application */
    default String getApplicationName()
    {
        return "Drive";
    }

    /** @return the URL that requests a trial licence in a browser, null if none */
    default String getTrialLicenseBrowserURL()
    {
        return null;
    }

    /** @return the support address */
    default String getDefaultSupportAddress()
    {
        return "";
    }

    /** @return the default HTTP port */
    default int getDefaultPort()
    {
        return Integer.parseInt( HostSettings.get( "drive.http.port", "8080" ) );
    }

    /** @return whether several configurations are supported */
    default boolean supportsMultipleConfigurations()
    {
        return false;
    }

    /** @return the information for the remote GUI, null if none */
    default RemoteGuiInformation getRemoteGuiInformation()
    {
        return null;
    }

    /**
     * @param size the size in pixels
     * @return the logo or null
     */
    default URL getLogoURL( int size )
    {
        return null;
    }

    /** @return the default number of parallel jobs */
    default int getDefaultNumberOfJobs()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /** @return the report that prints the help, null if none */
    default URL getHelpPrintReport()
    {
        return null;
    }
}
