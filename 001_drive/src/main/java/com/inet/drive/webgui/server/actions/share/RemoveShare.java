/*
 * Deletes the sharing set up for one entry through the dialog. After the combined system check and
 * the entry's EDITOR check, it clears the share data if the caller holds the users-and-groups
 * manager permission, and all anonymous links if the caller holds the share link permission. The
 * result is null whenever the method returns.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.SetPermissionsWarning;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Remove all permissions set with share dialog
 */
public class RemoveShare extends ServiceMethod<SingleIDData, SetPermissionsWarning>
{

  @Override
  public String getMethodName()
  {
    return "drive.share.remove";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SetPermissionsWarning invoke( HttpServletRequest req, HttpServletResponse res, SingleIDData value ) throws IOException
  {
    return remove(req, res, value);
  }

  /**
   * @param req servlet request
   * @param res servlet response
   * @param data the id of the entry, also available as request data
   * @throws IOException
   */
  public SetPermissionsWarning remove( HttpServletRequest req, HttpServletResponse res, SingleIDData data ) throws IOException
  {
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER,
                                               DrivePermission.DRIVE_SHARE_LINK_PERMISSION) )
    {
      throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
    final String id = data.getId();
    @Nullable DriveEntry entry = DriveHolder.getDrive().resolve( id );
    // As in CreateShare, every kind of failure here produces the same "noaccess" message with the
    // requested id.
    if( entry == null || !entry.exists() || !entry.hasFeature( ShareFeature.class )
        || !Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    @Nullable ShareFeature feature = entry.getFeature(ShareFeature.class);
    // Since hasFeature passed above, this only covers a feature that disappeared in between; the
    // method then returns without changes.
    if (feature == null) {
      return null;
    }

    // Each removal is gated separately, so a caller with only one permission removes only that
    // part of the sharing.
    if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
    {
      feature.setShareData(null);
    }

    if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
    {
      feature.clearShares();
    }
    return null;
  }

}
