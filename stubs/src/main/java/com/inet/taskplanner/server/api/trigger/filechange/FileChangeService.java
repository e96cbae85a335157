// Stand-in for the host platform: a file system whose changes can trigger task planner jobs.
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Creates observers for the file-change trigger.
 */
public interface FileChangeService
{
    /**
     * @return the name of the service, also the prefix of its paths
     */
    String getExtensionName();

    /**
     * @return the permission a job owner needs, or null
     */
    Permission getRequiredPermission();

    /**
     * @param path the watched path of a trigger setting
     * @throws ValidationException if the path is not valid
     */
    void validatePath( String path ) throws ValidationException;

    /**
     * @param path the path to watch
     * @param forFolder true to watch a folder, false for a file
     * @return a new, not yet started observer
     */
    FileChangeObserver createObserver( String path, boolean forFolder );
}
