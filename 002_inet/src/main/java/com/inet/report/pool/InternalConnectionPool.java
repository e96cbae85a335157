/*
 * Pools JDBC connections per driver, URL and properties, reusing idle ones and opening new ones
 * through cached Driver instances. getConnection resolves the driver and finds or creates the
 * entry list for the DataSource key. It then tries findAvailableConnection, and when
 * maxConnections is reached it waits on poolLock until an entry is freed or loginTimeout runs out.
 * PoolEntry.connectionClosed and close notify poolLock to wake those waiters. An
 * IdleConnectionReaper daemon thread scans every list and closes entries idle longer than
 * idleTimeout; when shutdown interrupts it, it closes all entries. Configuration callbacks set
 * maxConnections, idleTimeout and loginTimeout.
 */
package com.inet.report.pool;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * Connection pool Manager.
 * The connection pool is shared for the JVM.
 */
@InternalApi
public class InternalConnectionPool implements ConnectionPool {

    /**
     * Implementation of a connection pool entry.
     */
    public class PoolEntry {
        /**
         * Null before connect succeeds and after close; findAvailableConnection removes entries
         * whose connection is null.
         */
        private Connection connection;
        /**
         * Starts true so a new entry that is already in the list is not claimed by another thread
         * while connect is still running.
         */
        private boolean inUse = true;
        private long lastReleaseTime;
        /**
         * Set by markFailed; findAvailableConnection rethrows it for 30 s after the failure
         * instead of trying the database again.
         */
        private SQLException lastError;
        /**
         * Chooses whether findAvailableConnection checks the connection with isValid or with
         * isClosed.
         */
        private Boolean validationSupported;

        PoolEntry() {
            lastReleaseTime = System.currentTimeMillis();
        }

        /**
         * The properties are cloned so the driver works on its own copy of the DataSource's
         * properties. A null result means the driver did not accept the URL. Validation support is
         * probed once per DataSource and then cached on it.
         */
        PoolConnection connect(DataSource ds, Driver drv) throws SQLException, ReportException {
            connection = drv.connect(ds.url, ds.connectionProperties == null ? new Properties() : (Properties)ds.connectionProperties.clone());
            if (connection == null) {
                inUse = false;
                throw ReportExceptionFactory.createReportException(ReportErrorCode.PM_InvalidDrvUrl, ds.url, drv.toString());
            }
            validationSupported = ds.validationSupported;
            if (validationSupported == null) {
                try {
                    // Any Throwable, including errors from drivers that do not implement the
                    // method, marks validation as unsupported.
                    connection.isValid(5);
                    validationSupported = true;
                } catch (Throwable t) {
                    validationSupported = false;
                }
                ds.validationSupported = validationSupported;
            }
            return new PoolConnection(connection, this);
        }

        /**
         * Nulling the connection makes the next scan drop the entry, and the notify wakes one
         * thread waiting for a free slot.
         */
        void close() {
            try {
                connection.close();
            } catch (Throwable ignore) {
                //ignore
            }
            connection = null;
            inUse = false;
            synchronized (poolLock) {
                poolLock.notify();
            }
        }

        /**
         * Called if a connection of the entry is closed.
         */
        public void connectionClosed() {
            // Resets the idle timer that the reaper compares against idleTimeout, then wakes one
            // thread blocked in getConnection.
            inUse = false;
            lastReleaseTime = System.currentTimeMillis();

            synchronized (poolLock) {
                poolLock.notify();
            }
        }

        /**
         * @return true if the connection is using
         */
        public boolean isUsing() {
            return inUse;
        }

        /**
         * The entry stays in its list, still counted against maxConnections, but is no longer in
         * use. Its connection stays null because connect threw, so the entry is removed by the
         * first scan that comes after the 30 s window.
         */
        void markFailed(SQLException ex) {
            lastError = ex;
            inUse = false;
            lastReleaseTime = System.currentTimeMillis();
        }
    }

