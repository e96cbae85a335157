// Stand-in for the host platform: the task planner's file-change trigger; it checks the path with the service, creates the observer and starts the job on each change.
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Runs a job whenever the watched file or folder changes.
 */
public class FileChangeTrigger
{
    private final FileChangeObserver observer;

    /**
     * @param service the file system of the path
     * @param path the watched path
     * @param forFolder true to watch a folder, false for a file
     * @throws ValidationException if the service rejects the path
     */
    public FileChangeTrigger( FileChangeService service, String path, boolean forFolder ) throws ValidationException
    {
        service.validatePath( path );
        observer = service.createObserver( path, forFolder );
    }

    /**
     * @param job the job to run on each change
     */
    public void start( Runnable job )
    {
        observer.start( job );
    }

    /**
     * Stops watching.
     */
    public void stop()
    {
        observer.stop();
    }
}
