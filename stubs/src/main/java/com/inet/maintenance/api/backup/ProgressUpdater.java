// Stand-in for the host platform: receives the progress of a backup task.
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a backup or restore.
 */
@FunctionalInterface
public interface ProgressUpdater
{
    /**
     * @param progress the progress 0..100
     */
    void updateProgress( int progress );
}
