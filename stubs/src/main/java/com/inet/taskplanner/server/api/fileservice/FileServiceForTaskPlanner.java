// Stand-in for the host platform: a file system the task planner reads job input from and saves job results to (selected by a prefix like "drive:").
package com.inet.taskplanner.server.api.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.inet.permissions.Permission;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * A file system for the task planner.
 */
public interface FileServiceForTaskPlanner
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
     * @param file the path of the file
     * @return the content, or null if there is no such file
     * @throws IOException if reading fails
     */
    InputStream readFile( String file ) throws IOException;

    /**
     * @param file a file path of a job setting
     * @throws ValidationException if the path is not valid
     */
    void validateFilePath( String file ) throws ValidationException;

    /**
     * @param dir a folder path of a job setting
     * @throws ValidationException if the path is not valid
     */
    void validateDirPath( String dir ) throws ValidationException;

    /**
     * Saves a job result.
     * @param file the file name, may contain placeholders
     * @param filenameFormat the format of the file name
     * @param directory the target folder, may contain placeholders
     * @param inStream the content
     * @param extraFileNameParts values of extra placeholders, or null
     * @throws IOException if writing fails
     */
    void saveFile( String file, String filenameFormat, String directory, InputStream inStream, Map<String, String> extraFileNameParts )
        throws IOException;

    /**
     * Deletes older results of a job.
     * @param filePattern the file name with placeholders
     * @param filePatternVersionSeparator the separator before a version number
     * @param directory the folder
     * @param lastModifiedCutoffTime files modified before this time are deleted; 0 deletes nothing
     * @throws IOException if deleting fails
     */
    void deleteOldFiles( String filePattern, String filePatternVersionSeparator, String directory, long lastModifiedCutoffTime )
        throws IOException;
}
