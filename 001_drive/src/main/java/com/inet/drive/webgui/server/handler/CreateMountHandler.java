/*
 * Registers a new server mount for the current user from the provider, configuration and path sent
 * by the client, and returns the new mount's ID as a string. A request carrying the ID of an
 * already registered mount is refused. For the persistence provider, the remote path comes from a
 * drive entry instead of the request's path text.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Create a new server mount.
 */
public class CreateMountHandler extends ServiceMethod<MountDescriptionData, SingleIDData>
{
  @Override
  public String getMethodName()
  {
    return "drive.mounts.createmount";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MountDescriptionData data )
    throws IOException
  {
    MountManager mountManager = MountManager.getInstance();
    // A null request ID skips the lookup, so a request without an ID always passes this duplicate
    // check.
    MountDescription mountDescription = data.getId() != null ? mountManager.getMount( data.getId() ) : null;
    if( mountDescription != null )
    {
      // the mount already exists
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.duplicateconnection" ) );
    }

    String remotePath = data.getPath();
    // For "PERSISTENCE_PROVIDER" the request carries the ID of a drive entry; that entry's path
    // replaces data.getPath(), and an ID that does not resolve is an error.
    if( "PERSISTENCE_PROVIDER".equals( data.getProvider() ) )
    {
      DriveEntry entry = DriveHolder.getDrive().resolve( data.getPathID() );
      if( entry == null )
      {
        throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.remotepathmissing" ) );
      }
      remotePath = entry.getPath();
    }
    mountDescription =
      mountManager.createMount( data.getProvider(), data.getMountConfig(), UserManager.getInstance().getCurrentUserAccountID(), remotePath );
    // The display name is applied to the returned description after it has been created.
    mountDescription.setName( data.getName() );
    return new SingleIDData( mountDescription.getID().toString() );
  }
}
