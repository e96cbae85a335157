// Stand-in for the host platform: a task for DefaultTimer; errors of runImpl are logged and do not stop the timer.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * A task of the shared timer.
 */
public abstract class DefaultTimerTask extends TimerTask
{
    /**
     * The work of the task.
     * @throws Throwable any error; it is logged
     */
    public abstract void runImpl() throws Throwable;

    @Override
    public final void run()
    {
        try
        {
            runImpl();
        }
        catch( Throwable th )
        {
            LogManager.getApplicationLogger().error( th );
        }
    }
}
