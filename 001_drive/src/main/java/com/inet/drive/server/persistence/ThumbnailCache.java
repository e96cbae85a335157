/*
 * Process-wide singleton that schedules background generation of stored thumbnails for persistent
 * drive entries. queueThumbnail rejects entries with zero content size or without a caching
 * handler, and accepts up-to-date thumbnails without further work. Otherwise it registers an
 * (entry id, size) key in pendingKeys, so the same pair is never queued twice at once, and hands
 * renderThumbnail to the EventDispatcher. renderThumbnail runs in a privileged scope, checks
 * staleness again, stores the preview and releases the key in every case. cacheDriveThumbnails
 * walks the tree under "Drive" recursively and does not descend into mounts.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public final class ThumbnailCache
{

  private static final ThumbnailCache INSTANCE = new ThumbnailCache();

  /**
   * Runs the queued renderThumbnail tasks apart from the caller, so queueThumbnail returns
   * quickly.
   */
  private final EventDispatcher<Object> dispatcher = new EventDispatcher<>();

  /**
   * Holds the keys that are queued or rendering. It is guarded by synchronizing on itself: keys
   * are added in queueThumbnail and removed in the finally block of renderThumbnail.
   */
  private final Set<ThumbnailKey> pendingKeys = new HashSet<>();

  public static ThumbnailCache getInstance()
  {
    return INSTANCE;
  }

  private ThumbnailCache()
  {
    // singleton
  }

  public void cacheThumbnails( @Nonnull PersistentDriveEntry entry )
  {
    queueThumbnail( entry, Thumbnail.Size.px96 );
    queueThumbnail( entry, Thumbnail.Size.px512 );
  }

  public void cacheDriveThumbnails()
  {
    // The whole walk runs inside a privileged account scope, which try-with-resources closes
    // afterwards.
    try( UserAccountScope adminScope = UserAccountScope.createPrivileged() )
    {
      DriveEntry drive = DriveHolder.getDrive().resolve( "Drive" );
      if( drive != null )
      {
        cacheEntryTree( drive );
      }
    }
  }

  /**
   * Schedule asynchronous thumbnail generation for the given size. The method returns quickly; actual generation is
   * performed by {@link EventDispatcher}.
   *
   * @param entry entry to create thumbnails for
   * @param size size of the thumbnail
   * @return true if the thumbnail is already up to date or is scheduled for generation
   */
  public boolean queueThumbnail( @Nonnull PersistentDriveEntry entry, @Nonnull Thumbnail.Size size )
  {
    // The last argument is 0 when the entry has Content and 1 otherwise, so only a zero result
    // rejects the entry. Example: an empty file with size 0 returns false.
    if( entry.executeFeature( Content.class, Content::getSize, entry.hasFeature( Content.class ) ? 0 : 1 ) == 0 )
    {
      return false;
    }

    DriveFileTypeHandler fileTypeHandler = findHandler( entry );
    if( fileTypeHandler == null )
    {
      return false; // no way to create the thumbnail
    }

    Thumbnail feature = entry.getFeature( DriveEntry.THUMBNAIL );
    // A thumbnail feature that is not a PersistedThumbnail does not return here, so the task is
    // still queued, and renderThumbnail then returns without rendering.
    if( feature instanceof PersistedThumbnail persistedThumbnail
        && !persistedThumbnail.isThumbnailStale( size ) )
    {
      return true; // stored thumbnail is already up to date
    }

    ThumbnailKey key = new ThumbnailKey( entry.getID(), size );
    synchronized( pendingKeys )
    {
      // The add and the duplicate check happen under one lock, so concurrent callers for the same
      // entry and size schedule only once.
      if( !pendingKeys.add( key ) )
      {
        return true; // already scheduled
      }
    }

    // The task captures the handler found at queue time.
    dispatcher.dispatchEvent( () -> renderThumbnail( entry, size, fileTypeHandler, key ) );
    return true;
  }

  /**
   * Returns the first handler, in DriveUtils order, that accepts thumbnails for the entry and
   * reports that they need caching, or null if none does.
   */
  private DriveFileTypeHandler findHandler( @Nonnull PersistentDriveEntry entry )
  {
    for( DriveFileTypeHandler handler : DriveUtils.getDriveTypeHandler() )
    {
      if( handler.acceptFileTyp( entry, DriveFileTypeHandler.FEATURE.thumbnail ) && handler.thumbnailNeedCache( entry ) )
      {
        return handler;
      }
    }
    return null;
  }

  private void renderThumbnail( @Nonnull PersistentDriveEntry entry, @Nonnull Thumbnail.Size size,
                                @Nonnull DriveFileTypeHandler handler, @Nonnull ThumbnailKey key )
  {
    // The dispatcher thread has no user; the shared thumbnail is rendered by the server, as the tree walk above.
    try( UserAccountScope renderScope = UserAccountScope.createPrivileged() )
    {
      Thumbnail feature = entry.getFeature( DriveEntry.THUMBNAIL );
      if( !( feature instanceof PersistedThumbnail persistedThumbnail ) )
      {
        return;
      }

      // Staleness is checked again because time passes between queueing and running, and an
      // earlier task may already have stored a fresh preview.
      if( persistedThumbnail.isThumbnailStale( size ) )
      {
        PreviewGenerator.ImagePreview imagePreview = handler.getThumbnail( entry, size, false );
        persistedThumbnail.storePreview( imagePreview, size );
      }
    }
    catch( Throwable e )
    {
      // Any Throwable is logged, and observers receive a THUMBNAIL event for this entry and size.
      DrivePlugin.LOGGER.warn( e );
      entry.getServer().notifyObservers( DriveObserver.EventType.THUMBNAIL,
                                         new DriveObserver.EventType.ThumbnailEvent( entry, size ) );
    }
    finally
    {
      // Always releases the key, including after a failure, so a later queueThumbnail call can
      // schedule the pair again.
      synchronized( pendingKeys )
      {
        pendingKeys.remove( key );
      }
    }
  }

  void cacheEntryTree( @Nonnull DriveEntry entry )
  {
    // An entry without a valid id is skipped together with its whole subtree.
    if( !DrivePersistenceUtils.hasValidId( entry ) )
    {
      return;
    }

    if( entry instanceof PersistentDriveEntry persistentEntry && entry.hasFeature( Content.class ) )
    {
      cacheThumbnails( persistentEntry );
    }

    // A mount may still have its own thumbnails cached above, but its children are not walked.
    if( entry.hasFeature( Mount.class ) )
    {
      return;
    }

    Folder folder = entry.getFeature( Folder.class );
    if( folder == null )
    {
      return;
    }

    for( DriveEntry child : folder.getChildren() )
    {
      cacheEntryTree( child );
    }
  }

  /**
   * Identity is the entry id plus the size, so px96 and px512 of one entry are separate pending
   * keys.
   */
  private static class ThumbnailKey
  {

    private final String entryId;

    private final Thumbnail.Size size;

    ThumbnailKey( @Nonnull String entryId, @Nonnull Thumbnail.Size size )
    {
      this.entryId = entryId;
      this.size = size;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash( entryId, size );
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( !( obj instanceof ThumbnailKey other ) )
      {
        return false;
      }
      return entryId.equals( other.entryId ) && size == other.size;
    }
  }
}
