// Stand-in for the host platform: an older form of the task planner's file system for saving job results (selected by a prefix like "drive:").
package com.inet.taskplanner.server.api.action.savefile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Saves the results of task planner jobs.
 */
public interface SaveFileService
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
     * @param destination a destination of a job setting
     * @throws ValidationException if the destination is not valid
     */
    void validateDestination( String destination ) throws ValidationException;

    /**
     * Saves a job result.
     * @param taskfileName the file name, may contain placeholders
     * @param folderName the separator before a version number
     * @param destination the target folder, may contain placeholders
     * @param data the content
     * @param metadata values of extra placeholders, or null
     * @throws IOException if writing fails
     */
    void saveFile( String taskfileName, String folderName, String destination, InputStream data, Map<String, String> metadata ) throws IOException;

    /**
     * Deletes older results of a job.
     * @param taskfileName the file name with placeholders
     * @param folderName the separator before a version number
     * @param destinationPath the folder
     * @param deleteOldThreshold files modified before this time are deleted; 0 deletes nothing
     * @throws IOException if deleting fails
     */
    void deleteOldFiles( String taskfileName, String folderName, String destinationPath, long deleteOldThreshold ) throws IOException;
}
