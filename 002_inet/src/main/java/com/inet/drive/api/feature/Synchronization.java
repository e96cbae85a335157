package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Handles the synchronization of the repository with some cloud service.
 */
@InternalApi
public interface Synchronization extends DriveFeature {

    /**
     * @return the name of the interface-based extension point
     */
    @Override
    @Nonnull
    public default String getExtensionName(){
        // Fixed name for this feature kind; implementations inherit it unless they override it.
        return "synchronization";
    }

    /**
     * @return the time when the last synchronization was performed
     */
    public long lastSynchronization();

    /**
     * Performs a synchronization of the repository.
     */
    public void synchronize();

}
