// Stand-in for the host platform: what the remote GUI shows for an application (module order, logos, icons).
package com.inet.plugin;

import java.net.URL;

import com.inet.config.ModulePriority;

/**
 * Information for the remote GUI.
 */
public class RemoteGuiInformation
{
    private final ModulePriority modulePriority;

    private URL                  authenticationIconURL;

    private URL                  logoURL;

    private URL                  faviconURL;

    private URL                  favIcnsURL;

    /**
     * @param modulePriority the order of the modules
     */
    public RemoteGuiInformation( ModulePriority modulePriority )
    {
        this.modulePriority = modulePriority;
    }

    /** @return the order of the modules */
    public ModulePriority getModulePriority()
    {
        return modulePriority;
    }

    /** @param url the icon of the login page */
    public void setAuthenticationIconURL( URL url )
    {
        authenticationIconURL = url;
    }

    /** @param url the logo */
    public void setLogoURL( URL url )
    {
        logoURL = url;
    }

    /** @param url the favicon */
    public void setFaviconURL( URL url )
    {
        faviconURL = url;
    }

    /** @param url the macOS icon */
    public void setFavIcnsURL( URL url )
    {
        favIcnsURL = url;
    }
}
