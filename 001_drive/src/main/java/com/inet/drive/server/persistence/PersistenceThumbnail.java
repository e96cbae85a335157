/*
 * Serves and caches thumbnails for one drive entry, one persistence entry per size, next to the
 * entry's directory path. A cached value is either "HASPREVIEW" followed by image data,
 * "NO_PREVIEW" alone, empty (the file content itself is the thumbnail), or raw image bytes with no
 * marker. On a cache miss getThumbnail asks the file type handlers: a handler that needs a cache
 * gets a background job that stores its result through writeThumbnail and fires a THUMBNAIL event,
 * while the caller gets null for now. The instance flags set along these paths also drive
 * getThumbnailTimestamp and hasThumbnail.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link Thumbnail} implementation for a persistent drive entry.
 */
public class PersistenceThumbnail implements Thumbnail
{

    private PersistentDriveEntry entry;

    /**
     * Both markers are ten ASCII bytes, so reading hasPreviewMarker.length bytes once is enough to
     * test for either.
     */
    private static byte[] noPreviewMarker = "NO_PREVIEW".getBytes( );

    private static byte[] hasPreviewMarker = "HASPREVIEW".getBytes( );

    /**
     * Set when a stored thumbnail was found or an image was written; combined with emptyContent in
     * getThumbnailTimestamp.
     */
    private boolean hasCachedThumbnail = false;

    private boolean emptyContent = true;

    /**
     * True when the last thumbnail came from a handler's ad hoc path, which stores nothing;
     * hasThumbnail falls back to it.
     */
    private boolean adhocThumbnail = false;

    /**
     * Once set, nothing in this class clears it, so this instance stops trying to build
     * thumbnails.
     */
    private volatile boolean thumbnailFailed = false;

    /**
     * Guards against starting more than one background generation at a time for this entry.
     */
    private volatile boolean thumbnailGenerating = false;

