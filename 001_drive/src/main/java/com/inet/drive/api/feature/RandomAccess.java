package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Version of a {@link DriveFeature} which enables random read access to an entry
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface RandomAccess extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the random access feature. getRandomAccess may return null.
        // A returned instance belongs to the caller, who must close it.
        return "randomaccess";
    }

    /**
     * Create a RandomAccessRead instance for reading data.
     * <p>
     * The RandomAccess instance must be closed if not needed anymore.
     * </p>
     *
     * @return a RandomAccessRead instance for this entry, or null
     * @throws IOException on io error
     */
    @Nullable
    RandomAccessRead getRandomAccess() throws IOException;

}
