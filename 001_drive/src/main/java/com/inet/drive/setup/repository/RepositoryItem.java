package com.inet.drive.setup.repository;

import java.net.URI;

/**
 * Shared view of repository files and folders; a null parent marks the root folder.
 */
public interface RepositoryItem {

	/**
	 * @return the full file name including the path.
	 */
	public URI getUri();

	/**
	 * @return the name without the path.
	 */
	public String getName();

	/**
	 * @return the parent or null
	 */
	public RepositoryFolder getParent();

	/**
	 * @return true if the item exists
	 */
	public boolean exists();

	/**
	 * @return the path name
	 */
	public String getPath();

}
