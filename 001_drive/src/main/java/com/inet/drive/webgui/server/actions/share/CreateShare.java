/*
 * Saves the share dialog's state for one drive entry. The caller must be logged in, pass the
 * system check on the users-and-groups manager and share link permissions together, and hold
 * EDITOR on the entry. The anonymous links are then synchronised only if the caller holds the
 * share link permission. The group and user permissions on the entry's ShareFeature are replaced
 * only if the caller holds the users-and-groups manager permission. applyShareLinks adds, updates
 * or removes links so the feature ends up with exactly the dialog's link ids.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store permissions that are set with share dialog
 */
public class CreateShare extends ServiceMethod<ShareDialogData, Void>
{

  @Override
  public String getMethodName()
  {
    return "drive.share.create";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest req, HttpServletResponse res, ShareDialogData data ) throws IOException
  {
    return create(req, res, data);
  }

  /**
   * @param req servlet request
   * @param res servlet response
   * @param data the share dialog data, also available as request data
   */
  public Void create( HttpServletRequest req, HttpServletResponse res, ShareDialogData data ) throws IOException
  {
    // A null current account ID means no user is logged in, so the request is rejected before any
    // permission or entry lookup.
    if( UserManager.getInstance().getCurrentUserAccountID() == null )
    {
      throw new IllegalStateException("Only logged in users can modify or create shares");
    }
    final String id = data.getId();
    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER,
                                               DrivePermission.DRIVE_SHARE_LINK_PERMISSION) )
    {
      throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }


    @Nullable DriveEntry entry = DriveHolder.getDrive().resolve( id );
    // A missing entry, an entry without ShareFeature and a caller without EDITOR all raise the
    // same "noaccess" message carrying the requested id, so the client cannot tell these cases
    // apart.
    if( entry == null || !entry.exists() || !entry.hasFeature( ShareFeature.class )
        || !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }

    @Nullable ShareFeature feature = entry.getFeature(ShareFeature.class);
    // hasFeature was already checked above, so this only guards a feature that vanished between
    // the two calls.
    if (feature == null) {
      throw new IllegalStateException("This entry cannot be shared");
    }

    // Each part runs under its own permission, so a caller holding only one of the two permissions
    // changes only that part and leaves the other untouched.
    if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) ) {
      applyShareLinks(entry, data);
    }

    if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
    {
      @Nullable ShareData shareData = feature.getShareData();
      if (shareData == null) {
        // An entry with no stored share data gets a fresh ShareData, which is only kept if it ends
        // up holding permissions.
        shareData = new ShareData(entry.getID());
      }

      List<PermissionsData.PermissionsEntry> groupPermissions = data.getGroupPermissions();
      if( groupPermissions != null ) {
        // A null list leaves the group side as it is, while a non-null list replaces it.
        // Collectors.toMap throws IllegalStateException on a repeated key, and Set.of throws
        // IllegalArgumentException on a permission name listed twice. true selects groups and
        // false selects users, matching how LoadShareDialog reads them.
        shareData.setPermissions( true, groupPermissions.stream().collect( Collectors.toMap( p -> new GUID( p.getKey() ),
                                                                             p -> Set.of( p.getPermissions().toArray( new String[0] ) ) ) ) );
      }
      List<PermissionsData.PermissionsEntry> userPermissions = data.getUserPermissions();
      if( userPermissions != null ) {
        shareData.setPermissions( false, userPermissions.stream().collect( Collectors.toMap( p -> new GUID( p.getKey() ),
                                                                             p -> Set.of( p.getPermissions().toArray( new String[0] ) ) ) ) );
      }

      // Storing null instead of an empty ShareData means that clearing every group and user in the
      // dialog removes the share data entirely.
      if (!shareData.hasPermissions()) {
        feature.setShareData(null);
      } else {
        feature.setShareData(shareData);
      }
    }

    return null;
  }

  private void applyShareLinks( @Nonnull DriveEntry entry, @Nonnull ShareDialogData data )
  {
    @Nullable ShareFeature feature = entry.getFeature(ShareFeature.class);
    if (feature == null) {
      return;
    }

    // Indexes the current links by id; Collectors.toMap throws if two stored links share an id.
    Map<String, ShareAnonymLink> oldShares = feature.getAnonymLinks().stream().collect(Collectors.toMap(ShareAnonymLink::getId, Function.identity()));
    for (ShareDialogData.ShareLinkData link : data.getShareLinks()) {
      // New ids get a link built with a null predecessor and are added, while known ids are
      // rebuilt from the stored link and updated.
      if (oldShares.get(link.getId()) == null) {
        feature.addAnonymLink(link.toLink(entry, oldShares.get(link.getId())));
      } else {
        feature.updateAnonymLink(link.toLink(entry, oldShares.get(link.getId())));
      }
    }
    // Second pass: with stored links {a, b} and dialog links {b, c}, c was added and b updated
    // above, and here a is removed because no dialog link has its id.
    for (String key : oldShares.keySet()) {
      boolean newExists = false;
      for (ShareDialogData.ShareLinkData link : data.getShareLinks()) {
        if (key.equals(link.getId())) {
          newExists = true;
          break;
        }
      }
      if (!newExists) {
        feature.removeShare(key);
      }
    }
  }

}
