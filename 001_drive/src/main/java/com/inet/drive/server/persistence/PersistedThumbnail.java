/*
 * Serves, stores and resets the cached thumbnail images of one drive entry, one persistence record
 * per thumbnail size. getThumbnail reads the stored record and, if the record is missing,
 * unreadable or flagged for refresh, asks the first file-type handler that accepts the entry to
 * render one, either at once or through the thumbnail cache. Rendered images come back through
 * storePreview, which writes the record and notifies observers. resetThumbnails flags existing
 * records for refresh. The in-memory fields remember whether a preview was produced and whether
 * the last store failed, and they feed getThumbnailTimestamp.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveObserver.EventType.ThumbnailEvent;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;
import com.inet.thread.ServerLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PersistedThumbnail implements Thumbnail
{

  @Nonnull
  private PersistentDriveEntry driveEntry;

  /**
   * Stored records may start with one of these equal-length markers, which getThumbnail and
   * isThumbnailStale read as a fixed-size prefix: an image follows, there is no preview, or a
   * refresh was requested.
   */
  private static byte[] noPreviewMarker = "NO_PREVIEW".getBytes();

  private static byte[] hasPreviewMarker = "HASPREVIEW".getBytes();

  private static byte[] refreshRequestMarker = "REFRESHREQ".getBytes();

  /**
   * Set once a record was found or an image was written; together with contentEmpty it lets
   * getThumbnailTimestamp report the entry's own modification time when no record exists.
   */
  private boolean previewCreated;

  private boolean contentEmpty = true;

  /**
   * Content size and modification time captured when writing a preview failed; while both stay
   * unchanged, getThumbnail returns null instead of trying again.
   */
  private ThumbnailState failedAttempt;

  public PersistedThumbnail(@Nonnull PersistentDriveEntry driveEntry)
  {
    this.driveEntry = driveEntry;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable InputStream getThumbnail(@Nonnull Size size) throws IOException
  {
    driveEntry.checkReadAccess();
    // A changed size or modification time clears the failure, so edited content gets a new
    // rendering attempt.
    if (failedAttempt != null)
    {
      ThumbnailState now = new ThumbnailState(driveEntry);
      if (!now.equals(failedAttempt))
      {
        failedAttempt = null;
      }
      else
      {
        return null;
      }
    }
    String persistencePath = thumbnailKey(size);
    PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve(persistencePath);
    if (persistenceEntry.exists())
    {
      previewCreated = true;
      // A zero-length record is what storePreview writes when the generator produced no preview
      // image.
      if (persistenceEntry.size() <= 0)
      {
        contentEmpty = true;
        // empty thumbnail entry: deliver the content itself
        return driveEntry.executeFeature(Content.class, Content::getInputStream, () -> null);
      }
      contentEmpty = false;
      InputStream inputStream = null;
      try
      {
        inputStream = persistenceEntry.getInputStream();
        if (inputStream == null)
        {
          return null;
        }
        // The mark lets the stream be rewound when the first bytes are not a marker, so legacy
        // data without a prefix is delivered whole.
        inputStream.mark(hasPreviewMarker.length);
        byte[] bs = inputStream.readNBytes(hasPreviewMarker.length);

        // Only the image branch leaves the marker consumed, so the caller reads pure image bytes.
        // A refresh marker triggers a new rendering attempt.
        if (Arrays.equals(hasPreviewMarker, bs))
        {
          return inputStream;
        }
        else if (Arrays.equals(noPreviewMarker, bs))
        {
          inputStream.close();
          return null;
        }
        else if (Arrays.equals(refreshRequestMarker, bs))
        {
          inputStream.close();
          return createThumbnail(size);
        }
        else
        {
          // no marker -> return the whole data
          inputStream.reset();
          return inputStream;
        }
      }
      catch (Exception e)
      {
        // Any read failure falls through to createThumbnail below, so a broken record is treated
        // like a missing one.
        if (inputStream != null)
        {
          inputStream.close();
        }
        // continue
      }
    }
    return createThumbnail(size);
  }

  private InputStream createThumbnail(Size size)
  {
    List<DriveFileTypeHandler> driveTypeHandler = DriveUtils.getDriveTypeHandler();
    // A content size of zero leaves nothing to render, so no handler is asked.
    if (driveEntry.executeFeature(Content.class, Content::getSize, driveEntry.hasFeature(Content.class) ? 0l : 1l) == 0)
    {
      return null;
    }
    // Handlers are tried in list order. The first accepting handler decides the result unless it
    // throws; in that case the error is logged and the next accepting handler is tried.
    for (DriveFileTypeHandler handler : driveTypeHandler)
    {
      if (handler.acceptFileTyp(driveEntry, DriveFileTypeHandler.FEATURE.thumbnail))
      {
        try
        {

          if (handler.thumbnailNeedCache(driveEntry))
          {
            // will only rendered if ThumbnailCache.queueThumbnail will return true
            return ThumbnailCache.getInstance().queueThumbnail(driveEntry, size) ? WILL_RENDER_ASYNC : null;
          }
          return handler.getAdhocThumbnail(driveEntry, size, false);
        }
        catch (Throwable e)
        {
          // Report in log
          DrivePlugin.LOGGER.warn("Create thumbnail", e);
        }
      }
    }
    return null;
  }

  /**
   * @param size the thumbnail size
   * @return key of the thumbnail with the given size
   */
  private @Nonnull String thumbnailKey(@Nonnull Size size)
  {
    return driveEntry.storagePath() + ".thumbnail-" + size.name();
  }

  /**
   * Reports whether a size needs rendering. It is true for a missing, empty or unreadable record,
   * a refresh marker, or a record without a known marker. Both preview and no-preview markers
   * count as current.
   */
  boolean isThumbnailStale(@Nonnull Size size)
  {
    PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve(thumbnailKey(size));
    if (!persistenceEntry.exists() || persistenceEntry.size() == 0)
    {
      return true;
    }
    try (InputStream inputStream = persistenceEntry.getInputStream())
    {
      if (inputStream == null)
      {
        return true;
      }
      byte[] bs = inputStream.readNBytes(hasPreviewMarker.length);

      // The && binds tighter than ||, so for example NO_PREVIEW gives false || (false && false) =
      // false, while unknown bytes give false || (true && true) = true.
      return Arrays.equals(refreshRequestMarker, bs) || !Arrays.equals(hasPreviewMarker, bs)
        && !Arrays.equals(noPreviewMarker, bs);
    }
    catch (IOException e)
    {
      DrivePlugin.LOGGER.debug(e);
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getThumbnailTimestamp(@Nonnull Size size)
  {
    String persistencePath = thumbnailKey(size);
    PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve(persistencePath);
    if (persistenceEntry.exists())
    {
      return persistenceEntry.lastModified();
    }

    // With no record but a remembered failure, a constant 1 is reported instead of -1.
    if (failedAttempt != null)
    {
      return 1;
    }

    if (contentEmpty && previewCreated)
    {
      // file was checked but had no content so it was stored as thumbnail with size 0
      return driveEntry.getLastModified();
    }

    return -1;
  }

  /**
   * Store a generated preview image as thumbnail of the given size.
   *
   * @param file the preview to store, can be null if there was a failure before
   * @param size the thumbnail size
   */
  public void storePreview(PreviewGenerator.ImagePreview file, @Nonnull Size size)
  {
    String thumbnailKey = thumbnailKey(size);
    PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve(thumbnailKey);
    // The write lock on the thumbnail key keeps concurrent renderings of the same size from
    // interleaving their writes.
    try (ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock(thumbnailKey, 2000))
    {
      // A null preview stores the no-preview marker; observers are notified as well.
      if (file == null)
      {
        persistenceEntry.setBytes(noPreviewMarker);
      }
      else if (!file.hasPreviewImage())
      {
        // An empty record later makes getThumbnail deliver the entry's content itself.
        persistenceEntry.setBytes(new byte[0]);
      }
      else
      {
        try (OutputStream writeOutputStream = persistenceEntry.getOutputStream())
        {
          writeOutputStream.write(hasPreviewMarker);
          file.writeTo(writeOutputStream);
        }
        catch (IOException e)
        {
          DrivePlugin.LOGGER.debug(e);
          // On a write failure, the current state is remembered and the method returns before
          // notifying, so observers see no event for a failed store.
          failedAttempt = new ThumbnailState(driveEntry);
          return;
        }
        finally
        {
          // The finally block marks the preview as created even when writing failed.
          previewCreated = true;
        }
      }
    }
    driveEntry.getServer().notifyObservers(EventType.THUMBNAIL, new ThumbnailEvent(driveEntry, size));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetThumbnails(Size... sizes)
  {
    Size[] resetSizes = sizes;
    if (resetSizes == null || resetSizes.length == 0)
    {
      resetSizes = Size.values();
    }
    for (Size size : resetSizes)
    {
      String persistencePath = thumbnailKey(size);
      PersistenceEntry persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve(persistencePath);
      if (persistenceEntry.exists())
      {
        // Only existing records are overwritten; sizes never rendered stay absent and render
        // anyway on the next request.
        persistenceEntry.setBytes(refreshRequestMarker);
      }
    }
    failedAttempt = null;
    // The event carries the first requested size, or null when all sizes were reset.
    driveEntry.getServer()
              .notifyObservers(EventType.THUMBNAIL,
                               new ThumbnailEvent(driveEntry, sizes != null && sizes.length > 0 ? sizes[0] : null));
  }

  private class ThumbnailState
  {
    private long size;
    private long modified;

    public ThumbnailState(@Nonnull DriveEntry driveEntry)
    {
      super();
      // A missing size or modification time becomes -1, so two states without these values still
      // compare equal.
      this.size = driveEntry.executeFeature(Content.class, Content::getSize, -1l);
      Long lastModified = driveEntry.getMetaData(MetaData.MODIFIED);
      this.modified = lastModified == null ? -1 : lastModified.longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + Objects.hash(modified, size);
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (!(obj instanceof ThumbnailState))
        return false;
      ThumbnailState other = (ThumbnailState)obj;
      return modified == other.modified && size == other.size;
    }
  }
}
