package com.inet.drive.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Internal API for Drive entries
 */
@InternalApi
public interface InternalDriveEntryApi
{

    /**
     * Store changed metadata.
     * 
     * @param modifiedEntry the modified entry
     */
    void update( @Nonnull DriveEntry modifiedEntry );

    /**
     * Move this drive entry to another position in the Drive tree.
     * 
     * <br>
     * <br>
     * <b>Do not call this method except you are know what that you do.</b>
     * 
     * 
     * @param entry the entry that should be moved
     */
    void move( @Nonnull DriveEntry entry );

}
