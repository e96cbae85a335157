package com.inet.drive.server.sharing;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This entry is the link of the original DriveEntry. It will return a virtual path to the element
 * by defined in the context of the shared drive entry object. The path starts with
 * <b>SHARE_ID/FILE_NAME</b>. The ID is the virtual <b>SHARE_ID/BASEFILE_ID</b>.
 *
 * The {@link MetaData} is removed, if there is no permission for the origin entry.
 */
public class SharedEntry implements DriveEntry
{

  /**
   * The unique id to identify the original object.
   */
  private final String shareId;

  /**
   * The original entry that is shared. Can be null if the file is deleted.
   */
  private final DriveEntry target;

  /**
   * The entry found via {@link #shareId}, cached on first access.
   */
  private DriveEntry resolved;

  /**
   * Creates a new entry with a shared ID and an original object.
   *
   * @param shareId the unique id to identify the original object
   * @param target the original entry that is shared
   */
  SharedEntry( String shareId, @Nullable DriveEntry target )
  {
    // The target is null when the shared file was deleted; the methods below then fall back to
    // placeholder values.
    this.shareId = shareId;
    this.target = target;
  }

  /**
   * Find and return the entry of the share ID.
   *
   * @return the entry of the share ID or null if it does not exist
   */
  private @Nullable DriveEntry resolveTarget()
  {
    // Only a non-null result is cached, so a share ID that does not resolve is looked up again on
    // every call.
    if( resolved == null )
    {
      resolved = DriveHolder.getDrive().resolve( shareId );
    }
    return resolved;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "share";
  }

  /**
   * Returns the pure original name.
   *
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getName()
  {
    // Falls back to the "deleted" text when the entry is gone or the share ID no longer resolves.
    if( target == null || resolveTarget() == null )
    {
      return DrivePlugin.MSG_SERVER.getMsg( "driveentry.name.deleted" );
    }

    return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)() -> target.getName() );
  }

  /**
   * Returns the pure original display name.
   *
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getDislayName()
  {
    if( target == null || resolveTarget() == null )
    {
      return DrivePlugin.MSG_SERVER.getMsg( "driveentry.name.deleted" );
    }

    return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)() -> target.getDislayName() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getPath()
  {
    DriveEntry resolved = resolveTarget();
    if( target == null || resolved == null )
    {
      return "/";
    }

    Mount mount = resolved.getFeature( DriveEntry.MOUNT );
    if( mount == null )
    {
      return "/";
    }
    // Cuts the mount entry's path off the target path, which must start with it. Mount path
    // "/a/b/", target "/a/b/c/d.txt" and share "S" give "S/c/d.txt".
    return ShareManager.withShareId( shareId, (ShareManager.ContextTask<String>)() -> shareId + "/"
                                                         + target.getPath().substring( mount.getEntry().getPath().length() ) );
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getID()
  {
    if( target == null )
    {
      return DrivePlugin.MSG_SERVER.getMsg( "driveentry.id.deleted" );
    }
    // Does not check whether the share resolves, so the ID stays stable. Share "S" and target "F"
    // give "S_F".
    return shareId + '_' + target.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified() throws DriveIOException
  {
    if( target == null )
    {
      return 0;
    }

    return ShareManager.withShareId( shareId, (ShareManager.ThrowingContextTask<Long, DriveIOException>)target::getLastModified );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists()
  {
    // Short-circuit order: the share lookup runs first and inside the share context;
    // target.exists() is only called when both are non-null.
    return ShareManager.withShareId( shareId, (ShareManager.ContextTask<Boolean>)() -> resolveTarget() != null && target != null
                                                         && target.exists() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type ) throws DriveIOException
  {
    return getFeature( type ) != null;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public <T extends DriveFeature> T getFeature( @Nonnull Class<T> type ) throws DriveIOException
  {
    // Checked before the null target, so LINK is always null.
    if( type == LINK )
    {
      // the original entry has no LINK for the virtual shared element.
      // -> if we want to get the original link, call getFeature(LINK) at the original DriveEntry.
      return null;
    }
    if( target == null )
    {
      return null;
    }

    if( type == META_DATA )
    {
      DriveEntry source = resolveTarget();
      MetaData feature = (MetaData)target.getFeature( type );
      if( feature != null )
      {
        // The mount is null when the share no longer resolves; SharedMetaData then reports no
        // expiration.
        Mount mount = source == null ? null : source.getFeature( DriveEntry.MOUNT );
        return (T)new SharedMetaData( shareId, this, feature, mount );
      }
    }
    if( type == FOLDER )
    {
      Folder feature = (Folder)target.getFeature( type );
      if( feature != null )
      {
        return (T)new SharedFolder( shareId, feature );
      }
    }
    if( type == CONTENT )
    {
      Content feature = (Content)target.getFeature( type );
      if( feature != null )
      {
        return (T)new SharedContent( shareId, feature );
      }
    }
    if( type == THUMBNAIL )
    {
      Thumbnail feature = (Thumbnail)target.getFeature( type );
      if( feature != null )
      {
        return (T)new SharedThumbnail( shareId, feature );
      }
    }
    if( type == DriveEntry.MOUNT )
    {
      // Always wrapped as a non-root mount, whether or not the target has a mount of its own.
      return (T)new SharedMount( shareId, target, false );
    }
    if( type == DriveEntry.SHARE )
    {
      ShareFeature feature = (ShareFeature)target.getFeature( type );
      if( feature != null )
      {
        return (T)new SharedShareFeature( shareId, feature );
      }
    }
    if( type == DriveEntry.PERMISSIONS )
    {
      // Permissions are only exposed to users with EDITOR rights on the target; everyone else gets
      // null.
      if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( target.getID(), false, "EDITOR" ) )
      {
        return null;
      }
    }
    // Every other feature is returned unwrapped and runs without the share context.
    return target.getFeature( type );
  }

  /**
   * The original parent as virtual parent from the current entry.
   *
   * @return the virtual parent entry
   */
  @Nullable
  @Override
  public DriveEntry getParent()
  {
    DriveEntry resolved = resolveTarget();
    if( target == null || resolved == null )
    {
      return null;
    }
    // The parent is read under the share context and then mapped back through the provider. That
    // yields the mount entry at the share root and null above it.
    DriveEntry parent = ShareManager.withShareId( shareId, (ShareManager.ContextTask<DriveEntry>)target::getParent );
    if( parent != null )
    {
      return SharingMountProvider.DESCRIPTION.resolve( resolved, shareId, parent.getID() );
    }
    return null;
  }

  /**
   * Deletes the origin entry.
   *
   * {@inheritDoc}
   */
  @Override
  public void delete( @Nullable OperationProgressListener progressListener ) throws DriveOperationConflictException
  {
    // Deleting an entry whose target is already gone does nothing.
    if( target != null )
    {
      ShareManager.withShareId( shareId, (ShareManager.ThrowingContextTask<Object, DriveOperationConflictException>)() -> {
        target.delete( progressListener );
        return null;
      } );
    }
  }

}
