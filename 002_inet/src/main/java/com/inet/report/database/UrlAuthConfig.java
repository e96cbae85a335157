/*
 * Holds the authentication settings of a URL data source, read from and written back to the auth
 * JSON property. The type selects which of the other fields applyAuthentication uses.
 */
package com.inet.report.database;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.lib.util.Encryption;

import java.io.IOException;

@JsonData
public class UrlAuthConfig {

    @JsonData
    public enum AuthType {
        none,
        basic,
        bearer,
        oauth
    }

    private AuthType type;

    @JsonExcludeNull
    private String username;
    @JsonExcludeNull
    private String password;
    @JsonExcludeNull
    private String bearer;
    @JsonExcludeNull
    private String provider;
    @JsonExcludeNull
    private String refreshToken;
    @JsonExcludeNull
    private String scopes;

    /**
     * No public constructor; instances are created through JSON deserialization.
     */
    private UrlAuthConfig() {
    }

    public AuthType getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password is kept encoded and decoded on each read; decoding failures surface as
     * IOException.
     */
    public String getPassword() throws IOException {
        return Encryption.decodePassword(password);
    }

    public String getBearerToken() {
        return bearer;
    }

    public String getOauthProvider() {
        return provider;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Called when the OAuth provider rotates the token, just before the object is serialized back
     * into the configuration.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
