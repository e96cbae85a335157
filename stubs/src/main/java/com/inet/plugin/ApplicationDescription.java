// Stand-in for the host platform: describes the running application; the version comes from the setting drive.host.version.
package com.inet.plugin;

import com.inet.config.HostSettings;
import com.inet.shared.utils.Version;

/**
 * Description of the running application.
 */
public class ApplicationDescription
{
    private static final ApplicationDescription INSTANCE = new ApplicationDescription();

    /**
     * @return the description of the running application
     */
    public static ApplicationDescription get()
    {
        return INSTANCE;
    }

    /**
     * @return the version of the application
     */
    public Version getVersion()
    {
        return new Version( HostSettings.get( "drive.host.version", "26.10" ) );
    }
}
