/*
 * Creates a link entry, through the parent's Mount feature, that exposes an already registered
 * mount configuration under a given name, and returns the new entry's ID. The request is checked
 * in a fixed order: the parent must resolve, be a folder, hold no child with the link name and
 * offer the Mount feature. The mount description named by the request must also be registered.
 * Each failed check throws a ClientMessageException with its own message.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.webgui.server.data.CreateMountRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Create a link (mount) to an entry in the drive hierarchy.
 */
public class CreateLinkHandler extends ServiceMethod<CreateMountRequest, SingleStringData>
{
  @Override
  public String getMethodName()
  {
    return "drive.mounts.createlink";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SingleStringData invoke( HttpServletRequest request, HttpServletResponse response, CreateMountRequest data )
    throws IOException
  {
    String parentId = data.getParentId();
    DriveEntry parent = Drive.getInstance().resolve( parentId );
    if( parent == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.noparent" ) );
    }
    if( !parent.hasFeature( Folder.class ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.parentnotfolder" ) );
    }
    String linkName = data.getMountName();
    // The name test runs over every child of the parent, not only folders, so a link is refused
    // when any existing child already carries that name.
    if( parent.getFeature( Folder.class ).getChildren().stream().filter( e -> linkName.equals( e.getName() ) ).findAny().isPresent() )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.duplicate", linkName, parent.getName() ) );
    }
    if( !parent.hasFeature( Mount.class ) )
    {
      // we clearly need to have the Mount feature
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.mountnotallowed" ) );
    }
    Mount mountFeature = parent.getFeature( Mount.class );

    // Only the ID of the description sent by the client is used; the link is created from the
    // MountDescription registered under that ID.
    MountDescription description = MountManager.getInstance().getMount( data.getDescription().getId() );
    if( description == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.configmissing" ) );
    }

    DriveEntry mountedEntry = mountFeature.create( linkName, description );
    return new SingleStringData( mountedEntry.getID() );
  }

}
