// Stand-in for the host platform: progress callback while the backup helper zips or extracts files.
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a zip or extract run.
 */
@FunctionalInterface
public interface FileProgress
{
    /**
     * @param progress the progress 0..100
     * @param count the number of files done so far
     */
    void progressUpdate( int progress, int count );
}
