package com.inet.drive.setup.repository;

import java.net.URI;
import java.util.List;

/**
 * The general repository
 *
 */
public interface RepositorySource {

	/**
	 * @return the uri of the repository
	 */
	public URI getUri();

	/**
	 * @return a collection of all items of this repository
	 */
	public List<RepositoryItem> getAllItems();

	/**
	 * @return the root of the folder structure
	 */
	public RepositoryFolder getRootFolder();

	/**
	 * @return the folder with the user files, null if the user has no permission for the root folder on this repository
	 */
	public RepositoryFolder getUserFolder();
}
