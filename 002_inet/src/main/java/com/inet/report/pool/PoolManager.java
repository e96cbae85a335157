package com.inet.report.pool;

import com.inet.annotations.InternalApi;

@InternalApi
public class PoolManager {

    /**
     * Creating the pool when the class loads starts its reaper thread at once.
     */
    private static ConnectionPool defaultPool = new InternalConnectionPool();

    /**
     * @return the default ConnectionPool.
     */
    public static synchronized ConnectionPool getDefault() {
        return defaultPool;
    }

    /**
     * Replaces the default implementation of the ConnectionPool. If there is an existing implementation, it is shutdown.
     * If nothing is passed, a new default InternalConnectionPool is instantiated.
     * 
     * @param newDefaultPool may be null, to reset to the default ConnectionPool implementation
     */
    public static synchronized void setDefault(ConnectionPool newDefaultPool) {
        // Shutting down the current pool is skipped when the same instance is passed again.
        if (newDefaultPool != defaultPool) {
            //close old implementation, cancel reapers if necessary
            defaultPool.shutdown();
        }
        if (newDefaultPool != null) {
            defaultPool = newDefaultPool;
        } else {
            // A fresh pool starts its own reaper thread.
            defaultPool = new InternalConnectionPool();
        }
    }

}
