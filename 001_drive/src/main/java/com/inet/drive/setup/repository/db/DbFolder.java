/*
 * Maps one folder row of the TBLFOLDER table, found by parent id and UTF-8 name bytes, onto the
 * folder backend interface, and lists its subfolders (TBLFOLDER) and resources (TBLRESOURCE). The
 * constructor derives the name from the URI and resolves the numeric id once. That id then keys
 * every child lookup. Child folders and items are not built here; they are requested from the
 * RepositoryProvider, by an encoded URI or by a name. Every query holds the monitor of the shared
 * DatabaseConnection while its statement runs, so threads sharing one connection never interleave
 * statements.
 */
package com.inet.drive.setup.repository.db;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.FolderBackend;
import com.inet.drive.setup.repository.abstracts.RepositoryProvider;
import com.inet.setupwizard.api.SetupLogger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Folder from the database.
 *
 */
public class DbFolder implements FolderBackend
{

    /**
     * Shared with the provider and other backends; it is also the lock object for every query in
     * this class.
     */
    private DatabaseConnection connection;

    /**
     * Filled on the first getPermissions call and returned unchanged afterwards.
     */
    private com.inet.drive.setup.repository.permission.RepositoryPermissions permissions;

    /**
     * Fixed in the constructor. It is bound as PARENTID when listing subfolders and as FOLDERID
     * when listing resources.
     */
    private final int folderId;

    /**
     * The last path segment of the URI, or "repository" for the root. It is compared against the
     * NAME column as UTF-8 bytes.
     */
    private String name;

    private URI uri;

    /**
     * Together with name, this locates this folder's own row. Children are found by folderId
     * instead.
     */
    private final int parentId;

    private final RepositoryProvider repository;

