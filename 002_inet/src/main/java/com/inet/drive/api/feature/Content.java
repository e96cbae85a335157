package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveOperationConflictException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data source that interfaces with content.
 */
@InternalApi
public interface Content extends DriveFeature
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
        // Fixed feature name that every Content implementation inherits. It must stay distinct
        // from the other feature names, such as "folder" or "randomaccess".
        return "content";
    }

    /**
     * Receive the file contents as a stream.
     *
     * @return The content as stream
     */
    @Nullable
    InputStream getInputStream();

    /**
     * Upload file
     *
     * @param inputStream The contents as stream
     * @param uploadListener the progress listener
     * @throws DriveOperationConflictException on a conflict while writing the content
     */
    void setInputStream( @Nonnull InputStream inputStream, @Nullable UploadListener uploadListener ) throws DriveOperationConflictException;

    /**
     * Get the OutputStream for file upload
     * @return the OutputStream
     * @throws DriveOperationConflictException on a conflict while writing the content
     */
    @Nullable
    OutputStream getOutputStream() throws DriveOperationConflictException;

    /**
     * The total size of the file in bytes.
     *
     * @return the total size
     */
    long getSize();
}
