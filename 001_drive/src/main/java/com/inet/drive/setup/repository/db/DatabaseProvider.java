/*
 * Serves repository items and subfolders from the database for one parent folder, which fixes the
 * folder id used for lookups. getFolder creates a child folder together with its own provider and
 * then points that provider at the new folder. Permissions are loaded from the parent folder on
 * first request and then cached.
 */
package com.inet.drive.setup.repository.db;

import java.net.URI;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;

/**
 * An implementation of {@link RepositoryProvider} based an a database.
 */
public class DatabaseProvider implements RepositoryProvider
{
    private AbstractFolder parentFolder;

    private RepositoryPermissions permissions;

    private final DatabaseConnection database;

    /**
     * Create a new {@link DatabaseProvider}.
     * 
     * @param database to use
     * @param parentFolder of this provider
     */
    public DatabaseProvider( DatabaseConnection database, AbstractFolder parentFolder )
    {
        this.database = database;
        this.parentFolder = parentFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFile getRepository( String name )
    {
        // Needs a parent folder, since its URI becomes the base of the new resource.
        return new AbstractRepositoryItem( parentFolder, new DbResource( database, getFolderId(), parentFolder.getUri(), name ) );
    }

    /**
     * Gets the related folder id from database.
     * 
     * @return the folder id
     */
    protected int getFolderId()
    {
        // Falls back to 0 without a parent folder; otherwise the parent's backend must be a
        // DbFolder or the cast fails.
        return parentFolder == null ? 0 : ((DbFolder)parentFolder.getBackend()).getFolderId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( URI uri )
    {
        DatabaseProvider folderProviderFactory = new DatabaseProvider( database, null );
        AbstractFolder result = new AbstractFolder( parentFolder, new DbFolder( database, folderProviderFactory, uri, getFolderId() ) );
        // Set after construction because the folder needs the provider and the provider needs the
        // folder, so items listed later resolve inside the new folder.
        folderProviderFactory.parentFolder = result;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryPermissions getPermissions()
    {
        if( permissions == null && parentFolder != null )
        {
            // Loaded once and cached; without a parent folder null is returned.
            permissions = DbFolderPermissions.create( parentFolder );
        }
        return permissions;
    }

}
