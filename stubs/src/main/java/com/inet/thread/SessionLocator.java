// Stand-in for the host platform: knows the session of the current thread (set by ThreadPool for its jobs).
package com.inet.thread;

import javax.annotation.Nullable;

/**
 * The session of the current thread.
 */
public final class SessionLocator
{
    private static final ThreadLocal<RunnableSession> CURRENT = new ThreadLocal<>();

    private SessionLocator()
    {
    }

    /**
     * @return true if the current thread runs in a session
     */
    public static boolean exists()
    {
        return CURRENT.get() != null;
    }

    /**
     * @return the session of the current thread, or null
     */
    @Nullable
    public static RunnableSession getCurrent()
    {
        return CURRENT.get();
    }

    /**
     * Sets the session of the current thread.
     * @param session the session, null to clear it
     * @return the session that was set before
     */
    @Nullable
    public static RunnableSession setCurrent( @Nullable RunnableSession session )
    {
        RunnableSession old = CURRENT.get();
        if( session == null )
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set( session );
        }
        return old;
    }
}
