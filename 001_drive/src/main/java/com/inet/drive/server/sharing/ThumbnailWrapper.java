/*
 * Wraps a Thumbnail so that fetching a thumbnail image runs with this share id set in
 * PersistencePermissionChecker, then resets it to null rather than restoring any earlier value.
 * The timestamp lookup and thumbnail reset pass straight through without setting that id.
 */
package com.inet.drive.server.sharing;

import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.persistence.PersistencePermissionChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ThumbnailWrapper implements Thumbnail {

    private final String shareId;

    private final Thumbnail thumbnail;

    /**
     * @param shareId the id of the shared entry
     * @param thumbnail the {@link Thumbnail} feature of the shared entry
     */
    public ThumbnailWrapper(String shareId, Thumbnail thumbnail) {
        this.shareId = shareId;
        this.thumbnail = thumbnail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable InputStream getThumbnail(@Nonnull Size size) throws MalformedURLException, IOException {
        // The finally block clears the id even when the delegate throws, so the share context does
        // not carry over into later calls.
        try {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            return thumbnail.getThumbnail( size );
        } finally {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getThumbnailTimestamp(@Nonnull Size size) {
        // No share id is set here, so the delegate runs without share context.
        return thumbnail.getThumbnailTimestamp( size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetThumbnails(@Nullable Size... sizes) {
        thumbnail.resetThumbnails( sizes );
    }
}
