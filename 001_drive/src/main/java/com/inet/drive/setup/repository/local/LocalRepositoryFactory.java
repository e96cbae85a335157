/*
 * Creates repository wrappers for local disk entries. getFolder wraps a directory URI in an
 * AbstractFolder with a LocalFolder backend. getRepository wraps a file name in an
 * AbstractRepositoryItem with a LocalFile that resolves against this factory's root folder. Each
 * new folder gets its own factory whose root is that folder, so items listed from a folder resolve
 * inside it.
 */
package com.inet.drive.setup.repository.local;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;

import java.net.URI;

/**
 * Default local implementation of {@link RepositoryProvider}. Creates folders and items based on directories and files
 */
public class LocalRepositoryFactory implements RepositoryProvider
{

    /**
     * Parent for wrapped items and folders, and the directory that file names resolve against; it
     * may be null.
     */
    private AbstractFolder rootFolder;

    private RepositoryPermissions permissions;

    /**
     * Default Constructor
     * 
     * @param rootFolder the container the received files and folders will be wrapped into
     */
    public LocalRepositoryFactory( AbstractFolder rootFolder )
    {
        this.rootFolder = rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFile getRepository( String name )
    {
        // Without a root folder, the file is created with a null directory.
        return new AbstractRepositoryItem( rootFolder, new LocalFile( rootFolder == null ? null : rootFolder.getUri(), name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( URI location )
    {

        LocalRepositoryFactory lParentFactory = new LocalRepositoryFactory( null );
        AbstractFolder parent = new AbstractFolder( rootFolder, new LocalFolder( lParentFactory, location ) );
        // The folder backend needs its factory before the folder exists, so the child factory
        // starts with no root and is pointed at the new folder afterwards.
        lParentFactory.rootFolder = parent;
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryPermissions getPermissions()
    {
        // Stays null while there is no root folder; once created, the permissions object is
        // reused.
        if( permissions == null && rootFolder != null )
        {
            permissions = RepositoryPermissions.create( rootFolder );
        }
        return permissions;
    }
}