    /**
     * Create new Folder
     *
     * @param connection connection to the database
     * @param provider repository provider
     * @param uri of the folder
     * @param parentId id of the super folder
     */
    public DbFolder( DatabaseConnection connection, RepositoryProvider provider, URI uri, int parentId )
    {
        this.connection = connection;
        this.repository = provider;
        this.parentId = parentId;

        // A null URI denotes the repository root.
        if( uri != null )
        {
            name = nameFromUri( uri );
        }
        else
        {
            // These defaults match the root row DbRepository inserts: name "repository", parent 0,
            // id 1.
            name = "repository";
            try
            {
                uri = new URI( encodePath( "" ) );
            }
            catch( URISyntaxException e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        this.uri = uri;
        // An existing row supplies the id. Otherwise an id is chosen without inserting anything.
        int folderId = findFolderId();
        if( folderId == -1 )
        {
            // Root with no row yet: parent 0 gives id 1, the same id DbRepository uses when it
            // creates the root row.
            if( parentId == 0 )
            {
                folderId = 1;
            }
            else
            {
                // Any other folder with no row gets one past the current maximum, e.g. 8 when the
                // highest FOLDERID is 7.
                folderId = nextFolderId();
            }
        }
        this.folderId = folderId;
    }

    /**
     * Returns the FOLDERID of the first row matching parentId and name, or -1 when none matches.
     * SQL errors are rethrown as IllegalStateException, so the constructor fails instead of
     * falling back to a computed id.
     */
    protected int findFolderId()
    {
        PreparedStatement pr = null;
        int id = -1;
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                pr.setInt( 1, parentId );
                // Names are bound as UTF-8 bytes, the same encoding used by the other NAME lookups
                // in this package.
                pr.setBytes( 2, DbResource.toUtf8Bytes( name ) );
                ResultSet rst = pr.executeQuery();
                if( rst.next() )
                {
                    id = rst.getInt( "FOLDERID" );
                }
                rst.close();
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
            throw new IllegalStateException( e );
        }
        finally
        {
            if( pr != null )
            {
                try
                {
                    pr.close();
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }
        }
        return id;
    }

    /**
     * Computes MAX(FOLDERID) + 1. On an empty table MAX is SQL NULL, which getInt reads as 0, so
     * the result is 1.
     */
    private int nextFolderId()
    {
        Statement st = null;
        int id = -2;
        try
        {
            synchronized( connection )
            {
                st = connection.createStatement();
                ResultSet rst = st.executeQuery( "SELECT MAX(FOLDERID) as MAXID FROM TBLFOLDER" );
                // Only the last row read is kept.
                while( rst.next() )
                {
                    id = rst.getInt( "MAXID" );
                }
                rst.close();
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
            throw new IllegalStateException( e );
        }
        finally
        {
            if( st != null )
            {
                try
                {
                    st.close();
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }
        }
        //Next possible free id
        if( ++id == -1 )
        {
            throw new IllegalStateException( "Could not determine the next folder id" );
        }
        return id;
    }

    @Override
    public RepositoryFile getItem( String item )
    {
        // Resolution is delegated to the provider by the item name alone; this folder's id is not
        // passed.
        return repository.getRepository( item );
    }

    /**
     * Checks whether this folder has an entry in the database.
     */
    @Override
    public boolean isVirtual()
    {
        // Runs the same parent-and-name query as findFolderId and returns true exactly when a
        // matching row exists. getChildItems treats false as "folder missing".
        PreparedStatement pr = null;
        boolean exists = false;
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                pr.setInt( 1, parentId );
                pr.setBytes( 2, DbResource.toUtf8Bytes( name ) );
                ResultSet rst = pr.executeQuery();
                exists = rst.next();
                rst.close();
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
            throw new IllegalStateException( e );
        }
        finally
        {
            if( pr != null )
            {
                try
                {
                    pr.close();
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }
        }
        return exists;
    }

    @Override
    public AbstractFolder getChild( String name )
    {
        PreparedStatement pr = null;
        AbstractFolder folder = null;
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                // Children are found by this folder's own id as their PARENTID.
                pr.setInt( 1, folderId );
                pr.setBytes( 2, DbResource.toUtf8Bytes( name ) );
                ResultSet rst = pr.executeQuery();
                while( rst.next() )
                {
                    int id = rst.getInt( "FOLDERID" );
                    if( id != -1 )
                    {
                        try
                        {
                            // getPath returns the decoded path, so the joined string is encoded
                            // exactly once by encodePath, e.g. "/x/" + "a b" + "/" becomes
                            // "/x/a%20b/".
                            String uri = withTrailingSlash( this.toUri().getPath() ) + name + "/";
                            URI u = new URI( encodePath( uri ) );
                            folder = repository.getFolder( u );
                        }
                        catch( URISyntaxException e )
                        {
                            SetupLogger.LOGGER.error( e );
                        }
                    }
                }
                rst.close();
            }
        }
        catch( SQLException e )
        {
            // Unlike findFolderId, an SQL failure here is only logged, and the method returns null
            // as if no child existed.
            SetupLogger.LOGGER.error( e );
        }
        finally
        {
            if( pr != null )
            {
                try
                {
                    pr.close();
                }
                catch( SQLException e )
                {
                }
            }
        }
        return folder;
    }

    @Override
    public com.inet.drive.setup.repository.permission.RepositoryPermissions getPermissions()
    {
        // Lazily fetched from the provider and cached, so later changes in the provider are not
        // seen by this instance.
        if( permissions == null )
        {
            permissions = repository.getPermissions();
        }
        return permissions;
    }

    @Override
    public List<RepositoryFolder> getSubFolders()
    {
        ArrayList<RepositoryFolder> childrens = new ArrayList<RepositoryFolder>();
        PreparedStatement pr = null;

        try
        {
            synchronized( connection )
            {
                // Rows come sorted by the stored NAME bytes. One folder is requested from the
                // provider per row.
                pr = connection.prepareStatement( "SELECT FOLDERID, NAME FROM TBLFOLDER WHERE PARENTID = ? ORDER BY NAME" );
                pr.setInt( 1, folderId );
                ResultSet rst = pr.executeQuery();
                while( rst.next() )
                {
                    String name;
                    try
                    {
                        // NAME is stored as UTF-8 bytes and decoded the same way.
                        name = new String( rst.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        name = new String( rst.getBytes( "NAME" ) );
                    }
                    try
                    {
                        String uri = withTrailingSlash( this.toUri().getPath() ) + name + "/";
                        URI u = new URI( encodePath( uri ) );
                        childrens.add( repository.getFolder( u ) );
                    }
                    catch( URISyntaxException e )
                    {
                        // A name whose URI cannot be built is skipped, and the remaining children
                        // are still listed.
                        SetupLogger.LOGGER.error( e );
                    }
                }
                rst.close();
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
        }
        finally
        {
            if( pr != null )
            {
                try
                {
                    pr.close();
                }
                catch( SQLException e )
                {
                }
            }
        }
        return childrens;
    }

    /**
     * Id for the Folder
     *
     * @return id for the folder
     */
    public int getFolderId()
    {
        return folderId;
    }

    @Override
    public List<RepositoryFile> getChildItems()
    {
        // Returns null when this folder has no row, but an empty list when the row exists and has
        // no resources.
        if( !isVirtual() )
        {
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        PreparedStatement pr = null;

        // The set sorts by RepositoryFile.FILE_ORDER and keeps only one of any items that compare
        // as equal.
        TreeSet<RepositoryFile> childrens = new TreeSet<>( RepositoryFile.FILE_ORDER );
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?" );
                pr.setInt( 1, folderId );
                ResultSet rst = pr.executeQuery();
                while( rst.next() )
                {
                    String name;
                    try
                    {
                        name = new String( rst.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        name = new String( rst.getBytes( "NAME" ) );
                    }
                    // Names beginning with ".~" or ".version" are excluded from the listing.
                    if( !(name.startsWith( ".~" ) || name.startsWith( ".version" )) )
                    {
                        childrens.add( repository.getRepository( name ) );
                    }
                }
                rst.close();
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
        }
        finally
        {
            if( pr != null )
            {
                try
                {
                    pr.close();
                }
                catch( SQLException e )
                {
                }
            }
        }
        // The returned list is a new copy, in FILE_ORDER order.
        return new ArrayList<RepositoryFile>( childrens );
    }

    @Override
    public int getAccessLevel( String user, int accessLevel )
    {
        // The access level passed in is returned unchanged; user is not consulted.
        return accessLevel;
    }

    @Override
    public URI toUri()
    {
        return uri;
    }

    public DatabaseConnection getConnection()
    {
        return connection;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Encode the path
     *
     * @param path the path only
     * @return the encoded path
     */
    public static String encodePath( String path )
    {
        if( path != null )
        {
            try
            {
                // The multi-argument URI constructor quotes characters that are illegal in a path,
                // and getRawPath returns that quoted form, e.g. "a b/" becomes "a%20b/". If
                // quoting fails, the input is returned as is. A null input returns null.
                return new URI( "http", "localhost", path, null ).getRawPath();
            }
            catch( URISyntaxException e )
            {
                return path;
            }
        }
        return path;
    }

    private String nameFromUri( URI uri )
    {
        return lastPathSegment( uri.getPath() );
    }

    /**
     * Strips one trailing "/" or "\" and returns the text after the last remaining separator of
     * either kind, e.g. "/x/b/" gives "b" and "name" gives "name".
     */
    private String lastPathSegment( String path )
    {
        if( path.endsWith( "/" ) || path.endsWith( "\\" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }
        int s1 = path.lastIndexOf( "/" );
        int s2 = path.lastIndexOf( "\\" );
        int index = s1 > s2 ? s1 : s2;
        if( index != -1 )
        {
            return path.substring( index + 1 );
        }
        return path;
    }

    private String withTrailingSlash( String path )
    {
        // A null path stays null. Otherwise a "/" is appended unless the path already ends in "/"
        // or "\", e.g. "/x" gives "/x/".
        if( path == null )
        {
            return null;
        }
        if( !path.endsWith( "/" ) && !path.endsWith( "\\" ) )
        {
            return path + "/";
        }
        return path;
    }

}
