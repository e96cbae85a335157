/*
 * Creates a mount under a parent entry. It checks that the current user has EDITOR permission on
 * the parent, then makes an empty folder to act as the link's source. It swaps that folder in the
 * mount table for a new MountLink that points at the mount description. Finally it registers the
 * link, fires a CREATED event and records the mount path with the MountManager.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;

import javax.annotation.Nonnull;

class MountCreator implements Mount
{
  private PersistentDriveEntry parentEntry;

  private PersistentFolder mountTable;

  MountCreator( PersistentDriveEntry parentEntry, PersistentFolder mountTable )
  {
    this.parentEntry = parentEntry;
    this.mountTable = mountTable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DriveEntry create( @Nonnull String name, MountDescription description ) throws DriveOperationConflictException
  {
    // Passing false makes the check return false instead of throwing, so a denial surfaces as a
    // writeProtected conflict on the parent.
    if( !parentEntry.getDriveServer().getPermissionChecker().hasPermission( parentEntry.getID(), false, "EDITOR" ) )
    {
      throw DriveOperationConflictException.createSingeConflictException( false,
                                                                          new DriveOperationConflictException.SingleEntryConflict( parentEntry.getID(),
                                                                                                                                   DriveOperationConflictException.CONFLICT.writeProtected ) );
    }
    // create an empty folder which is the source of the link
    PersistentDriveEntry folder = PersistentDriveEntry.createFolder( parentEntry, name, parentEntry.getDriveServer() );
    // replace the folder by the link in the mount table
    this.mountTable.removeChild( folder.getID() );
    // The link persists the folder id as source and the description id as target, and later takes
    // its name and path from that folder.
    MountLink link = MountLink.createLink( folder.getID(), description.getID().toString(), parentEntry.getDriveServer() );
    // Re-adds the link under the same name the folder held, keeping the visible name unchanged.
    mountTable.addChildChecked( link.getID(), name, true );

    parentEntry.getDriveServer().registerEntry( link );
    parentEntry.getDriveServer().fireEvent( DriveObserver.EventType.CREATED, link );
    MountManager.getInstance().addMountPath( description.getID(), link.getID() );
    return link;
  }
}
