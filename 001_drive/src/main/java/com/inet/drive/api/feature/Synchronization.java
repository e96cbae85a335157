package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Extension interface that supports the synchronization with other servers.
 */
@InternalApi
public interface Synchronization extends DriveFeature {

    @Override
    default @Nonnull String getExtensionName() {
        // Fixed extension name for this feature. Implementations inherit it unless they override
        // it.
        return "synchronization";
    }

    /**
     * Get the time of the last synchronization.
     * 
     * @return the time as timestamp of the last synchronization.
     */
    long lastSynchronization();

    /**
     * Synchronize with other servers.
     */
    void synchronize();
}
