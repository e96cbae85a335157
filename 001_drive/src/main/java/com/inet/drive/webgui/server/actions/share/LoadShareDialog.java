/*
 * Builds the data the share dialog opens with for one entry. After the combined system check and
 * the entry's EDITOR check, it lists the stored group and user permissions with display names. It
 * adds the permission types the caller may grant, the anonymous links if the caller has the share
 * link permission, and the names of child folders that carry their own permissions. CreateShare
 * accepts the same ShareDialogData shape when the dialog is saved.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsMethod;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Get the permissions that are set with share dialog
 */
public class LoadShareDialog extends ServiceMethod<SingleIDData, ShareDialogData>
{

  @Override
  public String getMethodName()
  {
    return "drive.share";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public ShareDialogData invoke( HttpServletRequest req, HttpServletResponse res, SingleIDData data ) throws IOException
  {
    return load( req, res, data );
  }

  /**
   * @param req servlet request
   * @param res servlet response
   * @param data the id of the entry, also available as request data
   * @throws IOException
   */
  public ShareDialogData load( HttpServletRequest req, HttpServletResponse res, SingleIDData data ) throws IOException
  {
    // Same combined system check as CreateShare and RemoveShare, applied before the id is even
    // read.
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER,
                                               DrivePermission.DRIVE_SHARE_LINK_PERMISSION) )
    {
      throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
    @Nullable final String id = data.getId();
    // A request without an id yields a null result rather than an error.
    if( id == null )
    {
      return null;
    }
    @Nullable DriveEntry entry = DriveHolder.getDrive().resolve( id );
    if( entry == null || !entry.exists() )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    // Lack of EDITOR gives a different message from a missing entry, naming the entry instead of
    // its id.
    if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.shareDialog", entry.getName() ) );
    }
    List<PermissionsData.PermissionsEntry> groups = new ArrayList<>();
    List<PermissionsData.PermissionsEntry> users = new ArrayList<>();
    @Nullable ShareFeature feature = entry.getFeature(ShareFeature.class);
    if (feature == null) {
      throw new IllegalStateException("The entry '" + entry.getDislayName() + "' does not support sharing.");
    }

    @Nullable ShareData shareData = feature.getShareData();
    // Without stored share data, the dialog starts with empty group and user lists.
    if (shareData != null) {
      for( Map.Entry<GUID, ? extends Collection<String>> groupPermissions :  shareData.getPermissions( true ).entrySet() )
      {
        // A group that no longer resolves is still listed, using its GUID string as the name so
        // its permissions stay visible and editable.
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupPermissions.getKey() );
        @Nonnull
        String name = group == null ? groupPermissions.getKey().toString() : group.getDisplayName();
        groups.add( PermissionsData.PermissionsEntry.forUserOrGroup( groupPermissions.getKey(), name, new ArrayList<>( groupPermissions.getValue() ) ) );
      }

      for( Map.Entry<GUID, ? extends Collection<String>> userPermissions : shareData.getPermissions( false ).entrySet() )
      {
        // Unknown user accounts fall back to the GUID string in the same way.
        UserAccount account = UserManager.getInstance().getUserAccount( userPermissions.getKey() );
        @Nonnull
        String name = account == null ? userPermissions.getKey().toString() : account.getDisplayName();
        users.add( PermissionsData.PermissionsEntry.forUserOrGroup( userPermissions.getKey(), name, new ArrayList<>( userPermissions.getValue() ) ) );
      }
    }
    // The dialog receives every permission type, plus the subset the caller holds on this entry
    // and may therefore assign to others.
    List<String> permissionTypesToSet = getAllowedPermissionNames( id );
    ShareDialogData result =  new ShareDialogData( id, groups, users );
    result.setAvailablePermissions( PermissionsMethod.getPermissionTypes(), permissionTypesToSet );

    // Without the share link permission, the result carries no links, so the dialog shows none.
    if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) ) {
      for (ShareAnonymLink link : feature.getAnonymLinks()) {
        result.addShareLink(ShareDialogData.ShareLinkData.from(link));
      }
    }

    collectNonInheritFolders(entry, result);

    return result;
  }

  /**
   * For a folder entry, collects the display names of direct child folders that have any group or
   * user permissions of their own, which therefore do not simply inherit. The names are sorted
   * case-insensitively. For a non-folder entry, or when no child qualifies, the result's list is
   * left unset.
   */
  private void collectNonInheritFolders( DriveEntry entry, ShareDialogData result )
  {
    entry.runFeature( Folder.class, folder -> {
      List<String> nonInherits = new ArrayList<>();
      for( DriveEntry child : folder.getChildren() )
      {
        // Only child folders are inspected; files and sub-levels below the direct children are
        // skipped.
        if( child.hasFeature( Folder.class ) ) {
          child.runFeature(Permissions.class, fpermission -> {
            if( !fpermission.getPermissions( true ).isEmpty() || !fpermission.getPermissions( false ).isEmpty() )
            {
              nonInherits.add( child.getDislayName() );
            }
          } );
        }
      }
      if( !nonInherits.isEmpty() )
      {
        Collections.sort( nonInherits, String.CASE_INSENSITIVE_ORDER );
        result.setNonInheritFolders( nonInherits );
      }
    } );
  }

  /**
   * Get a list with all permission names that can be set by current user to other users and groups for the specified entry
   *
   * @param id id of the drive entry
   * @return a list of the permission names
   */
  private List<String> getAllowedPermissionNames( @Nonnull String id )
  {
    // Asks the permission checker once per known permission type and keeps the names it grants,
    // preserving the order of PermissionsMethod.getPermissionTypes().
    List<String> permissionNames = new ArrayList<>();
    for( DrivePermissionType permission : PermissionsMethod.getPermissionTypes() )
    {
      if( DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, permission.getPermissionTypeName() ) )
      {
        permissionNames.add( permission.getPermissionTypeName() );
      }
    }
    return permissionNames;
  }
}
