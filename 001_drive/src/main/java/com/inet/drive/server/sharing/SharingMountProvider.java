package com.inet.drive.server.sharing;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The provider resolve key and find the original entry from the drive.
 */
public class SharingMountProvider implements MountProvider<DriveEntry>
{

  /**
   * Descriptor for all sharing entries in user drive
   */
  @Nonnull
  public static final MountDescription DESCRIPTION = new SharingMountDescription();

  /**
   * {@inheritDoc}
   */
  @Override
  public DriveEntry resolve( @Nonnull DriveEntry mountEntry, @Nonnull MountDescription key,
                             @Nonnull String linkID, @Nonnull String originID )
  {
    // An entry without a mount feature cannot anchor a share, so the result is null.
    Mount mount = mountEntry.getFeature( DriveEntry.MOUNT );
    if( mount != null )
    {
      // extract path and link id
      DriveEntry shared = mount.getEntry();
      DriveEntry virtualTarget;
      // the file(s) must be resolved privileged, the user has not the permission for the origin folder
      try( UserAccountScope scope = UserAccountScope.createPrivileged() )
      {
        // An origin starting with "/" is a path relative to the shared entry; anything else is an
        // entry ID.
        if( originID.startsWith( "/" ) )
        {
          // entry via path
          virtualTarget = ((ServerDrive)DriveHolder.getDrive()).resolveRelative( shared, originID );
        }
        else
        {
          // default
          virtualTarget = ((ServerDrive)DriveHolder.getDrive()).resolveEntry( originID );
        }
        // only the shared entry itself and its descendants are reachable via the share
        if( virtualTarget != null && !isWithin( virtualTarget, shared ) )
        {
          // A target outside the shared tree is treated as not found.
          virtualTarget = null;
        }
      }
      if( virtualTarget == null )
      {
        return null;
      }
      // The share root maps to the mount entry itself so that it is not wrapped a second time.
      if( virtualTarget.getID().equals( shared.getID() ) )
      {
        return mountEntry; // the mount point itself
      }
      // The mount entry's ID becomes the share ID of the wrapped descendant.
      return new SharedEntry( mountEntry.getID(), virtualTarget );
    }
    return null;
  }

  /**
   * Checks whether the entry is the given folder or lies below it.
   *
   * @param entry the entry to check
   * @param folder the folder that must contain the entry
   * @return true if the entry is the folder or one of its descendants
   */
  private static boolean isWithin( @Nonnull DriveEntry entry, @Nonnull DriveEntry folder )
  {
    String folderID = folder.getID();
    // Walks up the parents comparing IDs, including the entry itself. It runs inside the caller's
    // privileged scope, so restricted parents are still visible.
    for( DriveEntry current = entry; current != null; current = current.getParent() )
    {
      if( folderID.equals( current.getID() ) )
      {
        return true;
      }
    }
    return false;
  }

  @Nonnull
  @Override
  public String getDisplayName()
  {
    return DrivePlugin.MSG_SERVER.getMsg( "drive.sharing.name" );
  }

  @Nullable
  @Override
  public URL getIconUrl()
  {
    // No icon is configured, so callers must handle null.
    return null;// no plugin icon easy configured
  }

  /**
   * Nothing is cached here, so there is nothing to clear.
   */
  @Override
  public void clearCache( @Nonnull MountDescription key )
  {
    // no cache is used
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "sharing";
  }

}
