// Stand-in for the host platform: a part of the server backup; the host calls execute with the backup folder and restore with the same folder.
package com.inet.maintenance.api.backup;

import java.net.URL;
import java.nio.file.Path;

import com.inet.shared.utils.Version;

/**
 * A task that saves its data into a backup folder and restores it from there.
 */
public interface BackupTask
{
    /**
     * @return the key of the task
     */
    String getKey();

    /**
     * @return the localized title
     */
    String getTitle();

    /**
     * @return the localized description
     */
    String getDescription();

    /**
     * @return the icon or null
     */
    URL getIconURL();

    /**
     * Writes the data into the backup folder.
     * @param directory the backup folder
     * @param status the state of the run
     * @param information collects what the backup holds
     * @param updater receives the progress
     * @throws Throwable if the backup fails
     */
    void execute( Path directory, BackupRunningStatus status, BackupContentInformation information, ProgressUpdater updater )
        throws Throwable;

    /**
     * Restores the data from the backup folder.
     * @param directory the backup folder
     * @param status the state of the run
     * @param updater receives the progress
     * @param backupVersion the version that wrote the backup
     * @throws Throwable if the restore fails
     */
    void restore( Path directory, BackupRunningStatus status, ProgressUpdater updater, Version backupVersion ) throws Throwable;

    /**
     * @param backupVersion the version that wrote the backup
     * @return true if this task can restore it
     */
    boolean isVersionSupportedForRestore( Version backupVersion );
}
