/*
 * Opens a database repository from a connection URI and creates its root folder lazily. On the
 * first getRootFolder call the tables are created, the root folder is obtained from a
 * DatabaseProvider, and its TBLFOLDER row is inserted if it does not exist. After that the
 * connections are closed.
 */
package com.inet.drive.setup.repository.db;

import com.inet.drive.DrivePlugin;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbRepository extends com.inet.drive.setup.repository.abstracts.AbstractRepository
{

    private DatabaseConnection connection;

    /**
     * Stays null until initialize completes; while it is null, every getRootFolder call retries
     * initialization.
     */
    private com.inet.drive.setup.repository.abstracts.AbstractFolder root;

    /**
     * new Repository
     *
     * @param uri connection properties for the database
     */
    public DbRepository( URI uri )
    {
        super();
        if( uri == null )
        {
            //Uri is null
            throw new NullPointerException( DrivePlugin.MSG_SERVER.getMsg( "error.NPE.repo.null" ) );
        }
        this.connection = new DatabaseConnection( uri );
    }

    @Override
    protected synchronized void initialize()
    {
        // Runs under the instance lock and only while root is unset, so concurrent first calls set
        // up the database once.
        if( root == null )
        {
            try
            {
                connection.createTables();
            }
            catch( IllegalStateException e )
            {
                // A failed table creation is not reported: root stays null, so getRootFolder
                // returns null and the next call tries again.
                return;
            }
            DatabaseProvider provider = new DatabaseProvider( connection, null );

            // A null URI yields the root backend, which DbFolder names "repository" and gives id 1
            // under parent 0.
            root = provider.getFolder( null );
            if( !root.exists() )
            {
                PreparedStatement pr = null;
                try
                {
                    synchronized( connection )
                    {
                        // The inserted row (id 1, parent 0, name "repository" as UTF-8) matches
                        // what DbFolder looks up for the root, so later lookups find it.
                        pr = connection.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );
                        pr.setInt( 1, 1 );
                        pr.setInt( 2, 0 );
                        pr.setBytes( 3, "repository".getBytes( StandardCharsets.UTF_8 ) );
                        pr.executeUpdate();
                    }
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                    // Root is reset here, so a failed insert is retried by later calls.
                    root = null;
                    connection.closeConnections();
                    throw new IllegalArgumentException( e );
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
                    catch( Exception e )
                    {
                    }
                }
            }
            // Reached after a successful setup, whether or not a row was inserted.
            connection.closeConnections();
        }
    }

    @Override
    public URI getUri()
    {
        return connection.getUrl();
    }

    @Override
    public com.inet.drive.setup.repository.RepositoryFolder getRootFolder()
    {
        // Each call goes through initialize, which does nothing once root is set.
        initialize();
        return root;
    }
}
