/*
 * Keeps the current OAuth token for a drive entry, with a per-session HTTP client and a wrapped
 * callback for replacement tokens.
 */
package com.inet.drive.server.oauth;

import java.net.http.HttpClient;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * OAuth session holding the current token of an entry.
 */
public class OAuthSession {

	private HttpClient httpClient = HttpClient.newHttpClient();
	private OAuthDriveEntry<?> entry;
	private String token;
	private Consumer<String> tokenHandler;

	public OAuthSession(@Nonnull OAuthDriveEntry<?> entry, @Nonnull String token,
			@Nonnull Consumer<OAuthSession> tokenHandler) {
		this.entry = entry;
		this.token = token;
		// The new token is stored before the caller's handler runs, so getToken() inside the
		// handler returns the new value.
		this.tokenHandler = newToken -> {
			this.token = newToken;
			tokenHandler.accept(this);
		};
	}

	public String getToken() {
		return token;
	}
}
