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
 * Feature implementation for the thumbnail feature.
 */
public class ThumbnailManager implements Thumbnail {

    @Nonnull
    private PersistentDriveEntry entry;

    /**
     * base bin data if a preview does not exist.
     */
    private static @Nonnull byte[] noPreviewMarker = "NO_PREVIEW".getBytes();

    /**
     * base bin data if a preview exists.
     */
    private static @Nonnull byte[] hasPreviewMarker = "HASPREVIEW".getBytes();

    /**
     * send by {@link #resetThumbnails(Size...)} to mark that a preview should be rerendered.
     */
    private static @Nonnull byte[] refreshRequestMarker = "REFRESHREQ".getBytes();

    //
    // this two are for the optimization to not try to run a preview generation all the time
    //

    /**
     * Indicate if a stored thumbnail entry was found or written.
     */
    private boolean hasEntry;

    /**
     * Indicate if the stored thumbnail entry was known to be empty.
     */
    private boolean contentEmpty = true;

    /**
     * State of the entry at which a thumbnail render failed; no new render is tried until the entry changes.
     */
    private ThumbnailState failedState;

    /**
     * Buffer that a calculation is in process.
     */
    private Set<Size> pendingSizes = Collections.synchronizedSet( new HashSet<>() );

    /**
     * creates a new instance
     *
     * @param entry the entry with with this feature is connected
     */
    public ThumbnailManager( @Nonnull PersistentDriveEntry entry )
    {
        this.entry = entry;
    }

    /**
     * Get the InputStream with the thumbnail image. This may generate the preview.
     *
     * @param size the size if requested
     * @return the stream, may has the value {@link Thumbnail#WILL_RENDER_ASYNC}
     * @throws IOException if any exception occur during stream handling
     * @see Thumbnail#WILL_RENDER_ASYNC
     */
    @Override
    public @Nullable InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        entry.checkReadAccess();

        // After a failed render no new attempt is made while the content size and the MODIFIED
        // timestamp stay the same.
        if( failedState != null )
        {
            // check that entry was changed since failed
            if( new ThumbnailState( entry ).equals( failedState ) )
            {
                return null;
            }

            failedState = null;
        }

        String key = thumbnailKey( size );
        PersistenceEntry entryResolve = Persistence.getRecoveryEnabledInstance().resolve( key );

        if( entryResolve.exists() )
        {
            hasEntry = true;
            // an empty entry means that the content itself is used as thumbnail
            if( entryResolve.size() <= 0 )
            {
                contentEmpty = true;
                // Without a Content feature the result is null.
                return entry.executeFeature( Content.class, Content::getInputStream, () -> null );
            }
            else
            {
                contentEmpty = false;
                // high change that is has the marker include but we need to test it
                InputStream entryInputStream = null;
                try
                {
                    entryInputStream = entryResolve.getInputStream();
                    if( entryInputStream == null )
                    {
                        return null;
                    }

                    // this prevent perform a copy here
                    entryInputStream.mark( hasPreviewMarker.length );

                    // All three markers are ten bytes long, so one read of hasPreviewMarker.length
                    // bytes tests each of them; shorter stored data matches none and is reset.
                    byte[] readBytes = entryInputStream.readNBytes( hasPreviewMarker.length );
                    if( Arrays.equals( hasPreviewMarker, readBytes ) )
                    {
                        // The stream now stands after the marker, so the caller reads only the
                        // image data.
                        return entryInputStream;
                    }

                    // the explicit marker means that no preview can be created
                    if( Arrays.equals( noPreviewMarker, readBytes ) )
                    {
                        entryInputStream.close();
                        return null;
                    }

                    if( Arrays.equals( refreshRequestMarker, readBytes ) )
                    {
                        entryInputStream.close();
                        // The old data stays in place until savePreview overwrites it.
                        return createThumbnail( size );
                    }

                    // Reset needs mark support; a stream without it throws here and the catch
                    // falls through to a new render.
                    entryInputStream.reset();

                    // stored data without a marker is returned as is
                    return entryInputStream;
                }
                catch( Exception e )
                {
                    // ignore
                    if( entryInputStream != null )
                    {
                        // Any read failure ends in a fresh render below instead of an exception.
                        entryInputStream.close();
                    }
                }
            }
        }

