/*
 * Caches thumbnails for one persistent drive entry under one persistence key per size. Each stored
 * entry holds a 10-byte marker followed by image bytes, or is empty. getThumbnail reads the stored
 * entry and acts on its marker. When nothing usable is stored, it falls back to renderThumbnail,
 * which asks the file type handlers either for an ad hoc image or for a background render; the
 * background render stores its result through writeThumbnail, which notifies observers.
 * resetThumbnails overwrites existing entries with the refresh marker so the next read renders
 * again. A failure stamp stops repeated renders until the file's size or modification time
 * changes.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the thumbnails of a drive entry in the persistence.
 */
public class ThumbnailStore implements Thumbnail
{
    /**
     * The entry whose storage path prefixes every thumbnail key and whose access check and content
     * back all reads.
     */
    @Nonnull
    private PersistentDriveEntry driveEntry;

    /**
     * Marker in the file if for this file is no preview available
     */
    private static byte @Nonnull [] noPreviewMarker = "NO_PREVIEW".getBytes();
    /**
     * Marker in the file if for this file is a preview available.
     */
    private static byte @Nonnull [] hasPreviewMarker = "HASPREVIEW".getBytes();
    /**
     * Marker in the file if the preview should be refreshed.
     */
    private static byte @Nonnull [] refreshMarker = "REFRESHREQ".getBytes();

    /**
     * Set once a persisted thumbnail entry has been seen or written; getThumbnailTimestamp
     * combines it with contentEmpty.
     */
    private boolean thumbnailExists = false;

    /**
     * True when the last read found an empty entry, meaning the file content itself serves as the
     * thumbnail.
     */
    private boolean contentEmpty = true;

    /**
     * Size and modification snapshot taken at the last failed render. While the entry still
     * matches it, getThumbnail returns null without rendering. It is also written from the
     * background render thread.
     */
    private ThumbnailStamp failedStamp = null;

    /**
     * Sizes with a background render in flight. Entries are removed in a finally block, so a
     * failed render does not block later attempts.
     */
    private Set<Thumbnail.Size> pendingSizes = Collections.synchronizedSet(new HashSet<Thumbnail.Size>());

    /**
     * Create a ThumbnailStore for a file.
     *
     * @param driveEntry the file
     */
    public ThumbnailStore( @Nonnull PersistentDriveEntry driveEntry )
    {
        this.driveEntry = driveEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        driveEntry.checkReadAccess();

        if( failedStamp != null )
        {
            // If the file is unchanged since the failure, give up at once. If it changed, clear
            // the stamp and try again.
            if( new ThumbnailStamp( driveEntry ).equals( failedStamp ) )
            {
                return null;
            }
            failedStamp = null;
        }

        @Nonnull
        String key = getThumbnailKey( size );
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve( key );
        if( entry.exists() )
        {
            thumbnailExists = true;
            // writeThumbnail stores a zero-length entry when the preview has no separate image.
            // The content stream is then returned, or null when the entry has no Content feature.
            if( entry.size() <= 0 )
            {
                contentEmpty = true;
                return driveEntry.executeFeature( Content.class, Content::getInputStream, () -> null );
            }
            contentEmpty = false;
            InputStream inputStream = null;
            try
            {
                inputStream = entry.getInputStream();
                if( inputStream == null )
                {
                    return null;
                }
                // The mark limit equals the marker length, so the reset below can return to the
                // start after reading exactly one marker.
                inputStream.mark( hasPreviewMarker.length );
                byte[] data = inputStream.readNBytes( hasPreviewMarker.length );

                if( Arrays.equals( hasPreviewMarker, data ) )
                {
                    // The stream is returned positioned after the header, so the caller reads only
                    // image bytes and must close it.
                    return inputStream;
                }

                if( Arrays.equals( noPreviewMarker, data ) )
                {
                    inputStream.close();
                    return null;
                }
                if( Arrays.equals( refreshMarker, data ) )
                {
                    inputStream.close();
                    // A refresh marker comes from resetThumbnails, so the stored image is
                    // discarded and rendered again.
                    return renderThumbnail( size );
                }
                // reset if neither noPreview, nor refreshMarker, nor hasPreviewMarker. Unexplained data is assumed to belong to a preview.
                inputStream.reset();
                return inputStream;
            }
            catch( Exception e )
            {
                // On a read failure the stream is closed and control falls through to a fresh
                // render.
                if( inputStream != null )
                {
                    inputStream.close();
                }
            }
        }

        return renderThumbnail( size );
    }

