/*
 * Handles a service request that replaces or clears the permissions set directly on a drive entry.
 * processRequest resolves the entry and rejects a missing id, a caller who is not logged in, an
 * entry that does not exist, and inheritance on the root entry. It also requires ownership for a
 * mounted entry, or EDITOR permission otherwise. It then builds the user and group lists the entry
 * will end up with: inherited ones when inheriting, otherwise the submitted or public lists with
 * an owner fallback. Unless warnings are ignored or the caller owns the entry, it returns a
 * warning when those lists would leave the caller without edit or view rights. Permissions are
 * only written when no warning is returned.
 */
package com.inet.drive.webgui.server.actions.permissions;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData.PermissionsEntry;
import com.inet.drive.webgui.server.data.SetPermissionsWarning;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Set permission action on a {@link com.inet.drive.api.DriveEntry}.
 *
 */
public class SetPermissionsMethod extends ServiceMethod<PermissionsData, SetPermissionsWarning>
{

  @Override
  public String getMethodName()
  {
    return "drive.permissions.set";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SetPermissionsWarning invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, PermissionsData data ) throws IOException
  {
    return processRequest( req, res, data );
  }

  public SetPermissionsWarning processRequest( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                               PermissionsData data ) throws IOException
  {
    String id = data.getId();
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Both checks share one message, with "<null>" standing in for the id, so the client cannot
    // tell a missing id from a caller who is not logged in.
    if( id == null || currentUserAccountID == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", "<null>" ) );
    }
    DriveEntry entry = DriveHolder.getDrive().resolve( id );
    if( entry == null
        || !entry.exists() )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
    }
    // Only the entry with the id "Drive" is refused here; inheritance is accepted on every other
    // id.
    if( "Drive".equals( id ) && data.isInherit() )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.inheritOnRoot" ) );
    }

    // The result is a Boolean that may be null, and every later test compares it with
    // Boolean.TRUE, so null is treated as not owned.
    Boolean isMine = DriveEntryHelper.isOwnedByCurrentUser( entry );
    Mount mount = entry.getFeature( DriveEntry.MOUNT );

    // A mounted entry can only be changed by its owner, whatever the permission checker says. Any
    // other entry needs EDITOR on its id.
    if(   (mount != null && isMine != Boolean.TRUE)
       ||(mount == null && !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" )) )
    {
      throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.nowrite", entry.getName() ) );
    }

    GUID owner = entry.getMetaData( MetaData.CREATOR_ID );
    Permissions perm = entry.getFeature( Permissions.class );

    if( data.isInherit() )
    {
      List<PermissionsData.PermissionsEntry> groups = new ArrayList<>();
      List<PermissionsData.PermissionsEntry> users = new ArrayList<>();
      // The lists are filled from the entry itself, so the lock-out check below judges the
      // permissions the entry keeps once its own ones are cleared.
      PermissionsMethod.collectInheritedPermissions( entry, users, groups );

      // A warning returns before anything is changed, so the client can confirm and resend with
      // ignoreWarnings set. For example, a caller left with only VIEWER gets the readonly warning,
      // and one left with neither right gets the lockedout warning. Owners are never warned.
      if( !data.isIgnoreWarnings() && isMine != Boolean.TRUE )
      {
        boolean hasEditPermission = hasAccess( groups, users, "EDITOR" );
        if( !hasEditPermission && !hasAccess( groups, users, "VIEWER" ) )
        {
          return new SetPermissionsWarning(
            DrivePlugin.MSG_SERVER.getMsg( canManageUsersAndGroups()
                                           ? "permissions.warning.lockedout"
                                           : "permissions.warning.lockedout.enduser",
                                           new NameField().getDisplayName2( entry ) ) );
        }
        else if( !hasEditPermission )
        {
          return new SetPermissionsWarning(
            DrivePlugin.MSG_SERVER.getMsg( canManageUsersAndGroups()
                                           ? "permissions.warning.readonly"
                                           : "permissions.warning.readonly.enduser",
                                           new NameField().getDisplayName2( entry ) ) );
        }
      }

      if( perm != null )
      {
        // Clearing is the whole effect of inheriting; nothing is written when the entry has no
        // Permissions feature.
        perm.clearPermission(); //clear permissions for this folder/file
      }

    }
    else
    {
      List<PermissionsData.PermissionsEntry> groups;
      List<PermissionsData.PermissionsEntry> users;
      // With a user manager, the dialog's user and group lists are used as sent. Without it, only
      // the public permissions count, and they become a single entry for the all-users group.
      if( PermissionsContextMenu.isUserManagerAvailable() )
      {
        groups = data.getGroupPermissions();
        users = data.getUserPermissions();
        if( users == null )
        {
          users = new ArrayList<>();
        }
        if( groups == null )
        {
          groups = new ArrayList<>();
        }
        // The owner's own account id is dropped from the user list. If the owner submits only
        // themselves and no groups, the list becomes empty and the owner entry below is added
        // instead.
        if( isMine == Boolean.TRUE )
        {
          // no explicit entry for the current user
          users = users.stream().filter( pe -> !Objects.equals( currentUserAccountID.toString(), pe.getKey() ) )
            .collect( Collectors.toCollection( () -> new ArrayList<>() ) );
        }
        // An entry is never left with empty lists, because the owner fallback keeps at least one
        // user entry.
        if( groups.isEmpty() && users.isEmpty() )
        {
          // add an owner entry when no permissions are given
          addOwnerEntry( owner, currentUserAccountID, users );
        }
      }
      else
      {
        groups = new ArrayList<>();
        users = new ArrayList<>();
        List<String> publicPermissions = data.getPublicPermissions();
        if( publicPermissions == null || publicPermissions.isEmpty() )
        {
          // add an owner entry when no permissions are given
          addOwnerEntry( owner, currentUserAccountID, users );
        }
        else
        {
          groups.add( PermissionsData.PermissionsEntry.forUserOrGroup( UsersAndGroups.GROUPID_ALLUSERS, "", publicPermissions ) );
        }
      }

      // Same warning rules as in the inherit branch, but applied to the lists about to be written.
      if( !data.isIgnoreWarnings() && isMine != Boolean.TRUE )
      {
        boolean hasEditPermission = hasAccess( groups, users, "EDITOR" );
        if( !hasEditPermission && !hasAccess( groups, users, "VIEWER" ) )
        {
          return new SetPermissionsWarning(
            DrivePlugin.MSG_SERVER.getMsg( canManageUsersAndGroups()
                                           ? "permissions.warning.lockedout"
                                           : "permissions.warning.lockedout.enduser",
                                           new NameField().getDisplayName2( entry ) ) );
        }
        else if( !hasEditPermission )
        {
          return new SetPermissionsWarning(
            DrivePlugin.MSG_SERVER.getMsg( canManageUsersAndGroups()
                                           ? "permissions.warning.readonly"
                                           : "permissions.warning.readonly.enduser",
                                           new NameField().getDisplayName2( entry ) ) );
        }
      }

      if( perm != null )
      {
        // The writes run inside a privileged user scope that try-with-resources closes again.
        // Groups are written before users.
        try( UserAccountScope ignored = UserAccountScope.createPrivileged() )
        {
          applyPermissions( perm, groups, true );
          applyPermissions( perm, users, false );
        }
      }
    }
    // A null result tells the client that no warning was raised and the changes were applied.
    return null;
  }

  private boolean canManageUsersAndGroups()
  {
    // Selects between the administrator and the end-user wording of a warning.
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }

  /**
   * Prefers the entry's creator as owner and falls back to the current user when no creator id is
   * stored.
   */
  private void addOwnerEntry( GUID owner, GUID currentUserId, List<PermissionsData.PermissionsEntry> users )
  {
    if( owner != null )
    {
      users.add( PermissionsData.PermissionsEntry.forOwner( owner, owner.toString() ) );
    }
    else
    {
      // set current user as owner
      users.add( PermissionsData.PermissionsEntry.forOwner( currentUserId, currentUserId.toString() ) );
    }
  }

  /**
   * Check if the current user has the given permission (for users and groups).
   *
   * @param groups  all groups with permissions.
   * @param users   all users with permissions.
   * @param wantedPermission to check if it is granted.
   * @return true if the user has the permission.
   */
  private boolean hasAccess( @Nonnull List<PermissionsData.PermissionsEntry> groups,
                             @Nonnull List<PermissionsData.PermissionsEntry> users,
                             @Nonnull String wantedPermission )
  {
    // The account id is read again here rather than passed in, so an anonymous caller simply has
    // no access.
    @Nullable GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUserAccountID == null )
    {
      return false;
    }

    // first check users
    String userName = currentUserAccountID.toString();
    // A user entry matches when its key equals the account id string. Example: key "X" with
    // [VIEWER] grants VIEWER only to account X.
    for( PermissionsEntry entry : users )
    {
      if( userName.equals( entry.getKey() ) && entry.getPermissions().contains( wantedPermission ) )
      {
        return true;
      }
    }

    // Avoids the group lookup when no group entries exist.
    if( groups.isEmpty() )
    {
      return false;
    }

    //check groups
    Set<String> userGroups = UserGroupManager.getInstance().getGroupsForUser( currentUserAccountID )
                                             .stream()
                                             .map( g -> g.getID().toString() )
                                             .collect( Collectors.toSet() );
    // A group entry matches when its key is the id of any group the user belongs to.
    for( PermissionsEntry entry : groups )
    {
      if( userGroups.contains( entry.getKey() ) && entry.getPermissions().contains( wantedPermission ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Applies permissions from the dialog to the given {@link Permissions} feature for users or for groups.
   *
   * @param perm the permissions of the entry.
   * @param list  that contains the permissions. All permissions of the same type will be overwritten in the feature.
   * @param isGroup if the list contains groups.
   */
  private void applyPermissions( Permissions perm, List<PermissionsEntry> list, boolean isGroup )
  {
    // Each permission name is mapped to TRUE; no entry ever maps to FALSE. Keys are parsed with
    // GUID.valueOf, and a repeated key keeps only its last entry.
    Map<GUID, Map<String,Boolean>> usersList = new HashMap<>();
    for( PermissionsEntry entry : list )
    {
      Map<String,Boolean> v = new HashMap<>();
      entry.getPermissions().forEach( p -> v.put( p, Boolean.TRUE ) );
      usersList.put( GUID.valueOf( entry.getKey() ), v );
    }
    // compare the old permissions with the new ones
    Map<GUID, Map<String, Boolean>> oldPermission = perm.getPermissions( isGroup );
    // The whole map for one kind, users or groups, is replaced, and only when it differs from what
    // is stored.
    if(! oldPermission.equals( usersList ) ) // only write permissions if changed
    {
      perm.setPermissions( isGroup, usersList );
    }
  }


}
