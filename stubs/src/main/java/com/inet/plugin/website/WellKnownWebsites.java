// Stand-in for the host platform: web addresses the host links to (setting drive.licensetool.url).
package com.inet.plugin.website;

import com.inet.config.HostSettings;

/**
 * Web addresses the host links to.
 */
public class WellKnownWebsites
{
    /** The address of the licence tool. */
    public static final String LICENSE_TOOL_BASE_URL = HostSettings.get( "drive.licensetool.url", "https://license.example/" );
}
