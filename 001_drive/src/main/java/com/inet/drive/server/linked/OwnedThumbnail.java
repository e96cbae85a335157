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
 * A Version of the Thumbnail that uses the account of the mount owner in order to access the sources
 * of this entry.
 */
public class OwnedThumbnail implements Thumbnail
{
    @Nonnull
    private final Thumbnail thumbnail;

    @Nonnull
    private final DriveEntry entry;

    /**
     * @param thumbnail the thumbnail
     * @param entry the entry
     */
    public OwnedThumbnail( @Nonnull Thumbnail thumbnail, @Nonnull DriveEntry entry )
    {
        this.thumbnail = thumbnail;
        this.entry = entry;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Thumbnail#getThumbnail(com.inet.drive.api.feature.Thumbnail.Size)
     */
    @Override
    public @Nullable InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        // check access permission
        LinkUtils.checkReadAccess( entry );

        // get thumbnail using account of the mount owner
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        // An entry without a mount feature gets no thumbnail at all, rather than one read under
        // the caller's account.
        if( mount != null ) {
            // The owner scope ends as soon as the stream is returned, so only opening the stream
            // runs as the owner.
            try( UserAccountScope ignore = UserAccountScope.create( mount.getOwner() ) ) {
                return thumbnail.getThumbnail( size );
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Thumbnail#getThumbnailTimestamp(com.inet.drive.api.feature.Thumbnail.Size)
     */
    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        // Timestamp and reset pass straight through, with no read check and no owner scope.
        return thumbnail.getThumbnailTimestamp( size );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.drive.api.feature.Thumbnail#resetThumbnails(com.inet.drive.api.feature.Thumbnail.Size[])
     */
    @Override
    public void resetThumbnails( @Nullable Size... sizes )
    {
        thumbnail.resetThumbnails( sizes );
    }

}
