/*
 * Builds the URL that starts an OAuth authorization for a mount provider. The provider name comes
 * from the stored mount description when the request carries a known id; otherwise it comes from
 * the request data itself. The provider must be among the configured OAuth provider IDs, and the
 * first mount provider with a matching extension name must be an OauthMountProvider. Each failure
 * ends in a ClientMessageException with its own message key.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import com.inet.drive.server.oauth.OauthMountProvider;

public class MountConnectUrlMethod extends ServiceMethod<MountDescriptionData, SingleStringData>  {

    /**
     * Build the URL to start the oauth connection
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param entry the mount description
     * @return the url to start the oauth connection
     * @throws IOException if the response could not be build
     */
    public SingleStringData buildConnectUrl( @Nonnull HttpServletRequest request, HttpServletResponse response, MountDescriptionData entry ) throws IOException {
        String provider = entry.getProvider();
        GUID id = entry.getId();
        // A stored description's provider overrides the one sent by the client. An unknown id
        // falls back to the sent provider.
        if (id != null) {
            MountDescription description = MountManager.getInstance().getMountDescription( id );
            if (description != null) {
                provider = description.getProvider();
            }
        }
        Set<String> uiProvider = OauthAccessTokenManager.getConfiguredProviderIDs().stream().collect( Collectors.toSet() );
        // The OAuth side is checked first, so a provider that is not configured fails here even if
        // a matching mount provider exists.
        if (!uiProvider.contains( provider )) {
            throw new ClientMessageException(DrivePlugin.MSG.getMsg("mount.error.missingprovider", provider));
        }

        List<MountProvider> mountProviders = ServerPluginManager.getInstance().get(MountProvider.class );
        // Only the first provider whose extension name equals the requested name is considered;
        // the method returns or throws on that match.
        for (MountProvider mountProvider : mountProviders) {
            if (mountProvider.getExtensionName().equals( provider )) {
                if( !(mountProvider instanceof OauthMountProvider) ) {
                    throw new ClientMessageException(DrivePlugin.MSG.getMsg("mount.error.nooauth", provider));
                }
                OauthMountProvider oauthMountProvider = (OauthMountProvider)mountProvider;
                // The result is the redirect URL followed by "?scope=" plus the encoded scopes and
                // "&provider=" plus the encoded extension name. Encoding both values keeps
                // characters such as spaces or ampersands in the scopes from breaking the query.
                String url = OauthAccessTokenManager.getRedirectUrl() + "?scope=" + EncodingFunctions.encodeUrlParameter( oauthMountProvider.getScopes() ) + "&provider=" + EncodingFunctions.encodeUrlParameter( oauthMountProvider.getExtensionName() );
                return new SingleStringData( url );
            }
        }
        // Reached only when no mount provider has a matching extension name.
        throw new ClientMessageException(DrivePlugin.MSG.getMsg("mount.error.noprovider", provider));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "drive.mounts.connecturl";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SingleStringData invoke( HttpServletRequest request, HttpServletResponse response, MountDescriptionData input ) throws IOException {
        return buildConnectUrl( request, response, input );
    }
}
