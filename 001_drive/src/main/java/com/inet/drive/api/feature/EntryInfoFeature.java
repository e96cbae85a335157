package com.inet.drive.api.feature;

import javax.annotation.Nonnull;

/**
 * Use this feature to get additional information for the DriveEntry as DriveEntryInfo.
 */
public interface EntryInfoFeature extends DriveFeature{

    /**
     * Returns the EntryInfo for the DriveEntry.
     *
     * @return the DriveEntryInfo with additional information from the DriveEntry.
     */
    public @Nonnull DriveEntryInfo getEntryInfo();

}
