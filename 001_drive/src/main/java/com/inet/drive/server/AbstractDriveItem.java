package com.inet.drive.server;

import com.inet.drive.api.DriveEntry;

/**
 * Adds a path and a parent to the DriveEntry contract. Subclasses supply both; nothing here
 * implements them.
 */
public abstract class AbstractDriveItem extends AbstractDriveEntry
{

    /**
     * Returns the path of this entry.
     * 
     * @return the path relative to the file system with absolute beginning(/)
     */
    public abstract String getPath2();

    /**
     * Returns the parent of this entry.
     * 
     * @return folder of this object in the file system or the parent of this mountpoint. Maybe the root mount or the
     *         parent in the old structure.
     */
    public abstract DriveEntry getParent2();
}
