/*
 * Manages one lazily opened JDBC connection built from a repository URI whose last three
 * semicolon-separated parts carry user name, encrypted password and driver class. getConnection
 * reuses the connection while it is open, valid and in auto-commit mode, and otherwise opens a new
 * one. Every getConnection call records the time of use and keeps a daemon observer thread
 * running, which closes all connections once the idle time passes. createTables creates the four
 * repository tables where a probe query shows they are missing, and createStatement and
 * prepareStatement hand out statements on the current connection.
 */
package com.inet.drive.setup.repository.db;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.Encryption;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.SuppressFBWarnings;

public class DatabaseConnection
{

    /**
     * Idle limit before the observer closes the connections: 600 seconds, i.e. 600000 ms of no
     * getConnection call.
     */
    private long idleTimeoutSeconds = 600;

    private final URI url;

    private Connection connection = null;

    private Thread observerThread;

    /**
     * Milliseconds timestamp of the last use, refreshed by updateObserver and read by the observer
     * under this object's lock.
     */
    private long lastUsedTime;

    /**
     * Plain JDBC URL without the credential and driver parts; it is set by openConnection and used
     * in log messages.
     */
    private String jdbcUrl;

    /**
     * Shared across instances so that each connection gets its own number for log messages and the
     * observer thread name.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger( 1 );

    private final int id;

    /**
     * Closed and cleared together with the main connection in closeConnections.
     */
    private Connection indexConnection;

    public DatabaseConnection( URI url )
    {
        this.url = url;
        id = ID_COUNTER.getAndIncrement();
    }

    /**
     * The uri of this connection string, which was defined for this connection.
     * 
     * @return the uri
     */
    public URI getUrl()
    {
        return url;
    }

    /**
     * Get the active connection to this database.
     * 
     * @return the connection
     */
    public synchronized Connection getConnection()
    {
        // try to use the connection
        if( connection != null )
        {
            try
            {
                // Any failed check, or an exception from the driver while checking, ends in the
                // catch below and leads to a new connection being opened.
                if( connection.isClosed() || !connection.isValid( 1 ) || !connection.getAutoCommit() )
                {
                    throw new Exception();
                }
                // Refreshes the last-used time so that the idle timer restarts on each use.
                updateObserver();
                return connection;
            }
            catch( Throwable e )
            {
                //
            }
            if( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( "Previous connection to " + jdbcUrl + " was closed. Creating new connection. #" + id );
            }
        }
        // create a new connection
        synchronized( this )
        {
            // May yield null when no driver could connect; callers of getConnection must check for
            // that.
            connection = openConnection();
            if( connection != null )
            {
                if( SetupLogger.LOGGER.isDebug() )
                {
                    SetupLogger.LOGGER.debug( "Connection to repository database " + jdbcUrl + " established. #" + id );
                }
            }
        }
        // With a null connection this stops the observer, and with a new one it starts the
        // observer if none is alive.
        updateObserver();
        return connection;
    }

    /**
     * Update observer-thread
     */
    private void updateObserver()
    {
        lastUsedTime = System.currentTimeMillis();

        // A null connection means the connection was closed or could not be opened, so there is
        // nothing left to observe.
        if( connection == null )
        {
            // connection closed - stop observer
            if( observerThread != null )
            {
                if( observerThread.isAlive() )
                {
                    observerThread.interrupt();
                }
                observerThread = null;
            }
        }
        else if( observerThread == null || !observerThread.isAlive() )
        {
            // start observing this new connection
            observerThread = new Thread( new ConnectionObserver(), "Repository Connection Observer #" + id );
            // Daemon, so a waiting observer does not keep the JVM alive.
            observerThread.setDaemon( true );
            observerThread.start();
        }
    }

