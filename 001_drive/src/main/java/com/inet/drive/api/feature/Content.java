package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveOperationConflictException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Version of a {@link DriveFeature} which enables content read/write access
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Content extends DriveFeature
{

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the content feature. Callers of getInputStream and
        // getOutputStream must handle null, which means the content is missing or access is not
        // allowed. Any stream that is returned belongs to the caller, who must close it.
        // setInputStream and getOutputStream may throw DriveOperationConflictException, which a
        // caller can handle by asking the user to confirm an overwrite.
        return "content";
    }

    /**
     * Get an InputStream with the content of this entry.
     * <p>
     * The stream returned should be closed once it has been read, i.e. in a try-with-resources statement.
     * </p>
     * <p>
     * Null is returned if the content of the entry does not exist or may not be read.
     * </p>
     *
     * @return an InputStream with the content of this entry, or null
     */
    @Nullable
    InputStream getInputStream();

    /**
     * Set an InputStream with the content of this entry.
     *
     * @param in an InputStream with the content of this entry
     * @param onFinished the upload listener, can be null
     * @throws DriveOperationConflictException if there was an update conflict like for Microsoft Sharepoint where an
     *             empty document gets uploaded. The UI module to this case and ask for a override confirmation.
     */
    void setInputStream( @Nonnull InputStream in, @Nullable UploadListener onFinished ) throws DriveOperationConflictException;

    /**
     * Get an OutputStream to write to the content of this entry.
     * <p>
     * The stream returned should be closed once it has been written, i.e. in a try-with-resources statement.
     * </p>
     * <p>
     * Null is returned if the content of the entry may not be written.
     * </p>
     *
     * @return an OutputStream to write to the content of this entry, or null
     * @throws DriveOperationConflictException if there was an update conflict like for Microsoft Sharepoint where an
     *             empty document gets uploaded. The UI module to this case and ask for a override confirmation.
     */
    @Nullable
    OutputStream getOutputStream() throws DriveOperationConflictException;

    /**
     * Get the size of the content.
     *
     * @return the size of the content
     */
    long getSize();
}
