package com.inet.drive.server.sharing;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link Folder} implementation that delegates all operations to the wrapped {@link Folder} instance
 * and restricts access with a temporary security context bound to the share associated with the share link ID.
 */
public class SharedFolder implements Folder
{

  private final Folder folder;

  @Nonnull
  private final String shareId;

  /**
   * Creates a new {@link SharedFolder} instance.
   *
   * @param shareId the share link ID used as security context
   * @param folder  the wrapped {@link Folder} instance
   */
  public SharedFolder( @Nonnull String shareId, Folder folder )
  {
    this.folder = folder;
    this.shareId = shareId;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Children that carry a {@link DriveEntry#MOUNT} feature are excluded from the listing.
   */
  @Nonnull
  @Override
  public List<@Nonnull DriveEntry> getChildren()
  {
    final List<DriveEntry> list = new ArrayList<>();
    // The task's result is discarded; the list is filled as a side effect inside the context.
    ShareManager.withShareId( shareId, (ShareManager.ContextTask<Object>)() -> {
      for( DriveEntry entry : folder.getChildren() )
      {
        // Nested mounts are not exposed through a share.
        if( !entry.hasFeature( DriveEntry.MOUNT ) )
        {
          list.add( new SharedEntry( shareId, entry ) );
        }
      }
      return null;
    } );
    return list;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasChildren()
  {
    // Not filtered like getChildren, so this can be true while getChildren is empty if every child
    // is a mount.
    return ShareManager.withShareId( shareId, (ShareManager.ContextTask<Boolean>)folder::hasChildren );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public DriveEntry createChild( @Nonnull String path ) throws DriveOperationConflictException
  {
    // The created child comes back unwrapped, not as a SharedEntry.
    return ShareManager.withShareId( shareId, (ShareManager.ThrowingContextTask<DriveEntry, DriveOperationConflictException>)() -> folder.createChild( path ) );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public DriveEntry createChild( @Nonnull DataEntry data ) throws DriveOperationConflictException
  {
    return ShareManager.withShareId( shareId,
                                          (ShareManager.ThrowingContextTask<DriveEntry, DriveOperationConflictException>)() -> folder.createChild( data ) );
  }

}
