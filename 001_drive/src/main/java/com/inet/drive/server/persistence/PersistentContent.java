/*
 * Stores an entry's file bytes in the persistence under the entry's storage path plus ".content"
 * and keeps the drive metadata in step with them. Each content write passes through a ".tmp" node
 * named with a millisecond timestamp. The data is copied from there into the content node, then
 * modified time, user, size and file type are updated. A background thread then lets a file type
 * handler extract further metadata and search text from the temp node and deletes the node
 * afterwards. Writers hold the entry's try-lock and readers its read lock, and handed-out streams
 * keep their lock until closed. Outdated or malformed ".tmp" children of the storage node are
 * purged on construction and before each new temp node.
 */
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
import com.inet.drive.server.eventlog.DriveEventType;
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
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation the stores the content in the persistence.
 */
public class PersistentContent implements Content
{

  /**
   * The owning entry, which supplies the storage path, access checks, lock feature and metadata
   * feature.
   */
  private PersistentDriveEntry driveEntry;

  /**
   * Marks temp nodes; the part of the name before it must be a millisecond timestamp.
   */
  private final String tmpSuffix = ".tmp";

  /**
   * Check if the persistent entry has a content
   * 
   * @param driveEntry the drive entry to check
   * @return true if a content is available
   */
  public static boolean hasContent( PersistentDriveEntry driveEntry )
  {
    // Needs no instance, so no temp cleanup runs; it only checks whether the ".content" node
    // exists.
    return Persistence.getRecoveryEnabledInstance().resolve( driveEntry.storagePath() + ".content" ).exists();
  }

  /**
   * @param driveEntry the drive entry this content feature belongs to
   */
  public PersistentContent( PersistentDriveEntry driveEntry )
  {
    this.driveEntry = driveEntry;
    // Each new instance first purges outdated temp nodes of this entry.
    cleanupTempEntries();
  }

  /**
   * Get the entry for the value matching the actual entry path
   * 
   * @return the persistence entry
   */
  private PersistenceEntry getEntryForPath()
  {
    return Persistence.getRecoveryEnabledInstance().resolve( driveEntry.storagePath() );
  }

  /**
   * Create a new temporary entry to store the content
   * 
   * @return the temporary entry
   */
  private PersistenceEntry createTempEntry()
  {
    cleanupTempEntries();

    // The name ends in the current time in milliseconds, which isLatestTempEntry later compares
    // against the other temp nodes.
    return Persistence.getRecoveryEnabledInstance()
      .resolve( driveEntry.storagePath() + System.currentTimeMillis() + tmpSuffix );
  }

  /**
   * Check if the given entry is the most recent temporary entry
   * 
   * @param tempEntry the entry to check
   * @return true if this temporaray entry is the latest one
   */
  private boolean isLatestTempEntry( PersistenceEntry tempEntry )
  {
    // A temp node counts as latest only if its timestamp is numeric and no sibling ".tmp" child
    // has a larger one. Example: "1500.tmp" beside "1800.tmp" gives false, and equal stamps count
    // as latest. Siblings with non-numeric names are ignored.
    String name = tempEntry.getName().replace( tmpSuffix, "" );
    if( name.matches( "^[0-9]+$" ) )
    {
      long tempTime = Long.parseLong( name );
      PersistenceEntry parent = getEntryForPath();
      // Without a storage node there is nothing to compare against, so the answer is false.
      if( parent.exists() )
      {
        for( PersistenceEntry child : parent.getChildren() )
        {
          String childName = child.getName();
          if( childName.endsWith( tmpSuffix ) )
          {
            childName = childName.replace( tmpSuffix, "" );
            if( childName.matches( "^[0-9]+$" ) )
            {
              if( tempTime < Long.parseLong( childName ) )
              {
                return false;
              }
            }
          }

        }
        return true;
      }
    }
    return false;
  }