    /**
     * Inner method to create a connection via JDBC.
     * 
     * @return the connection, which may be null
     */
    private Connection openConnection()
    {
        Connection connection = null;
        // Stays empty if the URI has fewer than three ';' separators, because only the third split
        // below assigns it.
        jdbcUrl = "";
        String userName = "";
        String password = "";
        String className = "";

        String fullUrl = new String( url.toString() );

        for( int i = 3; i > 0; i-- )
        {
            int index = fullUrl.lastIndexOf( ";" );
            if( index != -1 )
            {
                String tmp = fullUrl.substring( index + 1 );
                fullUrl = fullUrl.substring( 0, index );
                switch( i )
                {
                    case 3:
                        className = tmp;
                        break;
                    case 2:
                        password = Encryption.decrypt( tmp );
                        break;
                    case 1:
                        userName = tmp;
                        jdbcUrl = fullUrl;
                }
            }
        }

        Properties info = new Properties();
        // Empty values are left out so that the driver falls back to its own defaults.
        if( userName.length() > 0 )
        {
            info.put( "user", userName );
        }
        if( password.length() > 0 )
        {
            info.put( "password", password );
        }
        Driver driver = null;
        try
        {
            // A driver already registered for the URL is preferred; if none is found, the named
            // class is loaded below.
            driver = DriverManager.getDriver( jdbcUrl );
        }
        catch( SQLException e1 )
        {
            //
        }

        // try to fill the class
        try
        {
            if( driver == null && className.length() > 0 )
            {
                try
                {
                    // Load failures are only logged, and the code then falls through to
                    // DriverManager.
                    driver = (Driver)LoaderUtils.classForName( className, this ).newInstance();
                }
                catch( Throwable e )
                {
                    if( SetupLogger.LOGGER.isWarning() )
                    {
                        SetupLogger.LOGGER.warn( (e.getClass().getName() + ": " + e.getMessage()) );
                    }
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( e );
                    }
                }
            }
            if( driver != null )
            {
                connection = driver.connect( jdbcUrl, info );
            }
            else
            {
                // Limits the wait to 3 seconds when connecting through DriverManager.
                DriverManager.setLoginTimeout( 3 );
                connection = DriverManager.getConnection( jdbcUrl, info );
            }
        }
        catch( SQLException e )
        {
            if( SetupLogger.LOGGER.isWarning() )
            {
                SetupLogger.LOGGER.warn( (e.getClass().getName() + ": " + e.getMessage()) );
            }
            if( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( e );
            }
        }
        return connection;
    }

    /**
     * Close all current active connections
     */
    public void closeConnections()
    {
        synchronized( this )
        {
            if( connection != null )
            {
                try
                {
                    connection.close();
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( "Connection to repository database " + jdbcUrl + " closed. #" + id );
                    }
                }
                catch( SQLException e )
                {
                    //
                }
            }
            // Cleared even when close failed, so the next getConnection opens a new connection.
            connection = null;
            if( indexConnection != null )
            {
                try
                {
                    indexConnection.close();
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( "Connection to repository database index " + jdbcUrl + " closed. #" + id );
                    }
                }
                catch( SQLException e )
                {
                    //
                }
            }
            indexConnection = null;
        }
        // With the connection now null this interrupts and drops the observer thread; when called
        // from the observer itself the observer exits right after.
        updateObserver();
    }

    /**
     * Polls once per second and closes the connections when more than idleTimeoutSeconds have
     * passed since lastUsedTime, then ends; an interrupt also ends it.
     */
    private class ConnectionObserver implements Runnable
    {
        @Override
        public void run()
        {
            while( true )
            {
                // Locks the outer instance so that the idle check and the close cannot overlap
                // with a concurrent getConnection.
                synchronized( DatabaseConnection.this )
                {
                    boolean timedOut = System.currentTimeMillis() - idleTimeoutSeconds * 1000 > lastUsedTime;
                    if( timedOut )
                    {
                        // The lock is reentrant, so closeConnections can take it again here.
                        closeConnections();
                        return;
                    }
                }
                try
                {
                    Thread.sleep( 1000 );
                }
                catch( InterruptedException e )
                {
                    return;
                }
            }
        }
    }

    /**
     * Creates the default table structure in the database
     */
    @SuppressFBWarnings(value = {"SQL_INJECTION_JDBC", "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE"}, justification = "the sql statements are internal generated constant strings")
    public void createTables()
    {
        Connection connection = getConnection();
        if( connection == null )
        {
            // Thrown only when no connection can be opened, whereas errors while creating tables
            // are merely logged.
            throw new IllegalStateException( "Not connected to database " + jdbcUrl + "!!!" );
        }

        try
        {
            SqlTypeMapper typemap = new SqlTypeMapper( connection );
            Statement statement = createStatement();

            try
            {
                // A query with an always-false condition returns no rows, and a failure is taken
                // to mean the table does not exist yet.
                statement.execute( "SELECT * FROM TBLFOLDER WHERE 1 = 0" );
            }
            catch( SQLException ex )
            {
                try
                {
                    // SqlTypeMapper replaces the $...$ placeholders with column types for the
                    // connected database.
                    String sql = typemap.resolveTypeNames( "CREATE TABLE TBLFOLDER ( FOLDERID $INT$ NOT NULL PRIMARY KEY, PARENTID $INT$ NOT NULL, NAME $VARBINARY510$ NOT NULL)" );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( sql );
                    }
                    statement.execute( sql );
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }

            try
            {
                statement.execute( "SELECT * FROM TBLRESOURCE WHERE 1 = 0" );
            }
            catch( SQLException ex )
            {
                try
                {
                    String sql = typemap.resolveTypeNames( "CREATE TABLE TBLRESOURCE ( RESOURCEID $INT$ NOT NULL PRIMARY KEY, FOLDERID $INT$ NOT NULL, NAME $VARBINARY510$ NOT NULL, DATA $LONGVARBINARY$, FILESIZE $INT$ NOT NULL, CREATED $TIMESTAMP$ NOT NULL, LASTMODIFIED $TIMESTAMP$ NOT NULL)" );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( sql );
                    }
                    statement.execute( sql );
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }

            try
            {
                statement.execute( "SELECT * FROM TBLTAG WHERE 1 = 0" );
            }
            catch( SQLException ex )
            {
                try
                {
                    String sql = typemap.resolveTypeNames( "CREATE TABLE TBLTAG ( RESOURCEID $INT$ NOT NULL, TAG $VARBINARY510$ NOT NULL)" );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( sql );
                    }
                    statement.execute( sql );
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }

            try
            {
                statement.execute( "SELECT * FROM TBLPERMISSION WHERE 1 = 0" );
            }
            catch( SQLException ex )
            {
                try
                {
                    String sql = typemap.resolveTypeNames( "CREATE TABLE TBLPERMISSION ( FOLDERID $INT$ NOT NULL, PERMISSIONDATA $LONGVARBINARY$ NOT NULL)" );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( sql );
                    }
                    statement.execute( sql );
                }
                catch( SQLException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
            }

            // Not reached if a statement call throws outside the inner catches, in which case the
            // outer catch logs the error.
            statement.close();
        }
        catch( SQLException e )
        {
            SetupLogger.LOGGER.error( e );
        }
    }

    /**
     * Create a new statement
     * 
     * @return the statement
     * @throws SQLException thrown, when the createStatement from the connection throws an exception
     */
    public Statement createStatement() throws SQLException
    {
        Connection con = getConnection();
        if( con != null )
        {
            Statement stmt = con.createStatement();
            try
            {
                // JDBC query timeouts are given in seconds; if the driver refuses the value, the
                // statement is returned without a timeout.
                stmt.setQueryTimeout( 5000 );
            }
            catch( SQLException e )
            {
                //
            }
            return stmt;
        }
        // Reached when getConnection returned null because no connection could be opened.
        throw new SQLException( "Connection not established." );
    }

    /**
     * Prepare a new {@link PreparedStatement}
     * 
     * @param sql that should be prepared
     * @return the prepared statement
     * @throws SQLException if the creation did fail.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only create a PrepareStatement but did not execute it")
    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        Connection con = getConnection();
        if( con != null )
        {
            PreparedStatement stmt = con.prepareStatement( sql );
            try
            {
                stmt.setQueryTimeout( 5000 );
            }
            catch( SQLException e )
            {
                //
            }
            return stmt;
        }
        throw new SQLException( "Connection not established." );
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof DatabaseConnection )
        {
            DatabaseConnection other = (DatabaseConnection)obj;
            // Two instances are equal when their URIs render to the same string, whatever their id
            // or connection state.
            return getUrl().toString().equals( other.getUrl().toString() );
        }

        return super.equals( obj );
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return getUrl().hashCode();
    }

}
