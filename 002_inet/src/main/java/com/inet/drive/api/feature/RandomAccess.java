package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Random access for files.
 */
@InternalApi
public interface RandomAccess extends DriveFeature
{

    /**
     * Gets the name of the feature.
     *
     * @return The feature name
     */
    @Override
    @Nonnull
    default String getExtensionName() {
        // Fixed feature name that every RandomAccess implementation inherits.
        return "randomaccess";
    }

    /**
     * returns {@code null} if there is no random access or permission to read the content.
     *
     * @return the RandomAccess
     * @throws IOException creating source instance cause an exception.
     */
    @Nullable
    public RandomAccessRead getRandomAccess() throws IOException;

}
