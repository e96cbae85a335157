package com.inet.drive.setup.repository.persistence;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.drive.setup.repository.permission.PersistentRepositoryPermissions;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;

import java.net.URI;

/**
 * Provides a repository file or folder for the persistence storage.
 *
 */
public class PersistenceProvider implements RepositoryProvider
{
    private AbstractFolder root = null;

    private RepositoryPermissions permissions;

    /**
     * Create a new file provider
     *
     * @param root the root folder backend of the repository
     */
    public PersistenceProvider( AbstractFolder root )
    {
        this.root = root;
    }

    @Override
    public RepositoryFile getRepository( String path )
    {
        // Files are addressed relative to the root folder's URI. Without a root folder the file
        // gets a null folder URI.
        return new AbstractRepositoryItem( root, new PersistenceFile( root == null ? null : root.getUri(), path ) );
    }

    @Override
    public AbstractFolder getFolder( URI file )
    {
        // The folder needs its provider at construction, and the provider needs the folder as
        // root. So the provider is created without a root, and its root is set right after the
        // folder exists.
        PersistenceProvider provider = new PersistenceProvider( null );
        AbstractFolder repoFolder = new AbstractFolder( root, new PersistenceFolder( provider, file ) );
        provider.root = repoFolder;
        return repoFolder;
    }

    /**
     * Returns the permissions of this provider. They are created on first use if a root folder is set.
     *
     * @return the permissions or null if no root folder is set
     */
    @Override
    public RepositoryPermissions getPermissions()
    {
        // create permissions only when a root folder is set
        if( permissions == null && root != null )
        {
            // Created once and cached. Later calls return the same object even if the root
            // changes.
            permissions = PersistentRepositoryPermissions.create( root );
        }
        return permissions;
    }
}