    private InputStream renderThumbnail( @Nonnull Size size )
    {
        List<DriveFileTypeHandler> handlers = DriveUtils.getDriveTypeHandler();
        // The fallback is 0 for entries with the Content feature and 1 otherwise. Empty content
        // therefore yields no thumbnail, while entries without content still reach the handlers.
        long size2 = driveEntry.executeFeature( Content.class, Content::getSize, driveEntry.hasFeature( Content.class ) ? 0L : 1L );
        if( size2 == 0 )
        {
            return null;
        }
        // Handlers are tried in list order. The first accepting handler that does not throw
        // decides the result; a throwing handler is logged and the next one is tried.
        for( DriveFileTypeHandler driveFileTypHandler : handlers )
        {
            if( !driveFileTypHandler.acceptFileTyp( driveEntry, DriveFileTypeHandler.FEATURE.thumbnail ) )
            {
                continue;
            }
            try
            {
                if( driveFileTypHandler.thumbnailNeedCache( driveEntry ) )
                {
                    // A second request for the same size during a render returns null instead of
                    // starting a duplicate render.
                    if( pendingSizes.contains( size ) )
                    {
                        // no second rendering until finished
                        return null;
                    }

                    // Snapshot taken before rendering, so a failure can be blamed on the file only
                    // if the file did not change meanwhile.
                    ThumbnailStamp beforeThumbnail = new ThumbnailStamp( driveEntry );
                    pendingSizes.add( size );
                    // Runs under the privileged account session. writeThumbnail persists the
                    // handler's result and sends the THUMBNAIL event.
                    ThreadPool.DEFAULT.startSubThread( () -> {
                        try
                        {
                            writeThumbnail( driveFileTypHandler.getThumbnail( driveEntry, size, false ), size );
                        }
                        catch( Throwable e )
                        {
                            /* If the file has not changed while rendering, then remember the failure and don't render it again */
                            ThumbnailStamp afterThumbnail = new ThumbnailStamp( driveEntry );
                            if( afterThumbnail.equals( beforeThumbnail ) )
                            {
                                failedStamp = afterThumbnail;
                                DrivePlugin.LOGGER.warn( e );
                            }
                            // Observers are notified on failure too, so anything waiting for the
                            // asynchronous result stops waiting.
                            driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL,
                                                                    new DriveObserver.EventType.ThumbnailEvent( driveEntry, size ) );
                        }
                        finally
                        {
                            pendingSizes.remove( size );
                        }
                    }, new BaseRunnableSession( UserManager.PRIVILEGED_ACCOUNT_ID ) );

                    // Tells the caller the image will arrive later, announced by a THUMBNAIL
                    // event.
                    return WILL_RENDER_ASYNC;
                }

                // Ad hoc thumbnails are returned directly and never persisted.
                return driveFileTypHandler.getAdhocThumbnail( driveEntry, size, false );
            }
            catch( Throwable e )
            {
                DrivePlugin.LOGGER.warn( "Create thumbnail", e );
            }
        }
        return null;

    }

    @Nonnull
    private String getThumbnailKey( Size size )
    {
        // The size constant's name is appended to the entry's storage path, giving each size its
        // own key.
        return driveEntry.storagePath() + ".thumbnail-" + size.name();
    }

    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        String key = getThumbnailKey( size );
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve( key );
        if( entry.exists() )
        {
            return entry.lastModified();
        }
        else if( failedStamp != null )
        {
            // Returned when no entry is stored but a render failed.
            return 1;
        }
        else
        {
            // When the content serves as the thumbnail, the file's modification time is returned;
            // otherwise -1 means no thumbnail.
            return contentEmpty && thumbnailExists ? driveEntry.getLastModified() : -1;
        }
    }

    /**
     * Write the {@link PreviewGenerator.ImagePreview} to the persistence.
     * <p>
     * if there is no preview, then the file contains the no preview marker, see
     * {@link #getThumbnail(Size)}
     *
     * @param previewImage the preview image
     * @param size the size of the image
     */
    public void writeThumbnail( PreviewGenerator.ImagePreview previewImage, @Nonnull Size size )
    {
        String key = getThumbnailKey( size );
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve( key );
        // The write lock on the key is held around the whole write, so concurrent writers of the
        // same size do not interleave.
        try( ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock( key, 1000 ) )
        {
            if( previewImage == null )
            {
                // A null preview is stored as the no-preview marker, so later reads return null
                // without rendering.
                entry.setBytes( noPreviewMarker );
            }
            else if( !previewImage.hasPreviewImage() )
            {
                // An empty entry makes getThumbnail return the file content itself.
                entry.setBytes( new byte[0] );
            }
            else
            {
                try( OutputStream outputStream = entry.getOutputStream() )
                {
                    // The marker is written first so getThumbnail can tell a real image from the
                    // other markers.
                    outputStream.write( hasPreviewMarker );
                    previewImage.writeTo( outputStream );
                }
                catch( IOException e )
                {
                    DrivePlugin.LOGGER.debug( e );
                    // On a write error the failure is recorded and the method returns without
                    // notifying observers.
                    failedStamp = new ThumbnailStamp( driveEntry );
                    return;
                }
                finally
                {
                    // Set whether or not the write succeeded.
                    thumbnailExists = true;
                }
            }
        }
        driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL,
                                                new DriveObserver.EventType.ThumbnailEvent( driveEntry, size ) );
    }

    @Override
    public void resetThumbnails( Size... sizes )
    {
        // Passing no sizes, or null, resets every size.
        Size[] resetSizes = sizes;
        if( resetSizes == null || resetSizes.length == 0 )
        {
            resetSizes = Size.values();
        }
        for( Size size : resetSizes )
        {
            @Nonnull
            String key = getThumbnailKey( size );
            PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve( key );
            if( entry.exists() )
            {
                // Only existing entries are marked; missing ones are rendered on the next read
                // anyway.
                entry.setBytes( refreshMarker );
            }
        }
        // Clearing the failure lets the next read attempt a render even if the file is unchanged.
        failedStamp = null;

        // The event carries the first given size, or null when all sizes were reset.
        driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL,
                                                new DriveObserver.EventType.ThumbnailEvent( driveEntry, sizes != null && sizes.length > 0 ? sizes[0] : null ) );
    }

    /**
     * Value snapshot of the entry's content size and modification time. Equality of two snapshots
     * means the file is considered unchanged.
     */
    private class ThumbnailStamp
    {

        private long size;

        private long lastModified;

        /**
         * Create new {@link ThumbnailStamp}
         *
         * @param entry the file entry
         */
        public ThumbnailStamp( @Nonnull DriveEntry entry )
        {
            // Either value becomes -1 when the Content feature or the modified metadata is absent.
            this.size = entry.executeFeature( Content.class, Content::getSize, -1L );
            Long modified = entry.getMetaData( MetaData.MODIFIED );
            this.lastModified = modified != null ? modified.longValue() : -1;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Hashes the same two fields that equals compares, keeping both consistent.
            result = prime * result + Objects.hash( lastModified, size );
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( @Nullable Object obj )
        {
            if( this == obj )
                return true;
            if( !( obj instanceof ThumbnailStamp other ) )
                return false;
            return lastModified == other.lastModified && size == other.size;
        }

    }

}
