// Stand-in for the host platform: the shared timer (a java.util.Timer on a daemon thread) for DefaultTimerTasks.
package com.inet.thread.timer;

import java.util.Timer;

import javax.annotation.Nonnull;

/**
 * The shared timer.
 */
public final class DefaultTimer
{
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer               timer    = new Timer( "DefaultTimer", true );

    private DefaultTimer()
    {
    }

    /**
     * @return the shared timer
     */
    @Nonnull
    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs a task once after a delay.
     * @param task the task
     * @param delay milliseconds
     */
    public void schedule( @Nonnull DefaultTimerTask task, long delay )
    {
        timer.schedule( task, Math.max( 0, delay ) );
    }

    /**
     * Runs a task repeatedly.
     * @param task the task
     * @param delay milliseconds before the first run
     * @param period milliseconds between runs
     */
    public void schedule( @Nonnull DefaultTimerTask task, long delay, long period )
    {
        timer.schedule( task, Math.max( 0, delay ), period );
    }
}