  /**
   * Cleanup older temporary entries.
   */
  private void cleanupTempEntries()
  {
    PersistenceEntry parent = getEntryForPath();
    if( parent.exists() )
    {
      for( PersistenceEntry child : parent.getChildren() )
      {
        String name = child.getName();
        if( name.endsWith( tmpSuffix ) )
        {
          name = name.replace( tmpSuffix, "" );
          if( name.matches( "^[0-9]+$" ) )
          {
            long tempTime = Long.parseLong( name );
            // if more then one day, then delete it
            if( tempTime + (1000 * 60 * 60 * 24) < System.currentTimeMillis() )
            {
              child.deleteValue();
            }
          }
          else
          {
            // A ".tmp" child without a numeric timestamp is logged as an unexpected change and
            // deleted at once, whatever its age.
            DrivePlugin.LOGGER.warn("In der Persistence von Drive wurde eine Änderung festgestellt, daher wird die Datei gelöscht. "+child.getPath());
            child.deleteValue();
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public InputStream getInputStream()
  {
    driveEntry.checkReadAccess();
    // Returns null for an entry that does not exist; otherwise it takes a read lock that the
    // returned stream owns.
    if( !driveEntry.exists() )
    {
      return null;
    }
    ServerLock lock = driveEntry.getLockFeature().getReadLock();
    try
    {
      if( lock == null )
      {
        throw new LockException();
      }
      else
      {
        // The wrapper releases the read lock on the first close only, so a second close does not
        // release it again, and finalize releases it if the caller never closes.
        return new FilterInputStream( getContentEntry().getInputStream() )
        {

          private boolean closed;

          /**
           * {@inheritDoc}
           */
          @Override
          public void close()
            throws IOException
          {
            if( !closed )
            {
              closed = true;
              super.close();
              lock.close();
            }
          }

          /**
           * {@inheritDoc}
           */
          @Override
          protected void finalize()
            throws Throwable
          {
            close();
          }
        };
      }
    }
    catch( RuntimeException e )
    {
      // If the stream cannot be opened, the lock is released here because no stream will own it.
      if( lock != null )
      {
        lock.close();
      }
      throw e;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInputStream( @Nonnull InputStream is, UploadListener listener )
    throws DriveOperationConflictException
  {
    if( !driveEntry.hasEditAccess( false ) )
    {
      throw DriveOperationConflictException.createSingleConflictException( false,
                                                                           new DriveOperationConflictException.SingleEntryConflict( driveEntry.getID(),
                                                                                                    DriveOperationConflictException.CONFLICT.writeProtected ) );
    }
    // Only existing entries are written; for any other entry the stream is left unread and nothing
    // happens.
    if( driveEntry.exists() )
    {
      writeContent( is, listener, true );
    }
  }

  /**
   * Write the content without an edit access check and without sending a change notification.
   *
   * @param is the new content
   * @param listener optional listener for the upload progress
   * @throws DriveOperationConflictException if the entry is locked
   */
  void uploadStream( @Nonnull InputStream is, UploadListener listener )
    throws DriveOperationConflictException
  {
    // Unlike setInputStream, this writes without checking that the entry exists.
    writeContent( is, listener, false );
  }

  private void writeContent( @Nonnull InputStream is, UploadListener listener, boolean notify )
    throws DriveOperationConflictException
  {
    // The write lock is only tried, not waited for; the try-with-resources releases it after the
    // copy and the metadata update.
    try (ServerLock lock = driveEntry.getLockFeature().tryLock())
    {
      if( lock == null )
      {
        // The caller's stream is closed on this path as well, so every path of this method ends
        // with the stream closed.
        try
        {
          is.close();
        }
        catch( IOException e )
        {
          // ignore
        }
        throw DriveOperationConflictException.createSingleConflictException( false,
                                                                             new DriveOperationConflictException.SingleEntryConflict( driveEntry.getID(),
                                                                                                      DriveOperationConflictException.CONFLICT.locked ) );
      }

      PersistenceEntry tempEntry = createTempEntry();
      try
      {
        // Counts bytes while the persistence reads the upload and reports the running total to the
        // listener at most once every 200 ms.
        tempEntry.setInputStream( new InputStream()
        {
          private long lastNotify = System.currentTimeMillis();

          private long bytesRead;

          private void notifyProgress()
          {
            // Throttled: with reads 50 ms apart, the report comes on the fifth read, at 250 ms,
            // because the gap must exceed 200 ms.
            if( listener != null && System.currentTimeMillis() - lastNotify > 200 )
            {
              lastNotify = System.currentTimeMillis();
              listener.uploadSize( bytesRead );
            }
          }

          @Override
          public int read() throws IOException
          {
            bytesRead++;
            notifyProgress();
            return is.read();
          }

          @Override
          public int read(byte[] b) throws IOException
          {
            int read = is.read(b);
            if( read >= 0 )
            {
              bytesRead += read;
            }
            notifyProgress();
            return read;
          }

          @Override
          public int read(byte[] b, int off, int len) throws IOException
          {
            int read = is.read(b, off, len);
            if( read >= 0 )
            {
              bytesRead += read;
            }
            notifyProgress();
            return read;
          }
        });
        // The temp node's data becomes the content; the node itself stays for the background
        // metadata extraction, which deletes it.
        copyContentTo( tempEntry );
        is.close();
        // Size is read from the content node, so it reflects what was actually stored.
        updateMetaData( tempEntry, notify, true );
      }
      catch( Exception e)
      {
        // Failures are logged and rethrown as a conflict, so the caller learns the content was not stored.
        DrivePlugin.LOGGER.error( driveEntry.getID() + " - ", e );
        throw DriveOperationConflictException.createSingleConflictException( false,
                                                                             new DriveOperationConflictException.SingleEntryConflict( driveEntry.getID(), DriveOperationConflictException.CONFLICT.exception,
                                                                                                      e.toString() ) );
      }
      finally
      {
        // Closes again in case an exception skipped the close above; close failures are ignored.
        try{ is.close();}catch( IOException e ){}
      }
    }
  }

  /**
   * Refresh metadata for drive entry.
   */
  void refreshMetaData()
  {
    // Reruns metadata extraction on the current content: copies it into a fresh temp node and
    // updates metadata without notifying observers or changing the size. Conflicts are only
    // logged, but copy failures still surface as RuntimeException.
    try
    {
      PersistenceEntry tempEntry = createTempEntry();
      copyEntry( tempEntry, getContentEntry() );
      updateMetaData( tempEntry, false, false );
    }
    catch( DriveOperationConflictException e )
    {
      DrivePlugin.LOGGER.warn( e );
    }
  }

  /**
   * Update meta data of the entry
   * 
   * @param tempEntry the temporay persistence entry used to copy the content
   * @param notify true if an update event should be send
   * @param updateSize true if the size should be updated
   * @throws DriveOperationConflictException if is failed
   */
  private void updateMetaData( PersistenceEntry tempEntry, boolean notify, boolean updateSize )
    throws DriveOperationConflictException
  {
    if( notify )
    {
      // Observers are told of the change before the metadata map is written.
      driveEntry.getServer().notifyObservers( DriveObserver.EventType.CONTENT_CHANGE, driveEntry );
    }
    final DriveEntryMetaData metaData = (DriveEntryMetaData)driveEntry.getFeature( DriveEntry.META_DATA );
    // A missing metadata feature aborts the update before any value is written.
    if( metaData == null )
    {
      throw DriveOperationConflictException.createSingleConflictException( false,
                                                                           new DriveOperationConflictException.SingleEntryConflict( null, DriveOperationConflictException.CONFLICT.exception,
                                                                                                    "No internal metadata available, probably the entry already deleted" ) );
    }
    Map<MetaKey<?>, Object> keyMap = new HashMap<>();
    keyMap.put( MetaData.MODIFIED, System.currentTimeMillis() );
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // MODIFIEDBY is set only when a user account is current; otherwise a warning is logged and the
    // key is left out of the map.
    if( currentUserAccountID != null )
    {
      keyMap.put( MetaData.MODIFIEDBY, currentUserAccountID );
    }
    else
    {
      DrivePlugin.LOGGER.warn( "No login User change meta data for key " + driveEntry.storagePath() );
    }
    keyMap.put( MetaData.MODIFIED, System.currentTimeMillis() );
    if( updateSize )
    {
      keyMap.put( MetaData.SIZE, getContentEntry().size() );
    } 
    String name = driveEntry.getMetaData( MetaData.NAME );
    if( name != null )
    {
      // The file type is the suffix of the entry's current name.
      keyMap.put( MetaData.FILETYPE, DriveFileTypeHandler.getSuffix( name ) );
    }
    applyMetaData( metaData, keyMap, notify );
    // Old thumbnails are reset, and with notify the entry tree is also handed to the thumbnail
    // cache.
    driveEntry.runFeature( Thumbnail.class, Thumbnail::resetThumbnails );
    if( notify )
    {
      ThumbnailCache.getInstance().cacheEntryTree( driveEntry );
    }
    // Content analysis runs on a sub thread under the current user's session, so the write returns
    // without waiting for it. The temp node is the source of the analysis and is deleted when the
    // handler loop ends.
    ThreadPool.DEFAULT.startSubThread( () -> {
      for( DriveFileTypeHandler handler : DriveUtils.getDriveTypeHandler() )
      {
        // Only the first accepting handler that returns metadata is applied; the break after
        // applying ends the search, and handlers that return null are skipped.
        if( handler.acceptFileTyp( driveEntry, DriveFileTypeHandler.FEATURE.metaData ) )
        {
          DriveFileTypeHandler.FileTypeDriveEntryHandler typeHandler = handler.getFileTypeHandler( tempEntry, driveEntry );
          Map<MetaKey<?>, Object> inhaltsMetaData = typeHandler.getMetaData();
          if( inhaltsMetaData != null )
          {
            Map<MetaKey<?>, Object> contentMap = new HashMap<>();
            for( Map.Entry<MetaKey<?>, Object> entry : inhaltsMetaData.entrySet() )
            {
              // Values are kept only while this temp node is still the newest, so results from an
              // older write do not overwrite those of a later one.
              if( isLatestTempEntry( tempEntry ) )
              {
                contentMap.put( entry.getKey(), entry.getValue() );
              }
              else
              {
                break;
              }
            }
            String text = typeHandler.getTextForSearch();
            if( text != null )
            {
              if( isLatestTempEntry( tempEntry ) )
              {
                contentMap.put( MetaData.TEXT, text );
              }
              else
              {
                // This break leaves the handler loop, so nothing is applied once a newer temp node
                // exists.
                break;
              }
            }
            if( !contentMap.isEmpty() )
            {

              try
              {
                // Always notified: the search index may have read the new entry before this metadata existed.
                applyMetaData( metaData, contentMap, true );
              }
              catch( DriveOperationConflictException e )
              {
                DrivePlugin.LOGGER.warn( e );
              }
            }
            break;
          }
        }
      }
      tempEntry.deleteValue();
    }, new BaseRunnableSession( UserManager.getInstance().getCurrentUserAccountID() ) );
  }

  /**
   * @param drivemetaData the meta data feature to update
   * @param values the meta data values to set
   * @param notify true if an update event should be send
   * @throws DriveOperationConflictException wenn es zu einem Konflikt kommt, der die Änderung verhindert
   */
  private void applyMetaData( DriveEntryMetaData drivemetaData, @Nonnull Map<MetaKey<?>, Object> values, boolean notify )
    throws DriveOperationConflictException
  {
    drivemetaData.updateMetaData( values, notify );
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public OutputStream getOutputStream()
    throws DriveOperationConflictException
  {
    // Same edit check as setInputStream, but returns null for an entry that does not exist and
    // hands out a stream that holds the write lock until closed.
    if( !driveEntry.hasEditAccess( false ) )
    {
      throw DriveOperationConflictException.createSingleConflictException( false,
                                                                           new DriveOperationConflictException.SingleEntryConflict( driveEntry.getID(),
                                                                                                    DriveOperationConflictException.CONFLICT.writeProtected ) );
    }
    if( !driveEntry.exists() )
    {
      return null;
    }
    ServerLock lock = driveEntry.getLockFeature().tryLock();
    try
    {
      if( lock == null )
      {
        throw DriveOperationConflictException.createSingleConflictException( false,
                                                                             new DriveOperationConflictException.SingleEntryConflict( driveEntry.getID(),
                                                                                                      DriveOperationConflictException.CONFLICT.locked ) );
      }
      else
      {
        PersistenceEntry tempEntry = createTempEntry();
        OutputStream os = tempEntry.getOutputStream();
        // The user is captured now because close may run later in another scope; metadata is then
        // written as the user who opened the stream.
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        return new OutputStream()
        {
          @Override
          public void write( int b )
            throws IOException
          {
            os.write( b );
          }

          @Override
          public void write( byte[] b )
            throws IOException
          {
            os.write( b );
          }

          @Override
          public void write( byte[] b, int off, int len )
            throws IOException
          {
            os.write( b, off, len );
          }

          @Override
          public void close()
            throws IOException
          {
            try
            {
              os.close();
              // Only on close does the data move from the temp node into the content node.
              copyContentTo( tempEntry );
              try( UserAccountScope us = UserAccountScope.create( userID ) )
              {
                updateMetaData( tempEntry, true, true );
              }
            }
            finally
            {
              // The lock is released even when the copy or the metadata update fails.
              lock.close();
            }
          }
        };
      }
    }
    catch( RuntimeException e )
    {
      // Releases the lock if creating the temp node or its stream fails, since no returned stream
      // will own it.
      if( lock != null )
      {
        lock.close();
      }
      throw e;
    }
  }

  private void copyContentTo( @Nonnull PersistenceEntry entry )
  {
    copyEntry( getContentEntry(), entry );
  }

  /**
   * Copies the bytes of entryToCopy into entry, with the target first and the source second. A
   * Replace event is logged only when the target existed before and DriveUtils.getOperation
   * returns null.
   */
  private void copyEntry( @Nonnull PersistenceEntry entry, @Nonnull PersistenceEntry entryToCopy )
  {
    // Checked before the write so that the Replace decision reflects the state before copying.
    boolean exist = entry.exists();
    // copy the data of entryToCopy into entry
    try (InputStream in = entryToCopy.getInputStream())
    {
      if( in == null )
      {
        throw new IOException( "InputStream is null" );
      }
      entry.setInputStream( in );
      if( exist && DriveUtils.getOperation() == null )
      {
        DriveEventType.Replace.logEntry( driveEntry );
      }
    }
    catch( IOException e )
    {
      // I/O failures become unchecked: writeContent turns them into a conflict, while they pass
      // straight out of the stream's close and out of refreshMetaData.
      throw new RuntimeException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSize()
  {
    driveEntry.checkReadAccess();
    // An entry that does not exist reports 0 without touching the content node.
    return driveEntry.exists() ? getContentEntry().size() : 0;
  }

  private PersistenceEntry getContentEntry()
  {
    // Storage path plus ".content", the same node that hasContent checks.
    return Persistence.getRecoveryEnabledInstance().resolve( driveEntry.storagePath() + ".content" );
  }
}
