package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Version of a {@link DriveFeature} which manages the content of a folder
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Folder extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the folder feature. getChildren never returns null; an empty
        // folder gives an empty list. hasChildren exists so callers can test for children without
        // building that list. Both createChild variants either return the new entry or throw; they
        // never return null.
        return "folder";
    }

    /**
     * Get a list of all contained drive entries.
     *
     * @return a list of all contained drive entries
     */
    @Nonnull
    List<@Nonnull DriveEntry> getChildren();

    /**
     * Optimized check to test if the entry has children.
     *
     * @return true if the entry has children.
     */
    boolean hasChildren();

    /**
     * Create a new empty file.
     * <p>
     * If the file cannot be created an exception is thrown.
     * </p>
     *
     * @param name the name of the new file
     * @return the new successfully create file
     * @throws DriveOperationConflictException if there was an update conflict like for Microsoft Sharepoint where an
     *             empty document gets uploaded. The UI module to this case and ask for a override confirmation.
     */
    @Nonnull
    DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException;

    /**
     * Create a new drive entry.
     * <p>
     * If the entry cannot be created because it already exists, an exception should be thrown.
     * </p>
     *
     * @param data the data for the entry for whiche a entry should created
     * @return the new successfully create drive entry
     * @throws DriveOperationConflictException if there was an update conflict like for Microsoft Sharepoint where an
     *             empty document gets uploaded. The UI module to this case and ask for a override confirmation.
     */
    @Nonnull
    DriveEntry createChild( @Nonnull DataEntry data ) throws DriveOperationConflictException;
}
