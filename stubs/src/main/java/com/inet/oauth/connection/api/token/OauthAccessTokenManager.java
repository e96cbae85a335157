// Stand-in for the host platform: the token manager of the host's oauth.connection plug-in. Sign-in services are not
// rebuilt: it makes no network calls; the access token comes from a setting or is the token key the caller stored.
package com.inet.oauth.connection.api.token;

import com.inet.config.HostSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Gives access tokens for OAuth providers. Settings (Java system properties):
 * <ul>
 * <li>"oauth.providers": comma separated names of the configured providers (default "google,dropbox,office365")</li>
 * <li>"oauth.&lt;provider&gt;.accesstoken": access token sent for every key of this provider; if unset, the token key
 * itself (as stored by the caller, e.g. the "refreshToken" of a mount) is the access token</li>
 * <li>"oauth.redirecturl": URL that starts a sign-in (default "oauth/connect"); nothing serves it in the stand-in</li>
 * </ul>
 * Token keys never change here, so the listener for a new token key is never called.
 */
public class OauthAccessTokenManager
{
    /**
     * Default list of configured providers
     */
    public static final String DEFAULT_PROVIDERS = "google,dropbox,office365";

    private OauthAccessTokenManager()
    {
    }

    /**
     * @param providerName the provider name
     * @param tokenKey the token key that the caller stored
     * @param newTokenKey called with a new token key if the key changes (never in the stand-in)
     * @return the access token
     * @throws IllegalStateException if neither a setting nor a token key gives a token
     */
    public static String getAccessToken( String providerName, String tokenKey, Consumer<String> newTokenKey )
    {
        String token = HostSettings.get( "oauth." + providerName + ".accesstoken", null );
        if( token == null || token.isEmpty() )
        {
            token = tokenKey;
        }
        if( token == null || token.isEmpty() )
        {
            throw new IllegalStateException( "No access token for OAuth provider " + providerName );
        }
        return token;
    }

    /**
     * @return the names of the configured providers
     */
    public static List<String> getConfiguredProviderIDs()
    {
        List<String> ids = new ArrayList<>();
        for( String id : HostSettings.get( "oauth.providers", DEFAULT_PROVIDERS ).split( "," ) )
        {
            if( !id.trim().isEmpty() )
            {
                ids.add( id.trim() );
            }
        }
        return ids;
    }

    /**
     * @return the URL that starts a sign-in
     */
    public static String getRedirectUrl()
    {
        return HostSettings.get( "oauth.redirecturl", "oauth/connect" );
    }
}
