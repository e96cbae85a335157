package com.inet.drive.setup.repository.abstracts;

import java.net.URI;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;

/**
 * A provider of items.
 */
public interface RepositoryProvider
{
    /**
     * Gets the file item from this provider with the given item name.<br>
     * <code>null</code> is not allowed.
     * 
     * @param name of the item to load.
     * @return the file, which may not exist.
     */
    RepositoryFile getRepository( String name );

    /**
     * Create a folder representing the given name in this repository.
     * The returned item may not exist in the underlying source.
     *
     * @param uri of the folder to load.
     * @return the folder.
     */
    AbstractFolder getFolder( URI uri );

    /**
     * Gets the root permissions for this folder.
     *
     * @return the permissions
     */
    RepositoryPermissions getPermissions();

}
