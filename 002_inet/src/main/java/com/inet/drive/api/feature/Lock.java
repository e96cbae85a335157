package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.thread.ServerLock;

import javax.annotation.Nonnull;

/**
 * Lock for a drive entry.
 */
@InternalApi
public interface Lock extends DriveFeature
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
        // Fixed feature name that every Lock implementation inherits.
        return "lock";
    }

    /**
     * Lock this drive entry. This method does not block when the entry is already locked.
     *
     * @return the new lock. Use {@link ServerLock#getLockID()} to check that the lock is acquired.
     */
    default ServerLock tryLock()
    {
        // A maximum wait of 0 ms makes this a single attempt that does not block. The returned
        // lock may not be held, so check its lock ID before relying on it.
        return tryLock( 0 );
    }

    /**
     * Lock this drive entry.
     *
     * @param maxTimeMS maximal time in millisecond the method is blocked.
     * @return the new lock. Use {@link ServerLock#getLockID()} to check that the lock is acquired.
     */
    ServerLock tryLock( long maxTimeMS );

    /**
     * Get a lock status of this drive entry.
     *
     * <p>
     * The check is local and does not check if there is lock in another server instance.
     * </p>
     * @return true if the entry has a lock
     */
    boolean isLocked();

}
