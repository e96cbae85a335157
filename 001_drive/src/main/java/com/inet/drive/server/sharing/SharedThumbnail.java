/*
 * Wraps a Thumbnail so the image and its timestamp are read with this share id set on
 * PersistencePermissionChecker. The id is cleared again in a finally block after each read.
 */
package com.inet.drive.server.sharing;

import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.persistence.PersistencePermissionChecker;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a {@link Thumbnail} for access via a specific share.
 */
public class SharedThumbnail implements Thumbnail
{

    private final String    shareId;

    private final Thumbnail delegate;

    /**
     * @param shareId the id of the share
     * @param delegate delegate
     */
    public SharedThumbnail( String shareId, Thumbnail delegate )
    {
        this.shareId = shareId;
        this.delegate = delegate;
    }

    @Override
    public @Nullable InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        try
        {
            // Clearing in finally resets the id even when the read throws. The returned stream is
            // obtained while the id is still set.
            PersistencePermissionChecker.setCurrentShareId( shareId );
            return delegate.getThumbnail( size );
        }
        finally
        {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        try
        {
            PersistencePermissionChecker.setCurrentShareId( shareId );
            return delegate.getThumbnailTimestamp( size );
        }
        finally
        {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    @Override
    public void resetThumbnails( @Nullable Size... sizes )
    {
        // Passed straight through with no share id set.
        delegate.resetThumbnails( sizes );
    }
}
