package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the generation and retrieval of thumbnails for files.
 */
@InternalApi
public interface Thumbnail extends DriveFeature {

    /**
     * The available thumbnail sizes.
     */
    @InternalApi
    public enum Size {

        /**
         * The constant name carries the pixel count that getSize returns, e.g. px512 gives 512.
         */
        px96(96),

        px512(512);

        private int size;

        private Size(int size) {
            this.size = size;
        }

        /**
         * @return the number of pixels
         */
        public int getSize() {
            return size;
        }

    }

    /**
     * A constant for {@link #getThumbnail(Size)} that means that the thumbnail will be available later.
     */
    public static final InputStream WILL_RENDER_ASYNC = new InputStream() {

        // One shared stream that is always at end; read returns -1 at once. Callers compare
        // against WILL_RENDER_ASYNC by identity to tell a pending render from real content.
        @Override
        public int read() throws IOException {
            return -1;
        }
    };

    /**
     * @return the name of the interface-based extension point
     */
    @Override
    @Nonnull
    public default String getExtensionName(){
        // Fixed extension name inherited by every thumbnail implementation.
        return "thumbnail";
    }

    /**
     * @param size the size of the thumbnail
     * @return the content for the thumbnail
     */
    @Nullable
    public InputStream getThumbnail(@Nonnull Thumbnail.Size size) throws MalformedURLException, IOException;

    /**
     * @param size the size of the thumbnail
     * @return the timestamp when a thumbnail was generated the last time
     */
    public long getThumbnailTimestamp(@Nonnull Thumbnail.Size size);

    /**
     * Method for resetting the thumbnails.
     *
     * @param size the thumbnails which should be reset
     */
    public void resetThumbnails(@Nullable Thumbnail.Size... size);

}
