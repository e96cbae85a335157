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

import javax.annotation.Nullable;

/**
 * Provide access to Thumbnails and generate them if needed.
 *
 */
public class ThumbnailProvider implements Thumbnail
{

  private PersistenceDriveEntry driveEntry;

  /**
   * Both markers are 10 bytes long, so a single header read of that length can tell them apart.
   */
  private static byte[] noPreviewMarker = "NO_PREVIEW".getBytes();

  private static byte[] hasPreviewMarker = "HASPREVIEW".getBytes();

  private boolean entryExists = false;

  private boolean useContent = true;

  private boolean adhoc = false;

  /*
   * if true, a thumbnail could not be generated and the error was logged a second generation will not be executed
   */
  private volatile boolean failed = false;

  private volatile boolean generating = false;

  /**
   * Create a new ThumbnailProvider that provides thumbnails for the provided DriveEntry
   *
   * @param driveEntry
   *          the Drive-Entry this object provides thumbnails for
   */
  public ThumbnailProvider( PersistenceDriveEntry driveEntry )
  {
    this.driveEntry = driveEntry;
  }

  @Override
  @Nullable
  public InputStream getThumbnail( @Nullable Thumbnail.Size size ) throws IOException
  {
    // Without a size the smallest one is used, since the handlers need a size.
    Thumbnail.Size prefferedSize = size == null ? Size.px96 : size;
    // Read access is checked first, even when the result would be null anyway.
    driveEntry.checkReadAccess();
    if( failed )
    {
      return null;
    }
    String thumbnailEntryName = getThumbnailID( prefferedSize );
    PersistenceEntry thumbnailEntry = Persistence.getRecoveryEnabledInstance().resolve(thumbnailEntryName);
    if( thumbnailEntry.exists() )
    {
      entryExists = true;
      // An empty stored entry means the file content itself is the thumbnail, matching
      // storePreview.
      if( thumbnailEntry.size() <= 0 )
      {
        useContent = true;
        return driveEntry.getFeature( Content.class ).getInputStream();
      }

      useContent = false;
      InputStream inputStream = null;
      try
      {
        inputStream = thumbnailEntry.getInputStream();
        //read header
        inputStream.mark( hasPreviewMarker.length );
        byte[] header = inputStream.readNBytes( hasPreviewMarker.length );

        if( Arrays.equals( hasPreviewMarker, header ) )
        {
          return inputStream;
        }
        else if( Arrays.equals( noPreviewMarker, header ) )
        {
          inputStream.close();
          // no preview was possible in the past, so it is useless to try it again
          return null;
        }
        inputStream.reset();
        return inputStream;
      }
      catch( Exception e )
      {
        // On a read error the stream is closed and generation is attempted below.
        if( inputStream != null )
        {
          inputStream.close();
        }
      }
    }
    // Try to create a preview
    for( DriveFileTypeHandler handler : DriveUtils.getDriveTypeHandler() )
    {
      // The first accepting handler that does not throw decides the result. A throwing handler
      // lets the next one try.
      if( !handler.acceptFileTyp( driveEntry.getName() ) )
      {
        continue;
      }
      try
      {
        if( handler.thumbnailNeedCache( driveEntry ) )
        {
          adhoc = false;
          // Only one background generation runs at a time. Callers get null until it finishes and
          // stores the result.
          synchronized( this )
          {
            if( generating )
            {
              return null;
            }
            generating = true;
          }
          // generate and store the thumbnail in a background thread
          ThreadPool.DEFAULT.startSubThread( () -> {
            try
            {
              storePreview( handler.getThumbnail( driveEntry, prefferedSize, false ), prefferedSize );
            }
            catch( Throwable e )
            {
              failed = true;
              DrivePlugin.LOGGER.error( e );
            }
            finally
            {
              generating = false;
            }
          }, new BaseRunnableSession( UserManager.PRIVILEGED_ACCOUNT_ID ) );
          return null;
        }
        else
        {
          adhoc = true;
          return handler.getAdhocThumbnail( driveEntry, prefferedSize, false );
        }
      }
      catch( Throwable e )
      {
        DrivePlugin.LOGGER.error( "Create thumbnail", e );
      }
    }
    return null;
  }

  private String getThumbnailID( Size prefferedSize )
  {
    return driveEntry.getFolderPath() + ".thumbnail-" + prefferedSize.name();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getThumbnailTimestamp( Size prefferedSize )
  {
    String thumbnailEntryName = getThumbnailID( prefferedSize );
    PersistenceEntry thumbnailEntry = Persistence.getRecoveryEnabledInstance().resolve(thumbnailEntryName);
    if( thumbnailEntry.exists() )
    {
      return thumbnailEntry.lastModified();
    }
    else if( failed )
    {
      // 1 signals a failed generation, the content's timestamp is used when the content serves as
      // thumbnail, and -1 means nothing is available yet.
      return 1;
    }
    else if( useContent && entryExists )
    {
      return driveEntry.getLastModified();
    }
    return -1;
  }

  /**
   * Store the preview.
   *
   * @param preview that should be stored.
   * @param prefferedSize thumbnail size
   */
  public void storePreview( PreviewGenerator.ImagePreview preview, Size prefferedSize )
  {
    String thumbnailEntryName = getThumbnailID( prefferedSize );
    PersistenceEntry thumbnailEntry = Persistence.getRecoveryEnabledInstance().resolve(thumbnailEntryName);
    // This is a bounded wait. If the lock is not obtained, nothing is stored and a later call
    // generates again.
    ServerLock thumbnailLock = Persistence.getRecoveryEnabledInstance().getWriteLock( thumbnailEntryName, 100 );
    if( thumbnailLock == null )
    {
      return; // we can't wait forever and we can't do anything if we don't have the lock
    }
    if( preview == null )
    {
      try
      {
        // mark entry as "none preview" to prevent preview trials
        thumbnailEntry.setBytes( noPreviewMarker );
        driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL, driveEntry );
      }
      finally
      {
        thumbnailLock.close();
      }
    }
    else if( preview.hasPreviewImage() )
    {
      try(OutputStream outputStream = thumbnailEntry.getOutputStream())
      {
        // The header must come before the image data, because getThumbnail strips exactly this
        // many bytes.
        outputStream.write( hasPreviewMarker );
        preview.writeTo( outputStream );
        driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL, driveEntry );
      }
      catch( IOException ex )
      {
        DrivePlugin.LOGGER.debug( ex );
        // A write error stops all further generation attempts for this instance.
        failed = true;
      }
      finally
      {
        entryExists = true;
        thumbnailLock.close(); // we need to free the lock
      }
    }
    else
    {
      try
      {
        // an empty entry means that the content itself is used as thumbnail
        thumbnailEntry.setBytes( new byte[0] );
        driveEntry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL, driveEntry );
      }
      finally
      {
        thumbnailLock.close();
      }
    }
  }

}
