package com.inet.drive.server.oauth;

import com.inet.config.HostSettings;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountProvider;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MountProvider that depends on an {@link OauthConnectionProvider}.
 */
public abstract class OauthMountProvider<T extends DriveEntry> implements MountProvider<T>
{

    /**
     * Must equal the name of an installed OauthConnectionProvider; getConnectionProvider looks it
     * up by this name.
     */
    private String extensionName;

    private OauthConnectionProvider connectionProvider;

    private String baseUrl;

    /**
     * @param extensionName the unique name of the provider, used as key for configuration
     * @param baseUrl the base URL that is used as prefix for base urls of this service
     */
    public OauthMountProvider( String extensionName, String baseUrl )
    {
        this.extensionName = extensionName;
        this.baseUrl = baseUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @return the service specific base url prefix for this oauth mount; the setting
     *         "drive.mount.&lt;extension name&gt;.baseurl" overrides the built-in URL
     */
    public String getBaseUrl()
    {
        return HostSettings.get( "drive.mount." + extensionName + ".baseurl", baseUrl );
    }

    /**
     * @return the OAuth scopes of the cloud service
     */
    @Nonnull
    public abstract String getScopes();

    /**
     * @return null if we can create a OauthConnectionProvider and the message with the reason (
     *         {@link ClientMessageException#getMessage()}) if it fails
     */
    public String checkConnection()
    {
        // null means the connection provider was found.
        try
        {
            getConnectionProvider();
            return null;
        }
        catch( ClientMessageException e )
        {
            // A ClientMessageException message is returned as it is; any other failure is logged
            // and turned into a user-friendly message.
            return e.getMessage();
        }
        catch( Throwable e )
        {
            DrivePlugin.LOGGER.error( e );
            return StringFunctions.getUserFriendlyErrorMessage( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        try
        {
            return getConnectionProvider().getDisplayName();
        }
        catch( ClientMessageException e )
        {
            // Without a provider, a localized name is used instead, keyed by
            // "drive.gui.mount.name." plus the extension name. Other errors are not caught.
            return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name." + extensionName );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public URL getIconUrl()
    {
        try
        {
            return getConnectionProvider().getIconURL();
        }
        catch( ClientMessageException e )
        {
            // No icon is shown when the provider is missing or fails.
            return null;
        }
        catch( Throwable e )
        {
            DrivePlugin.LOGGER.debug( e );
            return null;
        }
    }

    /**
     * @return the connection provider
     */
    @Nonnull
    protected OauthConnectionProvider getConnectionProvider()
    {
        // The lookup runs lazily and its result is kept. A failed lookup stores nothing, so it
        // runs again on the next call.
        if( connectionProvider == null )
        {
            try
            {
                for( OauthConnectionProvider provider : ServerPluginManager.getInstance()
                        .get( OauthConnectionProvider.class ) )
                {
                    // The first provider whose name equals the extension name wins.
                    if( provider.getName().equals( extensionName ) )
                    {
                        connectionProvider = provider;
                        break;
                    }
                }
                if( connectionProvider == null )
                {
                    throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.missingplugin.oauth",
                                                                                     extensionName ), true );
                }
            }
            catch( NoClassDefFoundError e )
            {
                // NoClassDefFoundError means the oauth.connection classes are absent, which is
                // reported as a missing plugin.
                throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.missingplugin",
                                                                                 "oauth.connection" ), true );
            }
        }
        return connectionProvider;
    }
}
