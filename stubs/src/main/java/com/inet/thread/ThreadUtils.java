// Stand-in for the host platform: thread helpers: the caller's name, and exclusive, reentrant locks over arbitrary
// keys (getLock, getSemaphore) that are held until close().
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

/**
 * Thread helpers.
 */
public final class ThreadUtils
{
    private static final Map<Object, Semaphore> LOCKS = new HashMap<>();

    private ThreadUtils()
    {
    }

    /**
     * Returns the class and method name of a caller on the stack of the current thread.
     * @param depth 0 = the caller of this method, 1 = its caller, ...
     * @return "class.method", or "unknown" if the stack is not so deep
     */
    @Nonnull
    public static String getCallerName( int depth )
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int index = depth + 1;
        if( index < 0 || index >= stack.length )
        {
            return "unknown";
        }
        return stack[index].getClassName() + '.' + stack[index].getMethodName();
    }

    /**
     * Waits for the exclusive lock of a key. The lock is reentrant for the holding thread.
     * @param key the key (compared with equals)
     * @return the held lock, released by close()
     */
    @Nonnull
    public static ServerLock getLock( @Nonnull Object key )
    {
        return getSemaphore( key );
    }

    /**
     * Waits for the exclusive lock of a key. While it is held by anyone, every call for an equal key returns the
     * same object (so it can also be used as a monitor). The lock is reentrant for the holding thread.
     * @param key the key (compared with equals)
     * @return the held lock, released by close()
     */
    @Nonnull
    public static Semaphore getSemaphore( @Nonnull Object key )
    {
        Semaphore sem;
        synchronized( LOCKS )
        {
            sem = LOCKS.computeIfAbsent( key, Semaphore::new );
            sem.users++;
        }
        sem.lock.lock();
        return sem;
    }

    /**
     * The held lock of a key.
     */
    public static final class Semaphore implements ServerLock
    {
        private final Object        key;

        private final ReentrantLock lock = new ReentrantLock();

        private int                 users;

        private Semaphore( Object key )
        {
            this.key = key;
        }

        /**
         * Releases the lock once.
         */
        @Override
        public void close()
        {
            lock.unlock();
            synchronized( LOCKS )
            {
                if( --users == 0 )
                {
                    LOCKS.remove( key );
                }
            }
        }
    }
}
