package com.inet.drive.server.mount.file;

import com.inet.drive.api.feature.Synchronization;

/**
 * Synchronization implementation to synchronize local files.
 */
public class FileSynchronization implements Synchronization
{
    /**
     * May be null; lastSynchronization then reports -1 instead of a time.
     */
    private FileMount.MountNode syncTarget;

    /**
     * @param syncTarget the node
     */
    public FileSynchronization( FileMount.MountNode syncTarget )
    {
        this.syncTarget = syncTarget;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastSynchronization()
    {
        // -1 means no node is attached, so no sync time is known.
        return syncTarget != null ? syncTarget.getSyncTime() : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronize()
    {
        // removing the node from the mount
        syncTarget.getMount().removeNode(syncTarget.getRelativePath( syncTarget.getFile() ));
    }
}
