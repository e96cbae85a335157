// Stand-in for the host platform: a held lock that is released by close() (try-with-resources).
package com.inet.thread;

/**
 * A held lock; close() releases it and throws nothing checked.
 */
public interface ServerLock extends AutoCloseable
{
    /**
     * Releases the lock.
     */
    @Override
    void close();
}
