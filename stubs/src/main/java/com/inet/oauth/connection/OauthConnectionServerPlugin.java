// Stand-in for the host platform: the host's oauth.connection plug-in. It registers one OauthConnectionProvider per name
// in the setting "oauth.providers" (default google, dropbox, office365); tokens come from OauthAccessTokenManager.
// When the setting "standin.cloud.folder" names a folder, its start also starts the cloud service stand-ins (standin.cloud).
package com.inet.oauth.connection;

import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.cloud.CloudStandIns;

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
        // sign-in is not rebuilt; only the cloud service stand-ins start when the setting "standin.cloud.folder" asks
        try
        {
            CloudStandIns.startIfConfigured();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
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
