// Stand-in for the host platform: watches a file or folder for the task planner's file-change trigger.
package com.inet.taskplanner.server.api.trigger.filechange;

/**
 * Watches a path; the trigger starts it with the action to run on a change.
 */
public interface FileChangeObserver
{
    /**
     * @param runOnChange called on each change
     */
    void start( Runnable runOnChange );

    /**
     * Stops watching.
     */
    void stop();
}
