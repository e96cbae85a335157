/*
 * Handles the "drive.permissions.set" service call, which either replaces a drive entry's explicit
 * user and group permissions or clears them so the entry inherits. setPermissions first rejects
 * missing entries, unsafe root settings and callers who are neither the creator nor an editor. It
 * then builds the group and user lists, from the request or, for callers without the
 * users-and-groups manager right, from the public permissions and a default owner entry. hasAccess
 * checks whether the caller would keep access, and the result is either a warning with nothing
 * changed or writes through applyPermissions. A null result means the change was applied.
 */
package com.inet.drive.webgui.server.actions.permissions;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.AbstractDriveItem;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData.PermissionsEntry;
import com.inet.drive.webgui.server.data.SetPermissionsWarning;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SetPermissionsAction extends ServiceMethod<PermissionsData, SetPermissionsWarning>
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

    /**
     * Update / Set the permissions for entry
     *
     * @param request http request
     * @param response http response
     * @param requestData the new permissions
     * @throws IOException if something went wrong on transmitting
     *
     */
    public SetPermissionsWarning setPermissions( HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 PermissionsData requestData )
                    throws IOException
    {
        String id = requestData.getId();
        DriveEntry entry = DriveHolder.getDrive().resolve( id );

        // A missing entry and an entry that no longer exists both give the same noaccess message.
        if( entry == null || !entry.exists() )
        {
            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
        }

        // The root must keep explicit permissions. Inheriting is refused, and the request must
        // give the administrators group EDITOR, or the call fails with lockoutAdmin.
        if( "RootID".equals( id ) )
        {
            if( requestData.isInherit() )
            {
                throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.inheritOnRoot" ) );
            }
            boolean adminHasFullPermission = false;
            String idOfAdminGroup = UsersAndGroups.GROUPID_ADMIN.toString();
            for( PermissionsData.PermissionsEntry permission : requestData.getGroupPermissions() )
            {
                if( idOfAdminGroup.equals( permission.getKey() ) )
                {
                    // Only the first administrators-group entry is checked. An entry holding only
                    // VIEWER leaves the flag false and still triggers the lockout error.
                    adminHasFullPermission = permission.getPermissions().contains( "EDITOR" );
                    break;
                }
            }
            if( !adminHasFullPermission )
            {
                throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.lockoutAdmin" ) );
            }
        }

        // The result is a Boolean that is tested against Boolean.TRUE, so both null and FALSE
        // count as not being the creator.
        Boolean ownerOfEntry = DriveEntryUtils.isCreatedByCurrentUser( entry );
        // AbstractDriveItem entries may only be changed by their creator. Any other entry needs
        // EDITOR from the drive's permission checker.
        if( entry instanceof AbstractDriveItem && ownerOfEntry != Boolean.TRUE )
        {
            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.nowrite", entry.getName() ) );
        }
        if( !( entry instanceof AbstractDriveItem ) )
        {
            Drive drive = DriveHolder.getDrive();
            if( !drive.getPermissionChecker().hasPermission( id, false, "EDITOR" ) )
            {
                throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.nowrite", entry.getName() ) );
            }
        }
        // creatorGUID stays null when the entry has no MetaData feature, and addDefaultEntry then
        // falls back to the current user.
        GUID creatorGUID = null;
        GUID currentUserGUID = UserManager.getInstance().getCurrentUserAccountID();
        if( entry.hasFeature( MetaData.class ) )
        {
            creatorGUID = entry.getFeature( MetaData.class ).getMetaData( MetaData.CREATOR_ID );
        }

        Permissions permiFeature = entry.getFeature( Permissions.class );

        if( !requestData.isInherit() )
        {
            List<PermissionsData.PermissionsEntry> groups;
            List<PermissionsData.PermissionsEntry> users;

            // Callers who do not manage users and groups cannot name users or groups: the
            // request's lists are ignored, except that on the root the administrators group entry
            // is kept. The public permissions are applied to the all-users group. Without public
            // permissions, the entry also gets a single user entry for its creator or the caller.
            if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
            {
                groups = new ArrayList<>();
                users = new ArrayList<>();
                if( "RootID".equals( id ) )
                {
                    String idOfAdminGroup = UsersAndGroups.GROUPID_ADMIN.toString();
                    for( PermissionsData.PermissionsEntry permission : requestData.getGroupPermissions() )
                    {
                        if( idOfAdminGroup.equals( permission.getKey() ) )
                        {
                            groups.add( permission );
                            break;
                        }
                    }
                }
                // if the user is an enduser 
                if( !requestData.getPublicPermissions().isEmpty() )
                {
                    // The public permissions become a single all-users group entry with an empty
                    // display name.
                    groups.add( PermissionsData.PermissionsEntry.forUserOrGroup( UsersAndGroups.GROUPID_ALLUSERS, "", requestData.getPublicPermissions() ) );
                }
                else
                {
                    addDefaultEntry( creatorGUID, currentUserGUID, users );
                }
            }
            else
            {
                groups = requestData.getGroupPermissions();
                users = requestData.getUserPermissions();
                // The creator's own user entry is filtered into a new list, so the request's list
                // is left unchanged. Example: owner U with [U:VIEWER, V:EDITOR] keeps only
                // [V:EDITOR]. The creator also skips the lockout check below.
                if( ownerOfEntry == Boolean.TRUE )
                {
                    // Remove permissions for current user in that case
                    users = users.stream().filter( entryPermission -> !Objects.equals( currentUserGUID.toString(), entryPermission.getKey() ) ).collect( Collectors.toList() );
                }

                // the permissions must not be empty
                if( groups.isEmpty() && users.isEmpty() )
                {
                    // This adds to users, which may be the request's own list. The entry therefore
                    // never ends up with an empty explicit permission set.
                    addDefaultEntry( creatorGUID, currentUserGUID, users );
                }
            }

            // The lockout check is skipped when the client sets ignoreWarnings or the caller is
            // the creator. Example: a caller who is only in group G, and G gets [VIEWER], has
            // selfIsEditor false and selfIsViewer true, so the call returns the readonly warning
            // and writes nothing.
            boolean maySkipWarning = requestData.isIgnoreWarnings();
            if( !maySkipWarning && ownerOfEntry != Boolean.TRUE )
            {
                boolean selfIsEditor = hasAccess( groups, users, "EDITOR" );
                boolean selfIsViewer = hasAccess( groups, users, "VIEWER" );

                if( !selfIsViewer && !selfIsEditor )
                {
                    // The manager right only picks the message wording; the outcome is the same
                    // either way.
                    String tokenKey = isUserAndGroupManager() ? "permissions.warning.lockedout" : "permissions.warning.lockedout.enduser";
                    return new SetPermissionsWarning( DrivePlugin.MSG_SERVER.getMsg( tokenKey, entry.getName() ) );
                }
                if( !selfIsEditor )
                {
                    String tokenKey = isUserAndGroupManager() ? "permissions.warning.readonly" : "permissions.warning.readonly.enduser";
                    return new SetPermissionsWarning( DrivePlugin.MSG_SERVER.getMsg( tokenKey, entry.getName() ) );
                }
            }
            // Both writes run inside a privileged account scope that try-with-resources closes
            // after the user list is applied. Groups are written before users.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                applyPermissions( permiFeature, groups, true );
                applyPermissions( permiFeature, users, false );
            }
        }
        else
        {
            List<PermissionsData.PermissionsEntry> groups = new ArrayList<>();
            List<PermissionsData.PermissionsEntry> users = new ArrayList<>();
            // This fills users and groups with the permissions the entry would inherit, so the
            // same lockout check can judge the state after inheriting.
            PermissionsService.collectParentPermissions( entry, users, groups );
            boolean maySkipWarning = requestData.isIgnoreWarnings();
            if( !maySkipWarning && ownerOfEntry != Boolean.TRUE )
            {
                boolean selfIsEditor = hasAccess( groups, users, "EDITOR" );
                boolean selfIsViewer = hasAccess( groups, users, "VIEWER" );

                if( !selfIsViewer && !selfIsEditor )
                {
                    String tokenKey = isUserAndGroupManager() ? "permissions.warning.lockedout" : "permissions.warning.lockedout.enduser";
                    return new SetPermissionsWarning( DrivePlugin.MSG_SERVER.getMsg( tokenKey, entry.getName() ) );
                }
                if( !selfIsEditor )
                {
                    String tokenKey = isUserAndGroupManager() ? "permissions.warning.readonly" : "permissions.warning.readonly.enduser";
                    return new SetPermissionsWarning( DrivePlugin.MSG_SERVER.getMsg( tokenKey, entry.getName() ) );
                }
            }
            // The entry's own permissions are cleared only after the warning check passes, or when
            // it was skipped.
            permiFeature.clearPermission();
        }
        return null;
    }

    /**
     * This is the same right checked in the explicit branch, used here only to choose between the
     * manager and end-user warning texts.
     */
    private boolean isUserAndGroupManager()
    {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    /**
     * The creator is preferred over the caller, and the key is the GUID string. Example: with
     * creator C and caller X, users receives one owner entry keyed C.
     */
    private void addDefaultEntry( GUID creatorGUID, GUID currentUserGUID, List<PermissionsEntry> users )
    {
        if( creatorGUID != null )
        {
            users.add( PermissionsEntry.forOwner( creatorGUID, creatorGUID.toString() ) );
        }
        else
        {
            users.add( PermissionsEntry.forOwner( currentUserGUID, currentUserGUID.toString() ) );
        }
    }

    /**
     * Check if the currentUser has access (defined by capability) to the drive
     * entry
     * 
     * @param groups of the permission set selected to be set
     * @param users of the permission set selected to be set
     * @param capability the capability to check
     * @return true if the current user has access (defined by capability) to the
     *         drive entry
     */
    private boolean hasAccess( List<PermissionsData.PermissionsEntry> groups,
                               List<PermissionsData.PermissionsEntry> users,
                               String capability )
    {
        // Direct user entries are checked first, so a match there avoids the group lookup.
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        String userID = user.toString();
        for( PermissionsEntry p : users )
        {
            // Capabilities match by exact string. EDITOR does not imply VIEWER here, which is why
            // the caller asks for each one separately.
            if( userID.equals( p.getKey() ) && p.getPermissions().contains( capability ) )
            {
                return true;
            }
        }

        // With no group entries, the user's group memberships are not fetched at all.
        if( groups.isEmpty() )
        {
            return false;
        }

        Collection<UserGroupInfo> usergroups = UserGroupManager.getInstance().getGroupsForUser( user );
        // Group IDs are turned into strings so they can be compared with the entry keys, which are
        // strings.
        Set<String> usergroupIDs = usergroups.stream().map( group -> group.getID().toString() ).collect( Collectors.toSet() );

        for( PermissionsEntry p : groups )
        {
            if( usergroupIDs.contains( p.getKey() ) && p.getPermissions().contains( capability ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Set users or groups permissions
     *
     * @param permissionFeature {@link Permissions}
     * @param entries of users/groups and permission
     * @param isGroupPermission the set should on groups
     */
    private void applyPermissions( Permissions permissionFeature,
                                   List<PermissionsEntry> entries,
                                   boolean isGroupPermission )
    {
        // check if changes have happen
        Map<GUID, Map<String, Boolean>> newPermMap = new HashMap<>();
        for( PermissionsEntry entry : entries )
        {
            Map<String, Boolean> groupPermMap = new HashMap<>();
            entry.getPermissions().forEach( p -> groupPermMap.put( p, Boolean.TRUE ) );
            // Each entry becomes its GUID mapped to every permission name set to TRUE. Example:
            // key K with [VIEWER, EDITOR] gives {K: {VIEWER: true, EDITOR: true}}. If two entries
            // share a key, the later one replaces the earlier.
            newPermMap.put( GUID.valueOf( entry.getKey() ), groupPermMap );
        }

        // Map equality ignores order, so the write is skipped only when the stored map has the
        // same GUIDs, names and values.
        if( permissionFeature.getPermissions( isGroupPermission ).equals( newPermMap ) )
        {
            return;
        }

        // not same, set new permissions
        permissionFeature.setPermissions( isGroupPermission, newPermMap );
    }

    @Override
    public SetPermissionsWarning invoke( HttpServletRequest request, HttpServletResponse response, PermissionsData data )
                    throws IOException
    {
        // The framework entry point; it passes all three arguments straight to setPermissions.
        return setPermissions( request, response, data );
    }

}
