/*
 * Wraps a pooled JDBC connection as the handle a caller gets from the pool, so that closing the
 * handle returns the connection to the pool instead of closing it. Nearly every Connection method
 * forwards through delegate(), which throws once this handle's closed flag is set, so a handle
 * already given back cannot reach a connection that another caller may hold by then. close() sets
 * that flag and tells the owning PoolEntry through connectionClosed(). The pooled connection and
 * the entry belong to the pool; this class never replaces them, and its only state of its own is
 * the closed flag.
 */
package com.inet.report.pool;

import com.inet.report.pool.InternalConnectionPool.PoolEntry;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * A connection handed out by the pool. It passes every call to the pooled connection, except {@link #close()}: that
 * gives the connection back to the pool (once) and makes this handle unusable.
 */
public class PoolConnection implements Connection {

    /**
     * The real connection that all forwarding calls reach; the handle and the pool share this
     * object, which is why access has to stop after close.
     */
    @Nonnull
    private final Connection connection;

    /**
     * The owning pool entry, told through connectionClosed() when this handle is closed.
     */
    @Nonnull
    private final PoolEntry entry;

    /**
     * Set once by close() and never reset, so a handle cannot be reopened. Volatile so that a
     * close in one thread is seen by delegate() checks in other threads.
     */
    private volatile boolean closed;

    /**
     * @param connection the pooled connection
     * @param entry the pool entry that owns the connection
     */
    PoolConnection( @Nonnull Connection connection, @Nonnull PoolEntry entry ) {
        // The constructor is package-private, so only classes of com.inet.report.pool create
        // handles.
        this.connection = connection;
        this.entry = entry;
    }

    /**
     * Returns the pooled connection while this handle is open.
     */
    private Connection delegate() throws SQLException {
        // This is the gate for the forwarding methods: after close(), a call such as
        // createStatement() throws this SQLException instead of reaching the pooled connection.
        if( closed ) {
            throw new SQLException( "The connection was given back to the pool." );
        }
        return connection;
    }

    /**
     * Gives the connection back to the pool. Closing twice has no further effect.
     */
    @Override
    public void close() throws SQLException {
        // The flag is set before the entry is told, so while the pool handles the returned
        // connection, this handle already refuses every forwarding call.
        if( !closed ) {
            closed = true;
            entry.connectionClosed();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Unlike the forwarding methods, this does not go through delegate() and so does not throw
        // after close; it reports true when either the handle is closed or the driver reports the
        // pooled connection closed.
        return closed || connection.isClosed();
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // A request for PoolConnection or Connection itself is answered with this handle, not the
        // pooled connection, so unwrapping cannot bypass the return-to-pool behavior of close();
        // this branch works even after close.
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        // Any other interface is looked up on the pooled connection, which throws once the handle
        // is closed.
        return delegate().unwrap( iface );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        // The short-circuit answers true for this handle's own types without touching the pooled
        // connection; only other interfaces need an open handle.
        return iface.isInstance( this ) || delegate().isWrapperFor( iface );
    }

    @Override
    public void abort( Executor p0 ) throws SQLException {
        delegate().abort( p0 );
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate().clearWarnings();
    }

    @Override
    public void commit() throws SQLException {
        delegate().commit();
    }

    @Override
    public Array createArrayOf( String p0, Object[] p1 ) throws SQLException {
        return delegate().createArrayOf( p0, p1 );
    }

    @Override
    public Blob createBlob() throws SQLException {
        return delegate().createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return delegate().createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return delegate().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return delegate().createSQLXML();
    }

    /**
     * Statements are created by the pooled connection, so by the JDBC contract their
     * getConnection() returns that connection rather than this handle, and they do not pass
     * through the closed check afterwards.
     */
    @Override
    public Statement createStatement() throws SQLException {
        return delegate().createStatement();
    }

    @Override
    public Statement createStatement( int p0, int p1, int p2 ) throws SQLException {
        return delegate().createStatement( p0, p1, p2 );
    }

    @Override
    public Statement createStatement( int p0, int p1 ) throws SQLException {
        return delegate().createStatement( p0, p1 );
    }

    @Override
    public Struct createStruct( String p0, Object[] p1 ) throws SQLException {
        return delegate().createStruct( p0, p1 );
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return delegate().getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate().getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return delegate().getClientInfo();
    }

    @Override
    public String getClientInfo( String p0 ) throws SQLException {
        return delegate().getClientInfo( p0 );
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate().getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate().getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return delegate().getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return delegate().getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate().getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate().getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate().getWarnings();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate().isReadOnly();
    }

    @Override
    public boolean isValid( int p0 ) throws SQLException {
        return delegate().isValid( p0 );
    }

    @Override
    public String nativeSQL( String p0 ) throws SQLException {
        return delegate().nativeSQL( p0 );
    }

    @Override
    public CallableStatement prepareCall( String p0, int p1, int p2, int p3 ) throws SQLException {
        return delegate().prepareCall( p0, p1, p2, p3 );
    }

    @Override
    public CallableStatement prepareCall( String p0, int p1, int p2 ) throws SQLException {
        return delegate().prepareCall( p0, p1, p2 );
    }

    @Override
    public CallableStatement prepareCall( String p0 ) throws SQLException {
        return delegate().prepareCall( p0 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0, int[] p1 ) throws SQLException {
        return delegate().prepareStatement( p0, p1 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0, String[] p1 ) throws SQLException {
        return delegate().prepareStatement( p0, p1 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0, int p1, int p2, int p3 ) throws SQLException {
        return delegate().prepareStatement( p0, p1, p2, p3 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0, int p1, int p2 ) throws SQLException {
        return delegate().prepareStatement( p0, p1, p2 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0, int p1 ) throws SQLException {
        return delegate().prepareStatement( p0, p1 );
    }

    @Override
    public PreparedStatement prepareStatement( String p0 ) throws SQLException {
        return delegate().prepareStatement( p0 );
    }

    @Override
    public void releaseSavepoint( Savepoint p0 ) throws SQLException {
        delegate().releaseSavepoint( p0 );
    }

    @Override
    public void rollback() throws SQLException {
        // Transaction and session settings such as auto-commit, isolation, read-only and rollbacks
        // act on the pooled connection itself, not on this handle.
        delegate().rollback();
    }

    @Override
    public void rollback( Savepoint p0 ) throws SQLException {
        delegate().rollback( p0 );
    }

    @Override
    public void setAutoCommit( boolean p0 ) throws SQLException {
        delegate().setAutoCommit( p0 );
    }

    @Override
    public void setCatalog( String p0 ) throws SQLException {
        delegate().setCatalog( p0 );
    }

    @Override
    public void setClientInfo( String p0, String p1 ) throws SQLClientInfoException {
        // setClientInfo may only throw SQLClientInfoException, so delegate(), which throws a plain
        // SQLException, cannot be used; the same closed check is repeated here with a null map of
        // failed properties.
        if( closed ) {
            throw new SQLClientInfoException( "The connection was given back to the pool.", null );
        }
        connection.setClientInfo( p0, p1 );
    }

    @Override
    public void setClientInfo( Properties p0 ) throws SQLClientInfoException {
        // Same inline check as the single-property variant, for the same reason of the narrower
        // declared exception.
        if( closed ) {
            throw new SQLClientInfoException( "The connection was given back to the pool.", null );
        }
        connection.setClientInfo( p0 );
    }

    @Override
    public void setHoldability( int p0 ) throws SQLException {
        delegate().setHoldability( p0 );
    }

    @Override
    public void setNetworkTimeout( Executor p0, int p1 ) throws SQLException {
        delegate().setNetworkTimeout( p0, p1 );
    }

    @Override
    public void setReadOnly( boolean p0 ) throws SQLException {
        delegate().setReadOnly( p0 );
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return delegate().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint( String p0 ) throws SQLException {
        return delegate().setSavepoint( p0 );
    }

    @Override
    public void setSchema( String p0 ) throws SQLException {
        delegate().setSchema( p0 );
    }

    @Override
    public void setTransactionIsolation( int p0 ) throws SQLException {
        delegate().setTransactionIsolation( p0 );
    }

    @Override
    public void setTypeMap( Map<String, Class<?>> p0 ) throws SQLException {
        delegate().setTypeMap( p0 );
    }
}
