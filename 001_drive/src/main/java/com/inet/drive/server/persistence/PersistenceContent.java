package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.feature.UploadListener;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the {@link Content} feature stored in the persistence.
 *
 */
public class PersistenceContent implements Content
{
    /**
     * The entry whose ".content" and "tmp/" persistence entries this object reads and writes.
     */
    private PersistentDriveEntry owner;

    /**
     * Test for the persisted content file.
     * @param driveEntry file to test
     * @return true, if stored content exists
     */
    public static boolean hasContent( PersistentDriveEntry driveEntry )
    {
        // Content is stored under the entry's drive path with the suffix ".content".
        return Persistence.getRecoveryEnabledInstance().resolve( driveEntry.storagePath() + ".content" ).exists();
    }

    /**
     * @param owner the entry whose content is stored
     */
    public PersistenceContent( PersistentDriveEntry owner )
    {
        this.owner = owner;

        // Every construction removes temp entries older than a day.
        cleanupStaleTemps();
    }

    private PersistenceEntry getTempDirectory()
    {
        return Persistence.getRecoveryEnabledInstance().resolve( owner.storagePath() + "tmp/" );
    }

    private PersistenceEntry createTempEntry()
    {
        //the creation time is used as name of the temp entry, so that older changes to the content can be detected
        //temp entries older than one day are stalled and get deleted
        cleanupStaleTemps();
        // The name is the creation time in milliseconds. isNewestTemp compares these numbers, so
        // names must stay digits only.
        return Persistence.getRecoveryEnabledInstance().resolve( owner.storagePath() + "tmp/" + System.currentTimeMillis() );
    }

