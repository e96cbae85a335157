/*
 * Serves one local directory as a folder backend: it lists the directory's subdirectories and
 * regular files and turns each one into a repository object through the RepositoryProvider it was
 * given. Subfolders come back as factory.getFolder results for their URIs, and files come back as
 * factory.getRepository results by name, so the factory decides which directory those files
 * resolve against. A directory named .index is kept out of subfolder listings and refused by
 * getChild. Every check reads the disk anew, and only the permissions object is cached after its
 * first non-null load.
 */
package com.inet.drive.setup.repository.local;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.abstracts.FolderBackend;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.permissions.AccessDeniedException;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Default local implementation of {@link FolderBackend}. On creation requires a directory as absolute file URI
 */
public class LocalFolder implements FolderBackend
{

    /**
     * Last path segment of the location, set once in the constructor; it stays null when the
     * location is null.
     */
    private String name;

    private URI location;

    /**
     * Supplies the folder and item wrappers; its root folder decides which directory getItem
     * resolves file names against.
     */
    private RepositoryProvider factory;

    /**
     * Cached result of factory.getPermissions, filled on the first call that returns non-null.
     */
    private RepositoryPermissions permissions;

    /**
     * Filter for folders, except the ".index" folder
     */
    public static final FileFilter FOLDER_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File pFile )
        {
            // INDEX_FILTER is read when accept runs, not when this field is initialised, so its
            // later declaration does not leave it null here.
            return pFile.isDirectory() && !INDEX_FILTER.accept( pFile );
        }
    };

    /**
     * Filter for the ".index" folder
     */
    public static final FileFilter INDEX_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File pFile )
        {
            // Matches only a directory whose name is exactly .index; a regular file of that name
            // passes neither filter.
            return pFile.isDirectory() && pFile.getName().equals( ".index" );
        }
    };

    /**
     * Default Constructor
     *
     * @param factory the factory to get children
     * @param location the location of the directory
     */
    public LocalFolder( RepositoryProvider factory, URI location )
    {
        this.factory = factory;
        this.location = location;
        if( location != null )
        {
            // Only the name is derived here; the location itself is kept as given.
            name = extractName( location.getPath() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file only created for checks" )
    @Override
    public AbstractFolder getChild( String directoryName )
    {
        // Resolves the given name directly below this folder's directory, using the name as
        // passed.
        File file = new File( new File( location ), directoryName );

        if( INDEX_FILTER.accept( file ) )
        {
            // Asking for the .index directory is an error, while any other missing or
            // non-directory name just yields null.
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.subfolder.invalide", directoryName ) );
        }

        if( file.isDirectory() )
        {
            return factory.getFolder( file.toURI() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RepositoryFolder> getSubFolders()
    {
        List<RepositoryFolder> returnList = new ArrayList<>();

        // An unreadable or missing directory gives an empty list without logging; the null check
        // below covers a directory that disappears between the two calls.
        if( !isReadable() )
        {
            return returnList;
        }

        File directory = getDirectory();
        if( directory == null )
        {
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.notexist", name ) );
            return returnList;
        }
        File[] children = directory.listFiles( FOLDER_FILTER );
        // listFiles returns null on an I/O error; that case is logged and also yields an empty
        // list.
        if( children == null )
        {
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.notdir", name ) );
            return returnList;
        }
        for( int i = 0; i < children.length; i++ )
        {
            URI childLocation = children[i].toURI();
            // Each subdirectory becomes a folder through the factory, in whatever order listFiles
            // returns, which is not sorted here.
            RepositoryFolder lFolder = factory.getFolder( childLocation );
            returnList.add( lFolder );
        }
        return returnList;
    }

    /**
     * Helper method to extract the name from the location
     * 
     * @param pLocation is the location of that folder
     * @return the name of that folder
     */
    private String extractName( String pLocation )
    {
        // Drops one trailing separator, then keeps the text after the last slash or backslash,
        // whichever comes later. For example, /data/repo/sub/ gives sub and C:\repo\x gives x,
        // while a path with no separator is returned whole.
        if( pLocation.endsWith( "/" ) || pLocation.endsWith( "\\" ) )
        {
            pLocation = pLocation.substring( 0, pLocation.length() - 1 );
        }
        int lastSlashIndex = pLocation.lastIndexOf( "/" );
        int lastBackslashIndex = pLocation.lastIndexOf( "\\" );
        int pos = lastSlashIndex > lastBackslashIndex ? lastSlashIndex : lastBackslashIndex;
        if( pos != -1 )
        {
            return pLocation.substring( pos + 1 );
        }
        return pLocation;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file location in internal" )
    private File getDirectory()
    {
        File file = new File( location );
        if( !file.isDirectory() )
        {
            return null;
        }
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file  creation just for checkings" )
    @Override
    public int getAccessLevel( String pFileName, int accessLevel )
    {
        try
        {
            // This method only ever narrows the level it is given. For an existing regular file,
            // bit 4 is cleared when the file cannot be read and bit 2 when it cannot be written.
            // Missing files and directories keep the level unchanged; for example, a level of 7
            // for a read-only file gives 5.
            File file = new File( new File( location ), pFileName );
            if( file.isFile() )
            {
                //check reading
                if( !file.canRead() && (accessLevel & 4) == 4 )
                {
                    accessLevel = accessLevel - 4;
                }

                //check writing
                if( !file.canWrite() && (accessLevel & 2) == 2 )
                {
                    accessLevel = accessLevel - 2;
                }
            }
        }
        catch( Throwable e )
        {
            // Any error is logged, and the level as narrowed so far is returned.
            SetupLogger.LOGGER.error( e );
        }
        return accessLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFile getItem( String name )
    {
        // The parameter shadows the name field. Lookup goes through the factory, so the file
        // resolves against the factory's root folder rather than against this location directly.
        return factory.getRepository( name );
    }

    @Override
    public RepositoryPermissions getPermissions()
    {
        // A null result from the factory is not cached, so the next call asks the factory again.
        if( permissions == null )
        {
            permissions = factory.getPermissions();
        }
        return permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RepositoryFile> getChildItems()
    {

        //not a folder
        if( !isVirtual() )
        {
            // Returns null, not an empty list, when the location is not a directory; the
            // listing-failure case below does the same.
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.notexist", name ) );
            return null;
        }

        //get folder children
        File lDirectory = getDirectory();
        File[] children = lDirectory.listFiles( AbstractRepositoryItem.REGULAR_FILE_FILTER );

        //could not resolve list of children
        if( children == null )
        {
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.ioerror", name ) );
            return null;
        }
        // A null comparator sorts by File's natural order, which compares abstract path names, so
        // the item order is deterministic.
        Arrays.sort( children, null );

        List<RepositoryFile> lChildren = new ArrayList<>();
        for( int i = 0; i < children.length; i++ )
        {
            String lName = children[i].getName();

            //skip files starting with ".~" or ".version"
            if( lName != null && (lName.startsWith( ".~" ) || lName.startsWith( ".version" )) )
            {
                continue;
            }

            try
            {
                // Items the factory refuses with AccessDeniedException are left out, so the list
                // holds only the files the factory allows.
                lChildren.add( factory.getRepository( lName ) );
            }
            catch( AccessDeniedException e )
            {
                //do not add
            }
        }
        return lChildren;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file creation just for checkings" )
    @Override
    public boolean isVirtual()
    {
        // Any existing directory counts here; whether it can be read is checked separately by
        // isReadable.
        return new File( location ).isDirectory();
    }

    /**
     * Checks if the directory of this folder exists and is readable
     *
     * @return true, if the directory can be read
     */
    public boolean isReadable()
    {
        File lDir = getDirectory();
        if( lDir != null && lDir.canRead() )
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI toUri()
    {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Null when the folder was created with a null location.
        return name;
    }

}
