/*
 * Builds the OAuth authorization URL for connecting a mount. The provider comes from the request,
 * or from the stored mount when the request id names one. It must be a configured OAuth provider,
 * and a registered MountEntryFactory with that extension name must also be an OAuthDriveEntry. The
 * URL is the token manager's redirect URL with the factory's provider id as scope and its
 * extension name as provider.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountEntryFactory;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.server.oauth.OAuthDriveEntry;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Server side rest endpoint to get the authentication Url for a given Mount.
 */
public class MountConnectUrlHandler extends ServiceMethod<MountDescriptionData, SingleStringData>
{

    @Override
    public SingleStringData invoke( HttpServletRequest req, HttpServletResponse res, MountDescriptionData data )
        throws IOException
    {
        String providerName = data.getProvider();
        GUID id = data.getId();
        // A stored mount's provider takes precedence over the one the client sent; an id that
        // names no mount keeps the client's value.
        if( id != null )
        {
            MountDescription description = MountManager.getInstance().getMount( id );
            if( description != null )
            {
                providerName = description.getProvider();
            }
        }

        Set<String> configuredProviders = OauthAccessTokenManager.getConfiguredProviderIDs().stream()
            .collect( Collectors.toSet() );
        // Each failed check throws a ClientMessageException with a localized message naming the
        // provider, so the client receives that message instead of a URL.
        if( !configuredProviders.contains( providerName ) )
        {
            throw new ClientMessageException(
                DrivePlugin.MSG.getMsg( "mount.error.missingprovider", new Object[]{ providerName } ) );
        }

        List<MountEntryFactory> mountEntryFactories = ServerPluginManager.getInstance()
            .get( MountEntryFactory.class );
        MountEntryFactory factory = null;
        // The first factory whose extension name equals the provider is used.
        for( MountEntryFactory fct : mountEntryFactories )
        {
            if( fct.getExtensionName().equals( providerName ) )
            {
                factory = fct;
                break;
            }
        }
        if( factory == null )
        {
            throw new ClientMessageException(
                DrivePlugin.MSG.getMsg( "mount.error.noprovider", new Object[]{ providerName } ) );
        }
        if( !( factory instanceof OAuthDriveEntry ) )
        {
            throw new ClientMessageException(
                DrivePlugin.MSG.getMsg( "mount.error.nooauth", new Object[]{ providerName } ) );
        }
        OAuthDriveEntry oAuthDriveEntry = (OAuthDriveEntry)factory;

        // Both parameter values come from the matched factory rather than the request and are
        // encoded, so special characters cannot break the query string.
        String url = OauthAccessTokenManager.getRedirectUrl() + "?scope="
            + EncodingFunctions.encodeUrlParameter( oAuthDriveEntry.getProviderId() ) + "&provider="
            + EncodingFunctions.encodeUrlParameter( oAuthDriveEntry.getExtensionName() );

        return new SingleStringData( url );
    }

    @Override
    public String getMethodName()
    {
        return "drive.mounts.connecturl";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }
}
