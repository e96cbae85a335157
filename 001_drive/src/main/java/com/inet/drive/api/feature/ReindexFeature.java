package com.inet.drive.api.feature;

import javax.annotation.Nonnull;

/**
 * Feature for refreshing DriveEntry metadata, with the extension name "reindex".
 */
public interface ReindexFeature extends DriveFeature {

    @Override
    default @Nonnull String getExtensionName() {
        return "reindex";
    }
    
    /**
     * Refresh the metaData of the DriveEntries.
     */
    void refreshMetaData();
}
