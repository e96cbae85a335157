package com.inet.drive.setup.repository.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.FolderBackend;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * This Class represents a Persistance folder.
 *
 */
public class PersistenceFolder implements FolderBackend
{

    private URI location;

    private String name = "";

    private RepositoryProvider provider;

    private RepositoryPermissions permissions;

    /**
     * Create a new PersistanceFolder object
     *
     * @param provider file provider
     * @param location of the persistanceFolder
     */
    public PersistenceFolder( RepositoryProvider provider, @Nonnull URI location )
    {
        this.provider = provider;
        this.location = location;
        // Without the trailing slash, URI.resolve would replace the last segment instead of
        // appending: "/a" resolve "b" gives "/b", while "/a/" resolve "b" gives "/a/b".
        if( !this.location.toString().endsWith( "/" ) )
        {
            //add trailing slash at url for relative resolving
            try
            {
                // On a syntax error the location is kept without the slash.
                this.location = new URI( this.location.toString() + "/" );
            }
            catch( URISyntaxException e )
            {
            }
        }
        if( location == null || this.location.toString().equals( "/" ) )
        {
            // The root location "/" has no encoded segment, so it gets a fixed name.
            name = "repository";
        }
        else
        {
            try
            {
                // Folder names are stored as URL-safe Base64 of their UTF-8 bytes. On invalid
                // Base64 the name stays empty and only a debug message is written.
                name = new String( Base64.getUrlDecoder().decode( lastSegment( location.getPath() ) ), StandardCharsets.UTF_8 );
            }
            catch( IllegalArgumentException e )
            {
                SetupLogger.LOGGER.debug( "Invalid Base64 Name :" + lastSegment( location.getPath() ) );
            }
        }
    }

    /**
     * Get the child folder of the folder with the name
     *
     * @param name of the child folder
     * @return the child folder
     */
    @Override
    public AbstractFolder getChild( String name )
    {
        // Child names are stored as URL-safe Base64 without padding. Only an existing entry that
        // has entries of its own counts as a folder; otherwise null is returned.
        PersistenceEntry root = PersistenceRoot.resolveEntry( location.getPath() );
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes( StandardCharsets.UTF_8 ) );
        PersistenceEntry folder = root.resolve( encoded );

