// Stand-in for the host platform: the host's oauth.connection plug-in. It registers one OauthConnectionProvider per name
// in the setting "oauth.providers" (default google, dropbox, office365); tokens come from OauthAccessTokenManager.
package com.inet.oauth.connection;

import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The oauth.connection plug-in of the stand-in host.
 */
@PluginInfo( id = "oauth.connection", version = "1.0" )
public class OauthConnectionServerPlugin implements ServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        for( String name : OauthAccessTokenManager.getConfiguredProviderIDs() )
        {
            spm.register( OauthConnectionProvider.class, new OauthConnectionProvider( name, defaultDisplayName( name ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to start: the stand-in makes no network calls
    }

    /**
     * @param name the provider name
     * @return the display name used when the setting "oauth.&lt;name&gt;.displayname" is not set
     */
    private static String defaultDisplayName( String name )
    {
        switch( name )
        {
            case "google":
                return "Google Drive";
            case "dropbox":
                return "Dropbox";
            case "office365":
                return "OneDrive";
            default:
                return name;
        }
    }
}