        return createThumbnail( size );
    }

    /**
     * Compile and render the thumbnail.
     *
     * @param size the size of the thumbnail if requested
     * @return the stream with the thumbnail data
     */
    private InputStream createThumbnail( @Nonnull Size size )
    {
        List<DriveFileTypeHandler> handlers = DriveUtils.getDriveTypeHandler();
        // The fallback is 1 when the entry has no Content feature, so such entries skip the
        // empty-content shortcut and still reach the handlers.
        long contentSize = entry.executeFeature( Content.class, Content::getSize, entry.hasFeature( Content.class ) ? 0L : 1L );
        if( contentSize == 0 )
        {
            // no thumbnail for empty content
            return null;
        }

        // The first accepting handler decides; a later one is tried only if an earlier one throws.
        for( DriveFileTypeHandler fileHandler : handlers )
        {
            if( !fileHandler.acceptFileTyp( entry, DriveFileTypeHandler.FEATURE.thumbnail ) )
            {
                continue;
            }

            try
            {
                if( fileHandler.thumbnailNeedCache( entry ) )
                {
                    // A render for this size is already running, so null is returned instead of
                    // starting another.
                    if( pendingSizes.contains( size ) )
                    {
                        return null;
                    }
                    // async since can take some time
                    ThumbnailState oldState = new ThumbnailState( entry );
                    pendingSizes.add( size );
                    // Renders in a sub thread under a privileged-account session; the caller gets
                    // WILL_RENDER_ASYNC and later requests read the stored result.
                    ThreadPool.DEFAULT.startSubThread( () -> {
                        try
                        {
                            PreviewGenerator.ImagePreview asyncCreatedPreview = fileHandler.getThumbnail( entry, size, false );
                            savePreview( asyncCreatedPreview, size );
                        }
                        catch( Throwable th )
                        {
                            // check if we have a metadata change. In this case is does not make sense to
                            // disable rendering of the preview since we would have to wait for a change
                            // and this could mist.
                            ThumbnailState currentState = new ThumbnailState( entry );
                            // failedState is set only if the entry did not change during the
                            // render; otherwise the next request retries at once.
                            if( currentState.equals( oldState ) )
                            {
                                failedState = currentState;
                                DrivePlugin.LOGGER.warn( th );
                            }
                            // Fired even on failure so observers of the async render are told it
                            // ended.
                            entry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL, new DriveObserver.EventType.ThumbnailEvent( entry, size ) );
                        }
                        finally
                        {
                            // Always cleared, so a failing render does not block this size for
                            // good.
                            pendingSizes.remove( size );
                        }
                    }, new BaseRunnableSession( UserManager.PRIVILEGED_ACCOUNT_ID ) );

                    return Thumbnail.WILL_RENDER_ASYNC;
                }

                // handler does his own caching

                // A null adhoc result is final; no other handler is tried.
                return fileHandler.getAdhocThumbnail( entry, size, false ); // return even if null
            }
            catch( Throwable th )
            {
                // A throwing handler is logged and the next accepting handler gets its turn.
                DrivePlugin.LOGGER.warn( "Create thumbnail", th );
            }

        }

        return null;
    }

    /**
     * Create the thumbnail storage key for the given size.
     *
     * @param size the size to get the key for
     * @return the key that can be used to read the preview
     */
    private @Nonnull String thumbnailKey( Size size )
    {
        // Storage key K and size S give "K.thumbnail-S", one record per size.
        return entry.storagePath() + ".thumbnail-" + size.name();
    }

    /**
     * Get the timestamp of the thumbnail.
     *
     * @param size the size of the thumbnail to check
     * @return the timestamp or -1 if the thumbnail does not exist
     */
    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        String key = thumbnailKey( size );
        PersistenceEntry entryResolve = Persistence.getRecoveryEnabledInstance().resolve( key );

        // A stored record takes precedence over the failure and empty-content checks.
        if( entryResolve.exists() )
        {
            return entryResolve.lastModified();
        }

        if( failedState != null )
        {
            // A fixed value distinct from -1, reported while rendering is blocked by a failure.
            return 1;
        }

        // An empty record was seen, so the content itself serves as the thumbnail and its
        // modification time is used.
        if( contentEmpty && hasEntry )
        {
            // high change we have a content but not loaded
            return entry.getLastModified();
        }

        return -1;
    }

    /**
     * Save a preview as a thumbnail.
     *
     * @param preview the preview to save
     * @param size the size of the thumbnail
     */
    public void savePreview( PreviewGenerator.ImagePreview preview, @Nonnull Size size )
    {
        String thumbnailKey = thumbnailKey( size );
        PersistenceEntry entryResolve = Persistence.getRecoveryEnabledInstance().resolve( thumbnailKey );
        // All writes below happen while the write lock for this key is held.
        try( ServerLock writeLock = Persistence.getRecoveryEnabledInstance().getWriteLock( thumbnailKey, 2000 ) )
        {

            if( preview == null )
            {
                // The marker makes later reads return null without rendering again.
                entryResolve.setBytes( noPreviewMarker );
            }
            else if( !preview.hasPreviewImage() )
            {
                // An empty record tells getThumbnail to serve the content itself.
                entryResolve.setBytes( new byte[0] );
            }
            else
            {
                // if writing the preview failed then we should not retry it over and over
                try( OutputStream os = entryResolve.getOutputStream() )
                {
                    // The marker comes first so getThumbnail can tell image data apart from the
                    // other markers.
                    os.write( hasPreviewMarker );
                    preview.writeTo( os );
                }
                catch( IOException ex )
                {
                    // A failed write blocks new renders until the entry changes, and no event is
                    // fired.
                    DrivePlugin.LOGGER.debug( ex );
                    this.failedState = new ThumbnailState( entry );
                    return;
                }
                finally
                {
                    // Set even when the write failed.
                    hasEntry = true;
                }
            }
        }

        entry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL, new DriveObserver.EventType.ThumbnailEvent( entry, size ) );
    }

    /**
     * Reset the thumbnails for the given or all sizes.
     *
     * @param sizes all sizes to reset or null for all sizes
     */
    @Override
    public void resetThumbnails( Size... sizes )
    {
        Size[] sizesToRemove = sizes;
        // Null or no sizes means all sizes.
        if( sizesToRemove == null || sizesToRemove.length == 0 )
        {
            sizesToRemove = Size.values();
        }
        for( Size size : sizesToRemove )
        {
            String key = thumbnailKey( size );
            PersistenceEntry entryResolve = Persistence.getRecoveryEnabledInstance().resolve( key );
            // Only existing records are marked; a missing one is rendered on its next request
            // anyway.
            if( entryResolve.exists() )
            {
                // Overwriting with the refresh marker instead of deleting makes getThumbnail
                // render again on the next read.
                entryResolve.setBytes( refreshRequestMarker );
            }
        }
        // Clearing the failure lets the next request try again.
        failedState = null;

        // The event names the first given size, or null when all sizes were reset.
        entry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL,
                               new DriveObserver.EventType.ThumbnailEvent( entry, sizes != null && sizes.length > 0 ? sizes[0] : null ) );

    }

    /**
     * Class to track the state of a entry
     */
    private class ThumbnailState
    {
        private long size;

        private long modified;

        /**
         * creates a new instance
         *
         * @param entry the entry to check
         */
        public ThumbnailState( @Nonnull DriveEntry entry )
        {
            // -1 stands for an entry without Content, and below for one without a MODIFIED
            // timestamp; states are equal only when both values match.
            size = entry.executeFeature( Content.class, ( Content c ) -> c.getSize(), -1l );
            @Nullable
            Long timestamp = entry.getMetaData( MetaData.MODIFIED );
            modified = timestamp == null ? -1 : timestamp.longValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Built from the same two fields as equals, so equal states hash alike.
            result = prime * result + Objects.hash( modified, size );
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( @Nullable Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( !( obj instanceof ThumbnailManager.ThumbnailState ) )
            {
                return false;
            }
            ThumbnailState other = (ThumbnailState)obj;
            if( modified != other.modified )
            {
                return false;
            }
            if( size != other.size )
            {
                return false;
            }
            return true;
        }

    }

}
