package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Thumbnail interface allows to manage thumbnail (preview image) for a DriveEntry.
 */
@InternalApi
public interface Thumbnail extends DriveFeature {

    /**
     * Size of the thumbnail.
     */
    @InternalApi
    enum Size {
        /**
         * Each constant carries its edge length in pixels, which getSize returns.
         */
        px96(96),
        px512(512);

        private int pixelSize;

        Size(int pixelSize){
            this.pixelSize = pixelSize;
        }

        public int getSize() {
            return pixelSize;
        }
    }

    /**
     * InputStream instance, it is a marker to show to the client that the thumbnail will be send asynchron.
     */
    InputStream WILL_RENDER_ASYNC = new InputStream() {
        // This stream is always empty because read returns -1 at once. Callers must detect the
        // marker by identity (==) instead of reading it.
        @Override
        public int read() throws IOException {
            return -1;
        }
    };

    @Override
    default @Nonnull String getExtensionName() {
        // Fixed extension name for thumbnails. Implementations inherit it unless they override it.
        return "thumbnail";
    }

    /**
     * Get the thumbnail.
     *
     * @param size the size of the thumbnail that is needed
     * @return an InputStream of the thumbnail, WILL_RENDER_ASYNC or null
     * @throws MalformedURLException when the storage URL has an invalid format.
     * @throws IOException on access errors.
     */
    @Nullable InputStream getThumbnail( @Nonnull Size size ) throws MalformedURLException, IOException;

    /**
     * Get the timestamp of the thumbnail.
     *
     * @param size the size of the thumbnail that is needed
     * @return the timestamp of the thumbnail
     */
    long getThumbnailTimestamp( @Nonnull Size size );

    /**
     * Reset the thumbnails for the given sizes.
     *
     * @param sizes the sizes of the thumbnails to reset
     */
    void resetThumbnails( @Nullable Size... sizes );
}
