package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Collection of files in a folder.
 */
@InternalApi
public interface Folder extends DriveFeature
{

    /**
     * Gets the name of the feature.
     *
     * @return The feature name
     */
    @Override
    @Nonnull
    default String getExtensionName()
    {
        // Fixed feature name that every Folder implementation inherits. It must stay distinct from
        // the other feature names, such as "content" or "mount".
        return "folder";
    }

    /**
     * Get one or more files contained in a folder.
     *
     * @return the files
     */
    @Nonnull
    List<@Nonnull DriveEntry> getChildren();

    /**
     * Checks if the folder contains any entry.
     *
     * @return {@code true} on any entry
     */
    boolean hasChildren();

    /**
     * Create a folder or file in this.
     *
     * @param name the name of the new entry
     * @return the new entry
     * @throws DriveOperationConflictException if the entry can not be created due to a conflict
     */
    @Nonnull
    DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException;

    /**
     * Create a folder or file in this.
     *
     * @param entry other entry to be copied to this folder
     * @return the new entry
     * @throws DriveOperationConflictException if the entry can not be created due to a conflict
     */
    @Nonnull
    DriveEntry createChild( @Nonnull DataEntry entry ) throws DriveOperationConflictException;
}
