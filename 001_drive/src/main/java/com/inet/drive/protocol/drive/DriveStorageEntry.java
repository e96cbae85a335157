/*
 * Adapts one drive entry to the persistence layer's storage-entry view, so drive content can be
 * read, listed and deleted through that generic interface. Most accessors first check whether the
 * wrapped entry offers the needed feature (random access, folder or content) and only then fetch
 * it. When the feature is missing or a runtime exception occurs, they return null, zero or an
 * empty list and log at debug level. Parents and children are wrapped in new instances on each
 * call, so a tree is walked lazily, while toURL and deleteTree hand their checked exceptions to
 * ErrorCode.throwAny instead of swallowing them.
 */
package com.inet.drive.protocol.drive;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.error.ErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link StorageEntry} based on {@link DriveEntry}.
 */
public class DriveStorageEntry extends StorageEntry
{
  /**
   * Wrapped drive entry that every method delegates to.
   */
  private DriveEntry entry;

  /**
   * Default constructor
   *
   * @param entry entry for the implementation
   */
  public DriveStorageEntry( DriveEntry entry )
  {
    this.entry = entry;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath()
  {
    // The storage view always uses absolute paths, so "Home/a.xml" becomes "/Home/a.xml" while
    // "/Home/a.xml" is returned unchanged.
    String path = entry.getPath();
    if( !path.startsWith( "/" ) )
    {
      path = '/' + path;
    }
    return path;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return entry.getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StorageEntry getParent()
  {
    try
    {
      DriveEntry parent = entry.getParent();
      return parent != null ? new DriveStorageEntry( parent ) : null;
    }
    catch( RuntimeException ex )
    {
      // A failure while looking up the parent is treated the same as having no parent.
      DrivePlugin.LOGGER.debug( ex );
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RandomAccessRead getRandomAccessRead()
  {
    try
    {
      // Entries without random access support yield null instead of an exception.
      if( !entry.hasFeature( RandomAccess.class ) )
      {
        return null;
      }
      RandomAccess feature = entry.getFeature( RandomAccess.class );
      try
      {
        return feature.getRandomAccess();
      }
      catch( IOException ex )
      {
        // An I/O failure while opening random access is logged as an error, unlike runtime
        // failures, which only go to debug.
        DrivePlugin.LOGGER.error( ex );
        return null;
      }
    }
    catch( RuntimeException ex )
    {
      DrivePlugin.LOGGER.debug( ex );
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists()
  {
    return entry.exists();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends StorageEntry> getChildren()
  {
    // The list is created before the try so that any Throwable still returns the children
    // collected up to that point, possibly an incomplete list.
    List<DriveStorageEntry> list = new ArrayList<DriveStorageEntry>();
    try
    {
      if( !entry.hasFeature( Folder.class ) )
      {
        return list;
      }
      Folder feature = entry.getFeature( Folder.class );
      for( DriveEntry child : feature.getChildren() )
      {
        list.add( new DriveStorageEntry( child ) );
      }
    }
    catch( Throwable e )
    {
      DrivePlugin.LOGGER.debug( e );
    }
    return list;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream()
  {
    try
    {
      if( !entry.hasFeature( Content.class ) )
      {
        return null;
      }
      Content feature = entry.getFeature( Content.class );
      return feature.getInputStream();
    }
    catch( RuntimeException ex )
    {
      DrivePlugin.LOGGER.debug( ex );
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long size()
  {
    try
    {
      // Folders and failures both report size 0, so callers cannot tell them apart from an empty
      // file.
      if( !entry.hasFeature( Content.class ) )
      {
        return 0;
      }
      Content feature = entry.getFeature( Content.class );
      return feature.getSize();
    }
    catch( RuntimeException ex )
    {
      DrivePlugin.LOGGER.debug( ex );
      return 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL toURL()
  {
    try
    {
      // The absolute path from getPath is URL-encoded and placed under the "drive" protocol with
      // an empty host, matching the decoding done by the drive resolver and connection.
      return new URL( "drive", "", EncodingFunctions.encodeUrlPath( getPath() ) );
    }
    catch( MalformedURLException e )
    {
      // The malformed-URL exception is passed on through ErrorCode.throwAny instead of being
      // logged.
      ErrorCode.throwAny( e );
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteTree()
  {
    try
    {
      entry.delete( null );
    }
    catch( DriveOperationConflictException ex )
    {
      // A delete conflict is propagated to the caller instead of being mapped to a return value.
      ErrorCode.throwAny( ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long lastModified()
  {
    try
    {
      return entry.getLastModified();
    }
    catch( RuntimeException ex )
    {
      // A timestamp of 0 stands for an unknown modification time.
      DrivePlugin.LOGGER.debug( ex );
      return 0;
    }
  }

}
