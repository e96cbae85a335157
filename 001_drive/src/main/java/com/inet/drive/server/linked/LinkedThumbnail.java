package com.inet.drive.server.linked;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Proxy Implementation of a {@link Thumbnail} for a {@link LinkedEntry}.<br>
 * It will wrap the realThumbnail of the linked entry.
 */
public class LinkedThumbnail implements Thumbnail
{

    @Nonnull
    private final Thumbnail realThumbnail;

    @Nonnull
    private final DriveEntry entry;

    /**
     * Create a new instance of LinkedThumbnail
     * @param realThumbnail the realThumbnail to wrap.
     * @param entry the entry to generate the thumbnails.
     */
    public LinkedThumbnail( @Nonnull Thumbnail realThumbnail, @Nonnull DriveEntry entry )
    {
        this.realThumbnail = realThumbnail;
        this.entry = entry;
    }

    /**
     * Reads the realThumbnail entry in the wanted size in the scope of the mount owner.
     *
     * @param size the desired size.
     * @return a stream of the image data or <code>null</code> if the entry has no mount or the thumbnail could not be generated.
     * @throws IOException if creating the thumbnail data failed
     */
    @Nullable
    @Override
    public InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        // Read access is checked as the calling user before switching to the mount owner.
        LinkedSupport.checkReadAccess( entry );
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        if (mount != null)
        {
            // Runs as the mount owner, taken from the entry's Mount feature, not as the calling
            // user.
            try (UserAccountScope scope = UserAccountScope.create( mount.getOwner() ))
            {
                return realThumbnail.getThumbnail( size );
            }
        }
        // An entry without a mount gets no thumbnail; the wrapped thumbnail is not asked.
        return null;
    }

    /**
     * Returns the cache timestamp of the requested realThumbnail.
     *
     * @param size the desired size.
     * @return the timestamp of the wrapped thumbnail.
     */
    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        // Forwarded without an access check or a user scope.
        return realThumbnail.getThumbnailTimestamp( size );
    }

    /**
     * Delete realThumbnail cache entries for the given sizes of the wrapped thumbnail.
     *
     * @param size sizes to delete.
     */
    @Override
    public void resetThumbnails( @Nullable Size... size )
    {
        // Forwarded without an access check or a user scope.
        realThumbnail.resetThumbnails( size );
    }

}