    /**
     * Default constructor.
     * 
     * @param entry the drive entry to adapt
     */
    public PersistenceThumbnail( PersistentDriveEntry entry )
    {
        this.entry = entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public InputStream getThumbnail( @Nonnull Size size ) throws IOException
    {
        // The access check runs before any cached data or generation work is touched.
        entry.ensureReadAccess( );
        if( thumbnailFailed )
        { // do not try to create the thumbnail again
            return null;
        }
        String key = thumbnailKey( size );
        PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance( ).resolve( key );
        if( persistenceEntry.exists( ) )
        {
            hasCachedThumbnail = true;
            // A zero-length entry is what writeThumbnail stores when the preview has no image,
            // meaning the file's own content stands in as thumbnail.
            if( persistenceEntry.size( ) <= 0 )
            {
                emptyContent = true;
                return entry.getFeature( Content.class ).getInputStream( );
            }
            emptyContent = false;
            InputStream in = null;
            try
            {
                in = persistenceEntry.getInputStream( );
                // The mark lets reset rewind to the start when the first bytes turn out not to be
                // a marker.
                in.mark( hasPreviewMarker.length ); //Only mark the length of the marker so the stream can be reset if there is none.
                byte[] inBytes = in.readNBytes( hasPreviewMarker.length ); //Read the possible marker bytes.
                if( Arrays.equals( hasPreviewMarker, inBytes ) ) //Compare for equality
                {
                    return in; //Has preview -> return the stream positioned after the marker
                }
                else
                {
                    if( Arrays.equals( noPreviewMarker, inBytes ) )
                    { //No preview -> return null
                        in.close( );
                        return null;
                    }
                }
                // No marker found: the stored bytes are the image itself, so the stream is rewound
                // and returned whole.
                in.reset( ); //Reset InputStream
                return in; //return cached thumbnail
            }
            catch( Exception ex )
            {
                // A read failure closes the stream and falls through to the handler loop below, so
                // the thumbnail is rebuilt instead.
                if( in != null )
                {
                    in.close( );
                }
            }
        }

        // Only handlers that accept the file name are used; the first one that does not throw
        // decides the result.
        for( DriveFileTypeHandler handler : DriveUtils.getDriveTypeHandler( ) )
        {
            if( !handler.acceptFileTyp( entry.getName( ) ) )
            {
                continue;
            }
            try
            {
                if( handler.thumbnailNeedCache( entry ) )
                {
                    adhocThumbnail = false;
                    // Checking and setting the flag under the lock keeps two callers from both
                    // starting a job.
                    synchronized( this )
                    {
                        if( thumbnailGenerating )
                        {
                            return null;
                        }
                        thumbnailGenerating = true;
                    }
                    // The job runs under the privileged account; its result reaches clients
                    // through the THUMBNAIL event fired in writeThumbnail.
                    ThreadPool.DEFAULT.startSubThread( ( ) -> {
                        try
                        {
                            PreviewGenerator.ImagePreview preview = handler.getThumbnail( entry, size, false );
                            writeThumbnail( preview, size );
                        }
                        catch( Throwable e )
                        {
                            // Any failure during generation marks this instance as failed, which
                            // stops later calls from retrying.
                            thumbnailFailed = true;
                            DrivePlugin.LOGGER.error( e );
                        }
                        finally
                        {
                            // Cleared in finally so a new generation can start after success or
                            // failure.
                            thumbnailGenerating = false;
                        }
                    }, new BaseRunnableSession( UserManager.PRIVILEGED_ACCOUNT_ID ) );
                    return null;
                }
                else
                {
                    adhocThumbnail = true;
                    // Ad hoc thumbnails are built on every call and never stored.
                    return handler.getAdhocThumbnail( entry, size, false );
                }
            }
            catch( Throwable t )
            {
                // The error is logged and the loop moves on to the next accepting handler.
                DrivePlugin.LOGGER.error( "Create thumbnail", t );
            }
        }
        return null;
    }

    private String thumbnailKey( Size size )
    {
        // Each size gets its own key, so sizes are cached and checked independently.
        return entry.getDirectoryPath( ) + ".thumbnail-" + size.name( );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getThumbnailTimestamp( Size size )
    {
        String key = thumbnailKey( size );
        PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance( ).resolve( key );
        if( persistenceEntry.exists( ) )
        {
            // A stored entry wins over every flag below, so a failure time is only reported when
            // nothing is stored.
            return persistenceEntry.lastModified( );
        }
        if( thumbnailFailed )
        {
            // A fixed value of 1 marks a failed thumbnail, distinct from -1 for none.
            return 1;
        }
        if( emptyContent && hasCachedThumbnail )
        {
            // When the content itself is the thumbnail, its age is the entry's own modification
            // time.
            return entry.getLastModified( );
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasThumbnail( )
    {
        // True as soon as any size has a stored entry; otherwise the ad hoc flag decides.
        for( Size size : Size.values( ) )
        {
            String key = thumbnailKey( size );
            PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance( ).resolve( key );
            if( persistenceEntry.exists( ) )
            {
                return true;
            }
        }
        return adhocThumbnail;
    }

    /**
     * Save a new {@link Thumbnail} to the thumbnail store.
     * 
     * @param thumbnail the new thumbnail data
     * @param size of the {@link Thumbnail}
     */
    public void writeThumbnail( PreviewGenerator.ImagePreview thumbnail, Size size )
    {
        String key = thumbnailKey( size );
        PersistenceEntry thumbnailStore = Persistence.getRecoveryEnabledInstance( ).resolve( key );
        ServerLock lock = Persistence.getRecoveryEnabledInstance( ).getWriteLock( key, 100 );
        // Without the lock nothing is written and no event is fired.
        if( lock == null )
        {
            return;
        }
        if( thumbnail == null )
        {
            try
            {
                // Storing the marker records that no preview exists, so getThumbnail returns null
                // without regenerating.
                thumbnailStore.setBytes( noPreviewMarker );
                entry.getDriveServer( ).fireEvent( DriveObserver.EventType.THUMBNAIL, entry );
            }
            finally
            {
                lock.close( );
            }
        }
        else if( thumbnail.hasPreviewImage( ) )
        {
            try
            {
                try (OutputStream out = thumbnailStore.getOutputStream( ))
                {
                    // The marker goes first so readers can tell a real image from the other stored
                    // forms.
                    out.write( hasPreviewMarker );
                    thumbnail.writeTo( out );
                    entry.getDriveServer( ).fireEvent( DriveObserver.EventType.THUMBNAIL, entry );
                }
            }
            catch( IOException e )
            {
                DrivePlugin.LOGGER.debug( e );
                // A write failure is only logged at debug level, but it still stops further
                // attempts for this instance.
                thumbnailFailed = true;
            }
            finally
            {
                // Set in finally, so it is true even when writing the image failed.
                hasCachedThumbnail = true;
                lock.close( );
            }

        }
        else
        {
            try
            {
                // Empty bytes tell getThumbnail to serve the file content as the thumbnail.
                thumbnailStore.setBytes( new byte[0] );
                entry.getDriveServer( ).fireEvent( DriveObserver.EventType.THUMBNAIL, entry );
            }
            finally
            {
                lock.close( );
            }
        }
    }
}
