// Stand-in for the host platform: an OAuth connection provider of the host's oauth.connection plug-in (one per cloud
// service, found through ServerPluginManager by its name). It only names the service; sign-in is not rebuilt.
package com.inet.oauth.connection.api.provider;

import com.inet.config.HostSettings;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One OAuth service the host can connect to. The display name comes from the setting
 * "oauth.&lt;name&gt;.displayname", the icon from "oauth.&lt;name&gt;.iconurl" (no icon if unset).
 */
public class OauthConnectionProvider
{
    private final String name;

    private final String defaultDisplayName;

    /**
     * @param name the provider name, equal to the extension name of the mount provider that uses it
     * @param defaultDisplayName the display name if no setting names one
     */
    public OauthConnectionProvider( String name, String defaultDisplayName )
    {
        this.name = name;
        this.defaultDisplayName = defaultDisplayName;
    }

    /**
     * @return the provider name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name shown to users
     */
    public String getDisplayName()
    {
        return HostSettings.get( "oauth." + name + ".displayname", defaultDisplayName );
    }

    /**
     * @return the icon of the service or null if none is set or the setting is no valid URL
     */
    public URL getIconURL()
    {
        String url = HostSettings.get( "oauth." + name + ".iconurl", null );
        if( url == null || url.isEmpty() )
        {
            return null;
        }
        try
        {
            return new URL( url );
        }
        catch( MalformedURLException e )
        {
            return null;
        }
    }
}
