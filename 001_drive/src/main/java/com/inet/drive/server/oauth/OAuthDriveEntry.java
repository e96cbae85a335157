package com.inet.drive.server.oauth;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.mount.MountEntryFactory;

import javax.annotation.Nonnull;

/**
 * Interface for drive entries using OAuth authentication.
 *
 * @param <T> the type of the drive entries
 */
public interface OAuthDriveEntry<T extends DriveEntry> extends MountEntryFactory<T> {

	/**
	 * Get the id of the provider
	 * 
	 * @return the provider id
	 */
	@Nonnull
	String getProviderId();

}
