package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.thread.ServerLock;

import javax.annotation.Nonnull;

/**
 * Version of a {@link DriveFeature} which manages locks of a entry
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Lock extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the lock feature.
        return "lock";
    }

    /**
     * Acquire a lock in a synchronous manner. The timeout of the lock depend on the drive. Returns null if
     * this entry is already locked.
     *
     * @return a lock for access of this entry, or null
     */
    default ServerLock tryLock()
    {
        // Passes 0 milliseconds. How tryLock(long) treats 0 is up to the implementation. A null
        // result in both variants means the entry is already locked.
        return tryLock( 0 );
    }

    /**
     * Acquire a lock in a synchronous manner for the given millis. The timeout of the lock
     * depend on the drive. Returns null if this entry is already locked.
     *
     * @param mills after the given milliseconds the lock expires
     * @return a lock for access of this entry, or null
     */
    ServerLock tryLock( long mills );

    /**
     * true, if this entry is currently locked.
     *
     * @return true, if this entry is currently locked
     */
    boolean isLocked();
}
