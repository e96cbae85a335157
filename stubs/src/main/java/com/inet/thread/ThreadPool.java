// Stand-in for the host platform: runs background jobs on new daemon threads, each in the session (and as the user
// account) that the caller names.
package com.inet.thread;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Starts background jobs.
 */
public class ThreadPool
{
    /** The default pool. */
    public static final ThreadPool DEFAULT = new ThreadPool( "ThreadPool" );

    private final String        name;

    private final AtomicInteger counter = new AtomicInteger();

    private ThreadPool( String name )
    {
        this.name = name;
    }

    /**
     * Runs a job on its own thread, in the given session and as the session's user account.
     * @param runnable the job
     * @param session the session, can be null
     * @return the handle of the running job
     */
    @Nonnull
    public Work<Void> startSubThread( @Nonnull Runnable runnable, @Nullable RunnableSession session )
    {
        Work<Void> work = new Work<>();
        Thread thread = new Thread( () -> {
            RunnableSession old = SessionLocator.setCurrent( session );
            try( UserAccountScope scope = UserAccountScope.create( session == null ? null : session.getUserAccountID() ) )
            {
                runnable.run();
            }
            catch( Throwable th )
            {
                LogManager.getApplicationLogger().error( th );
            }
            finally
            {
                SessionLocator.setCurrent( old );
                work.done();
            }
        }, name + "-" + counter.incrementAndGet() );
        thread.setDaemon( true );
        thread.start();
        return work;
    }

    /**
     * The handle of a started job.
     * @param <T> the result type (unused)
     */
    public static class Work<T>
    {
        private volatile boolean down;

        void done()
        {
            down = true;
        }

        /**
         * @return true when the job has finished
         */
        public boolean isDown()
        {
            return down;
        }
    }
}
