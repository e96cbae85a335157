/*
 * Removes a registered mount description identified by the GUID string in the request. Only
 * administrators or the account recorded as the mount's user may delete it. Anyone else gets a
 * ClientMessageException, as does a request naming an unregistered mount.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Deletes a registered mount.
 */
public class DeleteMountHandler extends ServiceMethod<SingleIDData, Void>
{

  @Override
  public String getMethodName()
  {
    return "drive.mounts.delete";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest request, HttpServletResponse response, SingleIDData data ) throws IOException
  {
    MountManager mountManager = MountManager.getInstance();
    // The ID string is converted with GUID.valueOf before the lookup, and the raw string is echoed
    // in the error message when nothing is registered under it.
    MountDescription mountDescription = mountManager.getMountDescription( GUID.valueOf( data.getId() ) );
    if( mountDescription == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.notregistered", data.getId() ) );
    }
    // Administrators pass regardless of ownership; everyone else must match the description's user
    // ID.
    if( !SystemPermissionChecker.isAdministrator()
      && !Objects.equals( mountDescription.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.nodeletepermission", mountDescription.getName() ) );
    }
    mountManager.removeMountDescription( mountDescription );
    return null;
  }



}
