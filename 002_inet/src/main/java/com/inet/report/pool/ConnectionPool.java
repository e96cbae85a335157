package com.inet.report.pool;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A pool of JDBC connections, shared by the reports of the JVM. See {@link PoolManager#getDefault()}.
 */
@InternalApi
public interface ConnectionPool {

    /**
     * Returns a free pooled connection for the driver, URL and properties, or opens a new one. Closing the returned
     * connection gives it back to the pool.
     *
     * @param driver the class name of the JDBC driver; empty to find the driver by the URL
     * @param url the JDBC URL
     * @param props the connection properties, may be null
     * @return an open connection
     * @throws SQLException if the connection can not be opened
     * @throws ReportException if the driver can not be loaded, the URL is not accepted, or no connection gets free in
     *             time
     */
    Connection getConnection( String driver, String url, Properties props ) throws SQLException, ReportException;

    /**
     * Stops the pool: its idle reaper ends and the pooled connections are closed.
     */
    void shutdown();
}
