// Stand-in for the host platform: the state of a running backup or restore, which a task may ask whether it was cancelled.
package com.inet.maintenance.api.backup;

/**
 * State of a running backup or restore.
 */
public class BackupRunningStatus
{
    private volatile boolean cancelled;

    /**
     * Asks the running tasks to stop.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * @return true if the run was cancelled
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
}
