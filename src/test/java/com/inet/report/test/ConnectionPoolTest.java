/*
 * Tests the internal JDBC connection pool against in-memory H2 databases. The cases are reuse of a
 * given-back physical connection, closing of idle connections by a background reaper, a timeout
 * when the connection limit is reached, the error for an unknown driver class, and a request with
 * null properties. Each test keeps its pool in the field so resetSettings can shut it down
 * afterwards. resetSettings also clears the three pool settings, so no limit or timeout reaches
 * the next test. The helper physical unwraps a handle to the H2 connection beneath it, so identity
 * checks compare real connections rather than handles.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.pool.InternalConnectionPool;

/**
 * The JDBC connection pool with an embedded H2 database.
 */
public class ConnectionPoolTest
{
    /**
     * JUnit makes a new instance for each test, so this starts null and resetSettings only shuts
     * down a pool that the running test created.
     */
    private InternalConnectionPool pool;

    @AfterEach
    public void resetSettings()
    {
        // Puts null for each of the three keys, so that values a test has set are not seen by the
        // next test.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAX_CONNECTIONS.getKey(), null );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LOGIN_TIMEOUT.getKey(), null );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CONNECTION_POOL_TIMEOUT.getKey(), null );
        if( pool != null )
        {
            pool.shutdown();
        }
    }

    /**
     * Reuse is shown by the identity of the physical connection, not of the handle the pool gives
     * out, so the tests compare the results of this unwrap.
     */
    private static JdbcConnection physical( Connection c ) throws SQLException
    {
        return c.unwrap( JdbcConnection.class );
    }

    @Test
    public void closedConnectionIsReused() throws Exception
    {
        pool = new InternalConnectionPool();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
        // so it is the same database for every connection of this test.
        String url = "jdbc:h2:mem:pool_reuse;DB_CLOSE_DELAY=-1";
        Connection c1 = pool.getConnection( "org.h2.Driver", url, new Properties() );
        try( ResultSet rs = c1.createStatement().executeQuery( "SELECT 41 + 1" ) )
        {
            rs.next();
            assertEquals( 42, rs.getInt( 1 ) );
        }
        JdbcConnection first = physical( c1 );
        // c1 is still held, so this second request must get a different physical connection.
        Connection busy = pool.getConnection( "org.h2.Driver", url, new Properties() );
        assertNotSame( first, physical( busy ) );
        c1.close();
        // the handle is given back: it can not be used any more, but the physical connection stays open in the pool
        assertTrue( c1.isClosed() );
        assertThrows( SQLException.class, () -> c1.createStatement() );
        // The driver name is empty but the URL matches, and the assertion expects the idle
        // physical connection that c1 gave back.
        Connection c2 = pool.getConnection( "", url, new Properties() );
        assertSame( first, physical( c2 ) );
        c2.close();
        busy.close();
    }

    @Test
    public void idleConnectionsAreReaped() throws Exception
    {
        pool = new InternalConnectionPool();
        // 0 stops the reaper; a new timeout starts a new one that checks every timeout / 10
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CONNECTION_POOL_TIMEOUT.getKey(), "0" );
        // With 300 ms the reaper checks about every 30 ms, so the wait loop below normally ends
        // well before its 5 second limit.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CONNECTION_POOL_TIMEOUT.getKey(), "0.005" ); // 300 ms
        Connection c = pool.getConnection( "org.h2.Driver", "jdbc:h2:mem:pool_reap", new Properties() );
        JdbcConnection physical = physical( c );
        c.close();
        // Polls every 50 ms for at most 5 seconds, because the reaper closes the connection on its
        // own thread at a time the test cannot know.
        long end = System.currentTimeMillis() + 5000;
        while( !physical.isClosed() && System.currentTimeMillis() < end )
        {
            Thread.sleep( 50 );
        }
        assertTrue( physical.isClosed() );
        // The reaped connection must also be gone from the pool's data, not only closed.
        assertTrue( pool.getPoolDS().isEmpty() );
    }

    @Test
    public void fullPoolTimesOutAndBadDriverFails() throws Exception
    {
        // set before the pool is created, as at a start
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAX_CONNECTIONS.getKey(), "1" );
        // With at most one connection, the second request made while c is open must fail with
        // PM_LoginTimeout once the login timeout runs out.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.LOGIN_TIMEOUT.getKey(), "1" );
        pool = new InternalConnectionPool();
        String url = "jdbc:h2:mem:pool_max;DB_CLOSE_DELAY=-1";
        try( Connection c = pool.getConnection( "org.h2.Driver", url, new Properties() ) )
        {
            ReportException e = assertThrows( ReportException.class, () -> pool.getConnection( "org.h2.Driver", url, new Properties() ) );
            assertEquals( ReportErrorCode.PM_LoginTimeout.getErrorCodeNumber(), e.getErrorCode() );
        }
        // c is closed by now, so the limit is free again and the request can only fail because the
        // driver class does not load.
        ReportException e = assertThrows( ReportException.class, () -> pool.getConnection( "no.such.Driver", url, new Properties() ) );
        assertEquals( ReportErrorCode.PM_CannotLoadDriver.getErrorCodeNumber(), e.getErrorCode() );
    }

    @Test
    public void connectionWithoutProperties() throws Exception
    {
        pool = new InternalConnectionPool();
        // Null properties must be accepted; isValid checks the connection with a 5 second timeout.
        try( Connection c = pool.getConnection( "org.h2.Driver", "jdbc:h2:mem:pool_noprops", null ) )
        {
            assertTrue( c.isValid( 5 ) );
        }
    }
}