    /**
     * Test if the given temp-entry is the newest one in the temp-folder.
     * @param entry the temp to test
     * @return true, if it is the newest
     */
    private boolean isNewestTemp( PersistenceEntry entry )
    {
        String name = entry.getName();
        // Only digit-only names are comparable; any other name, or a missing temp folder, counts
        // as not newest. A larger timestamp anywhere in the folder makes this one stale: "1000" is
        // not newest while "1500" exists. Equal names count as newest.
        if( name.matches( "^[0-9]+$" ) )
        {
            long createTime = Long.parseLong( name );

            PersistenceEntry tmpEntry = getTempDirectory();
            if( tmpEntry.exists() )
            {
                for( PersistenceEntry sub : tmpEntry.getChildren() )
                {
                    String subName = sub.getName();
                    if( subName.matches( "^[0-9]+$" ) && createTime < Long.parseLong( subName ) )
                    {
                        //found an younger one
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Cleanup temp-folder and remove intermediate/stalled temp entries.
     */
    private void cleanupStaleTemps()
    {
        PersistenceEntry tmpEntry = getTempDirectory();
        if( tmpEntry.exists() )
        {
            for( @Nonnull PersistenceEntry sub : tmpEntry.getChildren() )
            {
                String subName = sub.getName();
                // 86400000 ms is 24 hours, so a temp named 1000 is deleted once the clock passes
                // 86401000.
                if( subName.matches( "^[0-9]+$" ) )
                {
                    // older than one day
                    if( Long.parseLong( subName ) + 86400000L < System.currentTimeMillis() )
                    {
                        sub.deleteValue();
                    }
                }
                else
                {
                    // Entries whose names are not timestamps are not temps of this class; they are
                    // deleted with a warning.
                    DrivePlugin.LOGGER.warn( "In der Persistence von Drive wurde eine Änderung festgestellt, daher wird die Datei gelöscht. "
                                             + sub.getPath() );
                    sub.deleteValue();
                }
            }
        }
    }

    @Override
    @Nullable
    public InputStream getInputStream()
    {
        owner.checkReadAccess();
        if( !owner.exists() )
        {
            return null;
        }

        // Reading needs the read lock; a null lock means it could not be obtained.
        ServerLock lock = owner.getLockFeature().getReadLock();
        try
        {
            if( lock == null )
            {
                throw new LockException();
            }
            InputStream inputStream = getContentEntry().getInputStream();
            return new FilterInputStream( inputStream )
            {
                private boolean closed;

                @Override
                public void close() throws IOException
                {
                    // The flag makes close idempotent, so the stream and lock are closed at most
                    // once from here, even if finalize calls close again.
                    if( !closed )
                    {
                        closed = true;
                        super.close();
                        lock.close();
                    }
                }

                @Override
                protected void finalize() throws Throwable
                {
                    // Closes the stream for callers that never close it.
                    close();
                }
            };
        }
        catch( RuntimeException e )
        {
            if( lock != null )
            {
                lock.close();
            }
            throw e;
        }

    }

    @Override
    public void setInputStream( @Nonnull InputStream value, UploadListener progressCallback )
        throws DriveOperationConflictException
    {
        // Write permission is checked before existence. For a missing entry the stream is ignored
        // without error.
        if( !owner.hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                new DriveOperationConflictException.SingleEntryConflict( owner.getID(),
                    DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
        if( owner.exists() )
        {
            writeStream( value, progressCallback, true );
        }
    }

    /**
     * Package-level variant that writes without notifying observers or listeners.
     */
    void writeStream( @Nonnull InputStream inStream, UploadListener progressCallback )
        throws DriveOperationConflictException
    {
        writeStream( inStream, progressCallback, false );
    }

    /**
     * Internal copy of a given {@link InputStream} to file.
     *
     * @param inStream the stream to write
     * @param progressCallback receives the number of bytes read so far, can be null
     * @param observer true, if listeners should be notified
     * @throws DriveOperationConflictException if the write lock can not be acquired
     */
    private void writeStream( @Nonnull InputStream inStream, UploadListener progressCallback, boolean observer )
        throws DriveOperationConflictException
    {
        // allow only single thread write access.
        try (ServerLock ws = owner.getLockFeature().tryLock())
        {
            // tryLock does not wait. On failure the caller's stream is still closed before the
            // conflict is thrown.
            if( ws == null )
            {
                try
                {
                    inStream.close();
                }
                catch( IOException ex )
                {
                }
                throw DriveOperationConflictException.createSingleConflictException( false,
                    new DriveOperationConflictException.SingleEntryConflict( owner.getID(),
                        DriveOperationConflictException.CONFLICT.locked ) );
            }

            //use a temp stream so we don't destroy the file if an exception occures while copying from inStream
            PersistenceEntry tempEntry = createTempEntry();
            try
            {
                // The whole upload goes to the temp entry first. The real content is replaced only
                // after the source has been read to the end.
                tempEntry.setInputStream( new InputStream()
                {
                    private long lastReport = System.currentTimeMillis();

                    private long bytesRead;

                    private void reportProgress()
                    {
                        if( progressCallback != null )
                        {
                            // Progress is reported at most every 200 ms to limit callback traffic.
                            // A negative read (end of stream) is not added to the count.
                            if( System.currentTimeMillis() - lastReport > 200 )
                            {
                                lastReport = System.currentTimeMillis();
                                progressCallback.uploadSize( bytesRead );
                            }
                        }
                    }

                    @Override
                    public int read() throws IOException
                    {
                        bytesRead++;
                        reportProgress();
                        return inStream.read();
                    }

                    @Override
                    public int read( byte[] b ) throws IOException
                    {
                        int read = inStream.read( b );
                        if( read >= 0 )
                        {
                            bytesRead += read;
                        }
                        reportProgress();
                        return read;
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException
                    {
                        int read = inStream.read( b, off, len );
                        if( read >= 0 )
                        {
                            bytesRead += read;
                        }
                        reportProgress();
                        return read;
                    }
                } );

                //replace actual content with the new content of the temp one
                copyContentInto( tempEntry );

                // Closed here and again in finally; the second close covers the error path.
                inStream.close();

                //update the metadata of the actual content
                updateMetaData( tempEntry, observer, true );
            }
            catch( Exception e )
            {
                // Errors are logged and rethrown as a conflict. A temp entry left by a failure
                // before updateMetaData is removed by cleanupStaleTemps after a day.
                DrivePlugin.LOGGER.error( owner.getID() + " - ", e );
                throw DriveOperationConflictException.createSingleConflictException( false,
                    new DriveOperationConflictException.SingleEntryConflict( owner.getID(),
                        DriveOperationConflictException.CONFLICT.exception, e.toString() ) );
            }
            finally
            {
                try
                {
                    inStream.close();
                }
                catch( IOException ex )
                {
                }
            }
        }

    }

    /**
     * Recalculates the metadata (like size and mimetype). This might be needed after an external change of the file
     * storage.
     */
    void refreshMetaData()
    {
        try
        {
            // Copies the current content into a fresh temp, so the background handlers work on a
            // snapshot that they delete when done.
            PersistenceEntry tempEntry = createTempEntry();
            copyContent( tempEntry, getContentEntry() );
            // The size is not recomputed, and changes are stored quietly.
            updateMetaData( tempEntry, false, false );
        }
        catch( DriveOperationConflictException ex )
        {
            DrivePlugin.LOGGER.warn( ex );
        }
    }

    /**
     * Update the metadata using the content of the given entry. The entry is cleared after the update.
     *
     * @param entry containing the new content
     * @param observer true, if listeners should be notified
     * @param updateSize true, if the size should be updated
     * @throws DriveOperationConflictException
     */
    private void updateMetaData( PersistenceEntry entry, boolean observer, boolean updateSize )
        throws DriveOperationConflictException
    {
        DriveEntryMetaData metaData = (DriveEntryMetaData)owner.getFeature( DriveEntry.META_DATA );
        if( observer )
        {
            // Observers hear of the content change before the metadata is updated.
            owner.getServer().notifyObservers( DriveObserver.EventType.CONTENT_CHANGE, owner );
        }
        if( updateSize )
        {
            // The size is taken from the real content entry, which already holds the new data at
            // this point.
            storeMetaValue( metaData, observer, MetaData.SIZE, getContentEntry().size() );
        }
        String fileName = owner.getMetaData( MetaData.NAME );
        if( fileName != null )
        {
            // The file type is the suffix of the current name, not something derived from the
            // content.
            String newMimeType = DriveFileTypeHandler.getSuffix( fileName );
            storeMetaValue( metaData, observer, MetaData.FILETYPE, newMimeType );
        }

        owner.runFeature( Thumbnail.class, Thumbnail::resetThumbnails );

        // Runs as the user current at call time, because the session is created on the calling
        // thread.
        ThreadPool.DEFAULT.startSubThread( () -> {
            // perform metadata calculation in a background thread
            for( DriveFileTypeHandler typeHandler : DriveUtils.getDriveTypeHandler() )
            {
                if( typeHandler.acceptFileTyp( owner, DriveFileTypeHandler.FEATURE.metaData ) )
                {
                    DriveFileTypeHandler.FileTypeDriveEntryHandler handler = typeHandler.getFileTypeHandler( entry, owner );
                    Map<?, ?> filedata;
                    filedata = handler.getMetaData();
                    if( filedata != null )
                    {
                        for( Map.Entry<?, ?> pair : filedata.entrySet() )
                        {
                            try
                            {
                                // Values are stored only while this temp is still the newest. A
                                // newer write started meanwhile owns the metadata, so this loop
                                // stops.
                                if( isNewestTemp( entry ) )
                                {
                                    storeMetaValue( metaData, observer, (MetaKey)pair.getKey(), pair.getValue() );
                                }
                                else
                                {
                                    break;
                                }
                            }
                            catch( DriveOperationConflictException ex )
                            {
                                DrivePlugin.LOGGER.warn( ex );
                            }
                        }
                        String totext = handler.getTextForSearch();
                        if( totext != null )
                        {
                            try
                            {
                                if( isNewestTemp( entry ) )
                                {
                                    storeMetaValue( metaData, observer, MetaData.TEXT, totext );
                                }
                            }
                            catch( DriveOperationConflictException ex )
                            {
                                DrivePlugin.LOGGER.warn( ex );
                            }
                        }
                        // Only the first handler that returns metadata is used.
                        break; // first metadata matching type defines how to handle the data and skips following handler
                    }
                }
            }

            // file-handling should be done now so we can delete it
            entry.deleteValue();
        }, new BaseRunnableSession( UserManager.getInstance().getCurrentUserAccountID() ) );
    }

    /**
     * Stores the corresponding value in the metadata of the corresponding {@link MetaKey}.
     *
     * @param metaData to save value in
     * @param observer true, if listeners should be notified
     * @param metaKey of the searched metadata
     * @param value to save
     * @throws DriveOperationConflictException
     */
    private <T> void storeMetaValue( DriveEntryMetaData metaData, boolean observer, @Nonnull MetaKey<T> metaKey, @Nullable T value )
        throws DriveOperationConflictException
    {
        // With observer false, the value is written without notifying listeners.
        if( observer )
        {
            metaData.setMetaData( metaKey, value );
        }
        else
        {
            metaData.setMetaDataQuietly( metaKey, value );
        }

    }

    @Override
    @Nullable
    public OutputStream getOutputStream() throws DriveOperationConflictException
    {
        // Edit access is checked before existence, so a missing entry without rights throws
        // instead of returning null.
        if( !owner.hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                new DriveOperationConflictException.SingleEntryConflict( owner.getID(),
                    DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
        if( !owner.exists() )
        {
            return null;
        }

        ServerLock lock = owner.getLockFeature().tryLock();
        try
        {
            if( lock == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( false,
                    new DriveOperationConflictException.SingleEntryConflict( owner.getID(),
                        DriveOperationConflictException.CONFLICT.locked ) );
            }
            //use a temp stream so we don't destroy the file if an exception occures while writing
            PersistenceEntry tempEntry = createTempEntry();
            OutputStream tempStream = tempEntry.getOutputStream();

            // remember the user that started the write operation
            GUID userId = UserManager.getInstance().getCurrentUserAccountID();

            // userId above is captured now because close may run in a different user context. The
            // metadata is then updated as the user who opened the stream.
            return new OutputStream()
            {
                @Override
                public void write( int b ) throws IOException
                {
                    tempStream.write( b );
                }

                @Override
                public void write( byte[] b ) throws IOException
                {
                    tempStream.write( b );
                }

                @Override
                public void write( byte[] b, int off, int len ) throws IOException
                {
                    tempStream.write( b, off, len );
                }

                @Override
                public void close() throws IOException
                {
                    try
                    {
                        // The temp stream must be closed before copying so its data is complete.
                        tempStream.close();
                        //replace actual content with the new content of the temp one
                        copyContentInto( tempEntry );
                        // update the metadata with the identity of the user that started the write operation
                        try (UserAccountScope scope = UserAccountScope.create( userId ))
                        {
                            updateMetaData( tempEntry, true, true );
                        }
                    }
                    finally
                    {
                        //unlock lock, we are now finished
                        lock.close();
                    }
                }
            };
        }
        catch( RuntimeException e )
        {
            if( lock != null )
            {
                lock.close();
            }
            throw e;
        }
    }

    /**
     * Replace actual content with the new content of the given {@link PersistenceEntry}.
     *
     * @param other Content to save
     */
    private void copyContentInto( @Nonnull PersistenceEntry other )
    {
        // Argument order is output, then input: the temp content overwrites the real content.
        copyContent( getContentEntry(), other );
    }

    /**
     * Copy content from input to output entry.
     *
     * @param output PersistenceEntry
     * @param input PersistenceEntry
     */
    private void copyContent( @Nonnull PersistenceEntry output, @Nonnull PersistenceEntry input )
    {
        try (InputStream in = input.getInputStream())
        {
            // A null stream is turned into an exception, and every IO error leaves as an unchecked
            // RuntimeException.
            if( in == null )
            {
                throw new IOException( "InputStream is null" );
            }
            output.setInputStream( in );
        }
        catch( IOException ex )
        {
            throw new RuntimeException( ex );
        }
    }

    @Override
    public long getSize()
    {
        owner.checkReadAccess();
        if( owner.exists() )
        {
            return getContentEntry().size();
        }
        else
        {
            // A missing entry reports size 0.
            return 0;
        }
    }

    private PersistenceEntry getContentEntry()
    {
        // The same location that hasContent tests.
        return Persistence.getRecoveryEnabledInstance().resolve( owner.storagePath() + ".content" );
    }

}