    /**
     * The connection identifier
     */
    @InternalApi
    public class DataSource {
        private String driverClassName;
        private String url;
        private Properties connectionProperties;
        private Boolean validationSupported;

        /**
         * Rejecting a null driver or url lets equals and hashCode dereference them without checks.
         */
        DataSource(String driver, String url, Properties props) throws ReportException {
            if (driver == null) {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.PM_PropertyError, "\"driver\"");
            }
            if (url == null) {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.PM_PropertyError, "\"url\"");
            }
            this.driverClassName = driver;
            this.url = url;
            this.connectionProperties = props;
        }

        @Override
        public boolean equals(Object ds) {
            // Properties are compared with Objects.equals, so two keys that both have null
            // properties are equal.
            if (((DataSource)ds).driverClassName.equals(this.driverClassName) && ((DataSource)ds).url.equals(this.url) && Objects.equals(((DataSource)ds).connectionProperties, this.connectionProperties)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Leaves out the properties, which stays consistent with equals because equal keys
            // always share driver and url.
            return driverClassName.hashCode() ^ url.hashCode();
        }

        /**
         * @return the driver class name, never null
         */
        public String getDriver() {
            return driverClassName;
        }

        /**
         * @return the connection url, never null
         */
        public String getUrl() {
            return url;
        }

        /**
         * @return the properties, may be null
         */
        public Properties getProperties() {
            return connectionProperties;
        }
    }

    /**
     * Static, so it holds the reaper threads of every pool instance, and shutdown interrupts all
     * of them.
     */
    private static Vector<Thread> poolThreads = new Vector<>();

    /**
     * Copy-on-write lists let the reaper and findAvailableConnection iterate while other threads
     * add or remove entries.
     */
    private ConcurrentHashMap<DataSource, CopyOnWriteArrayList<PoolEntry>> entriesByDataSource = new ConcurrentHashMap<>();
    /**
     * Drivers are cached by requested class name, so each class is instantiated only once per
     * pool.
     */
    private Hashtable<String, Driver> driversByClassName = new Hashtable<>();

    /**
     * Milliseconds; the default of 600000 is 10 minutes. A value of 0 ends the reaper loop.
     */
    private long idleTimeout = 600000;
    /**
     * 0 means no limit on connections per DataSource.
     */
    private int maxConnections = 0;
    /**
     * Milliseconds; the default is 10 s. A value of 0 makes getConnection wait without limit.
     */
    private long loginTimeout = 10000;

    /**
     * Monitor that getConnection waits on while a DataSource is at its limit, and that freed
     * entries notify.
     */
    private final Object poolLock = new Object();
    private IdleConnectionReaper idleReaper = new IdleConnectionReaper();

    /**
     * Initializes the connection pool with values from the configuration.
     */
    public InternalConnectionPool() {
        // In each callback, super.setValue parses the raw value and the result is then checked. A
        // negative value is logged and ignored, so the previous setting stays.
        new ConfigValue<Integer>(ConfigKey.MAX_CONNECTIONS) {
            @Override
            protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
                super.setValue(rawValue);
                int max = get().intValue();
                if (max < 0) {
                    LogManager.getConfigLogger().error(new IllegalArgumentException("[Pool Manager] Negative maximum connection count value")); //$NON-NLS-1$
                    return;
                }
                maxConnections = max;
            }
        };
        new ConfigValue<Double>(ConfigKey.CONNECTION_POOL_TIMEOUT) {
            @Override
            protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
                super.setValue(rawValue);
                // Example: 1.5 minutes becomes 90000 ms.
                long newTimeout = (long)(get().doubleValue() * 60000); // Minutes to milliseconds. 
                if (newTimeout < 0) {
                    LogManager.getConfigLogger().error(new IllegalArgumentException("[Pool Manager] Negative timeout value"));
                    return;
                }
                long oldTimeout = idleTimeout;
                idleTimeout = newTimeout;
                // Once idleTimeout reaches 0 the reaper's loop ends, so a new reaper is started
                // when the timeout becomes positive again.
                if (oldTimeout == 0 && idleTimeout != 0) {
                    idleReaper = new IdleConnectionReaper();
                }
            }
        };
        new ConfigValue<Integer>(ConfigKey.LOGIN_TIMEOUT) {
            @Override
            protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
                super.setValue(rawValue);
                // Example: 30 s becomes 30000 ms.
                long newTimeout = get().intValue() * 1000; // Seconds to milliseconds. 
                if (newTimeout < 0) {
                    LogManager.getConfigLogger().error(new IllegalArgumentException("[Pool Manager] Negative login timeout value"));
                    return;
                }
                loginTimeout = newTimeout;
            }
        };
    }

    /**
      * Access to the pooled Connection for the DataSource.
      * 
      * @param driver must have the format [driver class name].  
      * @param url must have the format [jdbc connection string]. 
      * @param props is an optional property object.
      * @return An open PoolConnection.
      * @throws SQLException if the connection could not be opened
      */
    @Override
    public PoolConnection getConnection(String driver, String url, Properties props) throws SQLException, ReportException {
        Driver drv = null;

        try {
            // Without a class name, DriverManager picks a registered driver that accepts the URL,
            // and that driver's class name becomes part of the key.
            if(StringFunctions.isEmpty(driver)) {
                drv = DriverManager.getDriver(url);
                driver = drv.getClass().getName();
            } else {
                // Find driver instance    
                synchronized (this) {
                    // Locked on the pool so two threads do not instantiate and cache the same
                    // driver class at the same time.
                    drv = driversByClassName.get(driver);
                    if (drv == null) {
                        try {
                            drv = (Driver)LoaderUtils.classForName(driver, this).newInstance();
                        } catch (ClassNotFoundException ex) {
                            // try JDBC/ODBC bridge 
                            if (driver.equals("sun.jdbc.odbc.JdbcOdbcDriver")) {
                                // When the JDBC-ODBC bridge class is missing, the bundled ODBC
                                // driver is loaded instead and cached under the requested name.
                                if (BaseUtils.isDebug()) {
                                    BaseUtils.debug(ex);
                                }
                                drv = (Driver)LoaderUtils.classForName("com.inet.odbc.OdbcDriver", this).newInstance();//$NON-NLS-1$
                            } else {
                                throw ex;
                            }
                        } 
                        driversByClassName.put(driver, drv);
                    }
                }
            }
        } catch (Exception cnfe) {
            // Any failure while resolving the driver, including the ClassNotFoundException
            // rethrown above, is reported as PM_CannotLoadDriver with the driver name.
            Object[] params = new Object[] {driver};
            throw ReportExceptionFactory.createReportExceptionWithCause(cnfe, ReportErrorCode.PM_CannotLoadDriver, params);
        }

        // find or create DataSourceEntry for this properties combination
        DataSource dse = new DataSource(driver, url, props);

        // The lookup and insert happen under the pool monitor so concurrent requests for an equal
        // key share one list.
        CopyOnWriteArrayList<PoolEntry> connections = null;
        synchronized (this) {
            connections = entriesByDataSource.get(dse);
            if (connections == null) {
                connections = new CopyOnWriteArrayList<PoolEntry>();
                entriesByDataSource.put(dse, connections);
            }
        }

        // Fast path without poolLock: reuse an idle, still-valid connection if one exists.
        PoolConnection pc = findAvailableConnection(connections);
        if (pc != null) {
            return pc;
        }
        // The new entry is created in use, so it cannot be claimed after it joins the list.
        PoolEntry pe = new PoolEntry();
        synchronized (poolLock) {
        if (maxConnections != 0) {
            int count;
            synchronized (connections) {
                count = connections.size();
            }
            if (maxConnections <= count) {
                long startTime = System.currentTimeMillis();
                long waitTime = 0;
                synchronized (poolLock) {
                    pc = findAvailableConnection(connections);
                    if (pc != null) {
                        return pc;
                    }
                    // Waits while the limit is active and the list is full, and, unless
                    // loginTimeout is 0, only until loginTimeout has passed. Each wakeup checks
                    // again for a freed entry, and the remaining wait shrinks. Example: with
                    // loginTimeout 10000, a wakeup at 4000 ms that finds nothing free leads to a
                    // further wait of 6000 ms.
                    while ((waitTime < loginTimeout || loginTimeout == 0) && maxConnections != 0 && maxConnections <= connections.size()) {
                        try {
                            poolLock.wait(loginTimeout == 0 ? 0 : loginTimeout - waitTime);
                        } catch (InterruptedException e) {
                        }
                        pc = findAvailableConnection(connections);
                        if (pc != null) {
                            return pc;
                        }
                        waitTime = System.currentTimeMillis() - startTime;
                    }
                }
                
            }
            // Still full after waiting, so the request fails; a loginTimeout of 10000 appears in
            // the message as "10 s.".
            if (maxConnections != 0 && maxConnections <= connections.size()) {
                Object[] params = new Object[] {(loginTimeout / 1000) + " s.", new Integer(maxConnections)};
                throw ReportExceptionFactory.createReportException(ReportErrorCode.PM_LoginTimeout, params);
            }
        }
            // The entry is added before connecting so that it counts toward maxConnections. On
            // failure it stays in the list marked with the error, so requests within 30 s fail
            // fast. The reaper may have removed the list since it was fetched, so it is put back
            // unless another list has taken its place.
            synchronized (this) {
                CopyOnWriteArrayList<PoolEntry> current = entriesByDataSource.putIfAbsent(dse, connections);
                if (current != null) {
                    connections = current;
                }
                connections.add(pe);
            }
        }
        // Connecting happens outside poolLock, so a slow database does not block threads working
        // on other entries.
        try {
            return pe.connect(dse, drv);
        } catch (SQLException e) {
            // Marking the entry failed frees its slot state while keeping the error, so requests
            // for the same DataSource in the next 30 s get the same exception.
            pe.markFailed(e);
            throw e;
        }
    }

    /**
     * Find an open connections in the connection list.
     * 
     * @param connections List of available PoolEntry
     * @return the Connection if there is a available, otherwise null.
     */
    private PoolConnection findAvailableConnection(CopyOnWriteArrayList<PoolEntry> connections) throws SQLException {
        // Entries are claimed with a double check of inUse under the pool monitor, so only one
        // thread takes each entry. Removed entries decrement i so the element that shifts into
        // their index is not skipped. Returns null when no usable entry exists.
        Connection c = null;

        for (int i = 0; i < connections.size(); i++) {
            PoolEntry pe = connections.get(i);
            boolean useThisEntry = false;

            if (!pe.inUse) {
                synchronized (this) {
                    if (!pe.inUse) {
                        //this poolEntry can be used
                        // check if already failed within 30 sec. and give up if that's the case
                        if (pe.lastError != null && pe.lastReleaseTime + 30000 > System.currentTimeMillis()) {
                            useThisEntry = true;
                            throw pe.lastError; // the entries SQLException was already thrown, don't try anything more
                        }
                        pe.inUse = true;
                        pe.lastReleaseTime = System.currentTimeMillis();
                        useThisEntry = true;
                    }
                }
                if (useThisEntry) {
                    //check also if the connection is still valid and open
                    if (pe.connection == null) {
                        connections.remove(pe);
                        i--;
                    } else {
                        c = pe.connection;
                        boolean closed;
                        if (pe.validationSupported) {
                            try {
                                closed = !c.isValid(5);
                            } catch (Throwable e) {
                                closed = true;
                            }
                        } else {
                            try {
                                closed = c.isClosed();
                            } catch (Throwable t) {
                                closed = true; //I consider the connection closed if this method is not implemented
                            }
                        }
                        // The entry stays marked in use while the returned PoolConnection holds
                        // it.
                        if (!closed) {
                            return new PoolConnection(c, pe);
                        } else {
                            try {
                                // Closes the dead connection and wakes a waiter, because removing
                                // the entry frees room under maxConnections.
                                pe.close();
                            } catch (Throwable t) {
                                //ignore
                            }
                            connections.remove(pe);
                            i--;
                            c = null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return The list to all available DataSource.
     */
    public synchronized HashMap<DataSource, List<PoolEntry>> getPoolDS() {
        // Copies the map under the pool monitor; the lists in the copy are the live lists the pool
        // keeps using.
        return new HashMap<DataSource,List<PoolEntry>>(entriesByDataSource);
    }

    /**
     * shutdown the idle reaper
     */
    @Override
    public synchronized void shutdown() {
        // Interrupting a reaper makes its run method close every entry in its pool.
        for(Thread t : poolThreads) {
            if(t != null) {
                t.interrupt();
            }
        }
    }

    /**
     * Separate Thread to close idle connections.
     */
    private class IdleConnectionReaper implements Runnable {
        /**
         * A daemon thread at minimum priority does not keep the JVM alive. It is recorded in
         * poolThreads so shutdown can reach it.
         */
        IdleConnectionReaper() {
            Thread t = new Thread(this, "PoolManager");//$NON-NLS-1$
            try {
                t.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                //ignore
            }
            try {
                t.setDaemon(true);
            } catch (Exception e) {
                //ignore
            }
            t.start();
            poolThreads.add(t);
        }

        @Override
        public void run() {
            // Rereads idleTimeout on each pass, so setting it to 0 ends the loop after the current
            // sleep.
            while (idleTimeout > 0) {
                Iterator<CopyOnWriteArrayList<PoolEntry>> iter = entriesByDataSource.values().iterator();
                while (iter.hasNext()) {
                    CopyOnWriteArrayList<PoolEntry> l = iter.next();

                    for (int i = 0; i < l.size(); i++) {
                        PoolEntry pe = l.get(i);

                        // The unlocked check is repeated under the pool monitor, because
                        // findAvailableConnection may claim the entry in between. The connection
                        // itself is closed outside the lock.
                        if (!pe.inUse && idleTimeout > 0 && (pe.lastReleaseTime + idleTimeout) < System.currentTimeMillis()) {
                            // connection is not in use and is old -> remove it            
                            boolean removed = false;
                            synchronized (InternalConnectionPool.this) {
                                if (!pe.inUse && idleTimeout > 0 && (pe.lastReleaseTime + idleTimeout) < System.currentTimeMillis()) {
                                    removed = l.remove(pe);
                                }
                                // An emptied list leaves the map; getConnection puts its list back
                                // with putIfAbsent if it still holds a reference.
                                if (l.size() == 0) {
                                    // no connections left for this datasource -> remove list
                                    iter.remove();
                                }
                            }
                            if (removed) {
                                pe.close();
                            }
                        } // if
                    }
                }
                try {
                    // Scans every tenth of the timeout: with 600000 ms the reaper wakes every
                    // 60000 ms, so an entry can stay idle for up to about 11 minutes.
                    Thread.sleep(idleTimeout / 10);
                } catch (InterruptedException e) { // close all connections
                    break;
                }
            }
            // A positive idleTimeout here means the loop ended through the interrupt. Every entry
            // in every list is then closed, whether or not it is in use.
            if (idleTimeout > 0) {
                // the loop was left by an interruption (shutdown) -> close all connections
                Iterator<CopyOnWriteArrayList<PoolEntry>> iter = entriesByDataSource.values().iterator();
                while (iter.hasNext()) {
                    CopyOnWriteArrayList<PoolEntry> l = iter.next();
                    for (int i = 0; i < l.size(); i++) {
                        PoolEntry pe = l.get(i);
                        pe.close();
                    }
                }
            }
        }
    }
}
