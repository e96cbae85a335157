/*
 * Represents one resource row in TBLRESOURCE, identified by folder id and UTF-8 name bytes. The
 * constructor resolves the row id and then caches the content bytes and timestamps. openStream
 * serves the cached bytes, and getChildNames reads the resource's TBLTAG rows by that id. Database
 * errors are logged rather than thrown, so a missing or unreadable row shows up as id -1 or null
 * data. The static UTF-8 helpers are also used by the folder and permission classes for their NAME
 * and permission columns.
 */
package com.inet.drive.setup.repository.db;

import com.inet.drive.setup.repository.abstracts.RepositorySource;
import com.inet.permissions.AccessDeniedException;
import com.inet.setupwizard.api.SetupLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class DbResource implements RepositorySource
{

    /**
     * -1 means no matching row was found. It is updated only by refreshResourceId.
     */
    private int resourceId = -1;

    private final DatabaseConnection connection;

    private long created;

    private long lastModified;

    /**
     * Cached DATA column; null until loaded, or when the row has no data.
     */
    private byte[] data;

    private final int folderId;

    private final URI uri;

    private String name;

    /**
     * Create new resource from the database
     *
     * @param connection the connection to the database
     * @param folderId id of the super folder in which the resource lays
     * @param uri uri of the resource
     * @param name name of the resource
     */
    public DbResource( DatabaseConnection connection, int folderId, URI uri, String name )
    {
        this.connection = connection;
        this.folderId = folderId;
        this.uri = uri;
        this.name = name;
        try
        {
            // The id must be resolved first, because loadData queries only when resourceId is not
            // -1.
            this.refreshResourceId();

            loadData();
        }
        catch( AccessDeniedException e )
        {
            SetupLogger.LOGGER.error( e );
        }
    }

    @Override
    public boolean exists()
    {
        // Queries again on every call, so rows added or removed after construction are seen. The
        // cached data is not reloaded here.
        refreshResourceId();
        return resourceId == -1 ? false : true;
    }

    @Override
    public InputStream openStream()
    {
        // Loading is tried only while the cache is empty, so a loaded value is never refreshed
        // through this method.
        if( data == null )
        {
            loadData();
        }
        // Every call returns a fresh stream over the same cached array, or null when there is no
        // data.
        return data != null ? new ByteArrayInputStream( data ) : null;
    }

    @Override
    public List<String> getChildNames()
    {
        List<String> childNames = new ArrayList<String>();
        PreparedStatement pr = null;
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT TAG FROM TBLTAG WHERE RESOURCEID = ?" );
                // Uses the id from the last refresh, i.e. from construction or the last exists
                // call.
                pr.setInt( 1, resourceId );
                ResultSet rst = pr.executeQuery();
                while( rst.next() )
                {
                    childNames.add( fromUtf8Bytes( rst.getBytes( "TAG" ) ) );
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
            try
            {
                if( pr != null )
                {
                    pr.close();
                }
            }
            catch( SQLException e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        return childNames;
    }

    /**
     * Copies LASTMODIFIED, CREATED and DATA from the resource's row. Nothing is changed when the
     * id is -1 or no row matches.
     */
    private void loadData()
    {
        PreparedStatement pr = null;
        try
        {
            synchronized( connection )
            {
                if( resourceId != -1 )
                {
                    pr = connection.prepareStatement( "SELECT * FROM TBLRESOURCE WHERE RESOURCEID = ?" );
                    pr.setInt( 1, resourceId );
                    ResultSet rst = pr.executeQuery();
                    if( rst.next() )
                    {
                        this.lastModified = rst.getTimestamp( "LASTMODIFIED" ).getTime();
                        this.created = rst.getTimestamp( "CREATED" ).getTime();
                        this.data = rst.getBytes( "DATA" );
                    }
                    rst.close();
                }
            }
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
        }
        finally
        {
            try
            {
                if( pr != null )
                {
                    pr.close();
                }
            }
            catch( SQLException e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
    }

    /**
     * Returns the RESOURCEID of the first row with the given folder and UTF-8 name, or -1. An SQL
     * error is logged and also gives -1, unlike DbFolder.findFolderId, which throws.
     */
    private int findResourceId( String name, int folderId )
    {
        int id = -1;
        PreparedStatement pr = null;
        try
        {
            synchronized( connection )
            {
                pr = connection.prepareStatement( "SELECT RESOURCEID FROM TBLRESOURCE WHERE FOLDERID = ? AND NAME = ?" );
                pr.setInt( 1, folderId );
                pr.setBytes( 2, toUtf8Bytes( name ) );
                ResultSet rst = pr.executeQuery();
                if( rst.next() )
                {
                    id = rst.getInt( "RESOURCEID" );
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
            try
            {
                if( pr != null )
                {
                    pr.close();
                }
            }
            catch( SQLException e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        return id;
    }

    private void refreshResourceId()
    {
        resourceId = findResourceId( getName(), folderId );
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * NAME columns in this package are written and compared as UTF-8 bytes. This method and
     * fromUtf8Bytes keep both directions consistent, and null maps to null.
     */
    public static byte[] toUtf8Bytes( @Nullable String v )
    {
        if( v == null )
        {
            return null;
        }
        return v.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Decodes UTF-8 encoded bytes into a String.
     *
     * @param b Bytes to decode
     * @return decoded String
     */
    public static String fromUtf8Bytes( byte[] b )
    {
        if( b == null )
        {
            return null;
        }
        return new String( b, StandardCharsets.UTF_8 );
    }
}