        if( folder.exists() && folder.getChildren().size() > 0 )
        {
            // The location ends with "/", so the encoded name is appended as a new segment.
            return provider.getFolder( location.resolve( encoded ) );
        }
        return null;
    }

    /**
     * Gets the RepositoryFile for the item with the given name.
     *
     * @param item name for the item that should be searched
     * @return the RepositoryFile for the item
     */
    @Override
    public RepositoryFile getItem( String item )
    {
        return provider.getRepository( item );
    }

    /**
     * Get all subfolders of the current folder
     *
     * @return all subfodlers of the folder
     */
    @Override
    public List<RepositoryFolder> getSubFolders()
    {
        List<RepositoryFolder> childFolders = new ArrayList<>();
        if( !isDirectory() )
        {
            return childFolders;
        }

        // Only entries with entries of their own are folders. Each name is decoded here because
        // getChild encodes it again.
        for( PersistenceEntry child : PersistenceRoot.resolveEntry( location.toString() ).getChildren() )
        {
            if( child.getChildren().size() > 0 )
            {
                String name = child.getName();
                if( !name.startsWith( "." ) || name.startsWith( ".~" ) /* ignore hidden names, except for virtual entries */ )
                {
                    try
                    {
                        name = new String( Base64.getUrlDecoder().decode( name ), StandardCharsets.UTF_8 );
                    }
                    catch( IllegalArgumentException e )
                    {
                        // An entry whose name is not valid Base64 is skipped, and the remaining
                        // entries are still listed.
                        SetupLogger.LOGGER.debug( "Invalid Base64 Name :" + name );
                        continue;
                    }
                }

                AbstractFolder folder = getChild( name );
                if( folder != null )
                {
                    childFolders.add( folder );
                }
            }
        }

        return childFolders;
    }

    /**
     * Returns the given access level unchanged
     *
     * @param name not used in this context
     * @param accessLevel the access level
     * @return the given access level
     */
    @Override
    public int getAccessLevel( String name, int accessLevel )
    {
        // The access level is passed through unchanged, whatever the name.
        return accessLevel;
    }

    /**
     * Returns the permissions for this folder
     *
     * @return the permission reading object
     */
    @Override
    public RepositoryPermissions getPermissions()
    {
        if( permissions == null )
        {
            // Taken from the provider on first use. While the provider returns null, it is asked
            // again on every call.
            permissions = provider.getPermissions();
        }
        return permissions;
    }

    /**
     * Get all files in this folder
     *
     * @return the list of files of this folder
     */
    @Override
    public List<RepositoryFile> getChildItems()
    {
        if( isVirtual() )
        {
            // The TreeSet sorts by FILE_ORDER and drops items that the comparator considers equal.
            TreeSet<RepositoryFile> children = new TreeSet<>( RepositoryFile.FILE_ORDER );
            for( PersistenceEntry child : PersistenceRoot.resolveEntry( location.toString() ).getChildren() )
            {
                String name = child.getName();
                // Files are entries without entries of their own, except the two permission
                // entries. ".directoryName" and ".dataview" are listed even if they have entries.
                if( (child.getChildren().size() == 0 && !name.equals( ".inet.permissions" ) && !name.equals( "reportPermissions.xml" ) )
                    || name.equals( ".directoryName" )
                    || name.equals( ".dataview" ) )
                {
                    try
                    {
                        // Names starting with "." are stored verbatim. All other names are Base64
                        // and must be decoded.
                        if( !name.startsWith( "." ) )
                        {
                            name = new String( Base64.getUrlDecoder().decode( name ), StandardCharsets.UTF_8 );
                        }
                        // Entries starting with ".~" are not listed as files.
                        if( !name.startsWith( ".~" ) )
                        {
                            children.add( provider.getRepository( name ) );
                        }
                    }
                    catch( IllegalArgumentException e )
                    {
                        // An entry whose name is not valid Base64 is skipped, and the remaining
                        // entries are still listed.
                        SetupLogger.LOGGER.debug( "Invalid Base64 Name :" + name );
                    }
                }
            }
            return new ArrayList<>( children );
        }
        else
        {
            // For a missing folder entry, null is returned rather than an empty list.
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.notexist", name ) );
        }
        return null;
    }

    /**
     * does this folder exist in the file system
     *
     * @return true if the folder exists, false if it doesn't
     */
    @Override
    public boolean isVirtual()
    {
        // True exactly when the persistence entry for this location exists.
        return PersistenceRoot.resolveEntry( location.getPath() ).exists();
    }

    /**
     * Checks is this is a directory
     *
     * @return true if the item is a directory, false if it isn't
     */
    public boolean isDirectory()
    {
        // Always true, so getChildren never returns the empty list early.
        return true;
    }

    /**
     * get the uri of the folder
     *
     * @return the uri of the folder
     */
    @Override
    public URI toUri()
    {
        return location;
    }

    /**
     * Get the folder name
     *
     * @return the name of the folder
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Both "/" and "\" count as separators, and one trailing separator is ignored: "/a/b/" gives
     * "b", "a\b" gives "b", and "b" gives "b".
     */
    private String lastSegment( String path )
    {
        if( path.endsWith( "/" ) || path.endsWith( "\\" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }
        int i = path.lastIndexOf( "/" );
        int i2 = path.lastIndexOf( "\\" );
        if( i > i2 )
        {
            i2 = i;
        }
        if( i2 != -1 )
        {
            return path.substring( i2 + 1 );
        }
        return path;
    }
}
