/*
 * Builds the data for the share dialog of one drive entry, served as the remote method drive.share
 * through invoke. getShareDialog checks the system and entry permissions and resolves the entry.
 * It turns the stored group and user share permissions into display entries and adds the
 * permission types the caller may grant. It also adds the anonymous links when the share-link
 * permission is held, and the direct sub folders that carry their own permissions. Problems the
 * client should show are thrown as ClientMessageException.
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
import com.inet.drive.webgui.server.actions.permissions.PermissionsData;
import com.inet.drive.webgui.server.actions.permissions.PermissionsMethod;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts a remote method call to drive.share
 */
public class ShareDialogAction extends ServiceMethod<SingleIDData, ShareDialogData>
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

    /**
     * @param request the servlet request
     * @param response the servlet response
     * @param data the ID of the entry sent by the client
     * @throws IOException on unhandled problems with the servlet response {@link HttpServletResponse#sendError(int)}
     */
    public ShareDialogData getShareDialog( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           SingleIDData data ) throws IOException
    {
        // On denial the AccessDeniedException names only the users-and-groups manager permission.
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, DrivePermission.DRIVE_SHARE_LINK_PERMISSION)) {
            throw new AccessDeniedException(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
        }
        @Nullable
        String id = data.getId();

        // A request without an ID returns null instead of an error.
        if( id == null )
        {
            return null;
        }

        DriveEntry entry = DriveHolder.getDrive().resolve( id );
        // A missing entry and an entry that no longer exists both get the same noaccess message,
        // built from the raw ID.
        if( entry == null || !entry.exists() )
        {
            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
        }

        // check if we have editor permission on the entry
        if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" ) )
        {
            // Unlike the noaccess case, this message is built from the entry's name rather than
            // its ID.
            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "permissions.error.shareDialog", entry.getName() ) );
        }

        // set share data:
        List<PermissionsData.PermissionsEntry> userPermissions = new ArrayList<>();
        // Groups and users are collected into separate lists: groups come from
        // getPermissions(true) and users from getPermissions(false).
        List<PermissionsData.PermissionsEntry> groupPermissions = new ArrayList<>();

        final ShareFeature feature = entry.getFeature( ShareFeature.class );
        if (feature == null) {
            // A missing ShareFeature is thrown as IllegalStateException, not as a client message.
            throw new IllegalStateException("The entry '" + entry.getDislayName() + "' does not support sharing.");
        }
        ShareData shareData = feature.getShareData();
        // Null share data leaves both lists empty, but the dialog still gets its permission types,
        // links and folders.
        if( shareData != null )
        {
            for( Map.Entry<GUID, Set<String>> perm : shareData.getPermissions( true ).entrySet() )
            {
                Set<String> types = perm.getValue();
                // A key with a null or empty type set is skipped, so it does not appear in the
                // dialog.
                if( types != null && !types.isEmpty() )
                {
                    // add existing entries
                    UserGroupInfo group = UserGroupManager.getInstance().getGroup( perm.getKey() );
                    // If UserGroupManager knows no group for the GUID, the GUID's string form is
                    // used as the name, so the entry is still listed.
                    @Nonnull
                    String name = group == null
                        ? perm.getKey().toString()
                        : UsersAndGroups.getFullGroupDisplayName( group );
                    // The type set is copied into a new ArrayList for the display entry.
                    PermissionsData.PermissionsEntry newEntry = PermissionsData.PermissionsEntry.forUserOrGroup( perm.getKey(), name, new ArrayList<String>( types ) );
                    groupPermissions.add( newEntry );
                }
            }
            // Same steps for single users, named by their account's display name or, if no account
            // is found, by the GUID string.
            for( Map.Entry<GUID, Set<String>> perm : shareData.getPermissions( false ).entrySet() )
            {
                Set<String> types = perm.getValue();
                if( types != null && !types.isEmpty() )
                {
                    // add existing entries
                    UserAccount account = UserManager.getInstance().getUserAccount( perm.getKey() );
                    @Nonnull
                    String name = account == null
                        ? perm.getKey().toString()
                        : account.getDisplayName();
                    PermissionsData.PermissionsEntry newEntry = PermissionsData.PermissionsEntry.forUserOrGroup( perm.getKey(), name, new ArrayList<String>( types ) );
                    userPermissions.add( newEntry );
                }
            }
        }

        // get the permission types that can be set ( limited by currently set rights )
        List<String> permittedTypes = getPermittedTypeNames( id );

        // The constructor takes the group list before the user list.
        ShareDialogData result = new ShareDialogData( id, groupPermissions, userPermissions );
        // Passes both the full list of permission types and the subset the caller holds on this
        // entry.
        result.setAvailablePermissions( PermissionsMethod.getPermissionTypes(), permittedTypes );

        // Links are added only when the share-link permission is checked on its own; otherwise no
        // links are added.
        if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            for( ShareAnonymLink link : feature.getAnonymLinks() )
            {
                result.addShareLink( ShareDialogData.ShareLinkData.from( link ) );
            }
        }
        // Runs last, after all other dialog fields are set.
        fillNonInheritFolders(entry, result);
        return result;
    }

    /**
     * Collects the display names of the direct sub folders that have own permissions and sets them, sorted, on the
     * dialog data.
     */
    private void fillNonInheritFolders( DriveEntry entry, ShareDialogData result )
    {
        // The lambda works on the entry's Folder feature.
        entry.runFeature( Folder.class, folder -> {
            List<String> nonInheritFolders = new ArrayList<>();
            // Only direct children are examined; deeper levels are not visited.
            for( DriveEntry subEntry : folder.getChildren() )
            {
                if( subEntry.hasFeature( Folder.class ) )
                {
                    // A sub folder counts if it has any group or any user permissions set on it.
                    subEntry.runFeature( Permissions.class, permissions -> {
                        if( !permissions.getPermissions( true ).isEmpty() || !permissions.getPermissions( false ).isEmpty() )
                        {
                            nonInheritFolders.add( subEntry.getDislayName() );
                        }
                    } );
                }
            }
            // If no sub folder qualifies, setNonInheritFolders is not called at all.
            if( !nonInheritFolders.isEmpty() )
            {
                // Case-insensitive order, so "beta" and "Alpha" become "Alpha", "beta".
                Collections.sort( nonInheritFolders, String.CASE_INSENSITIVE_ORDER );
                result.setNonInheritFolders( nonInheritFolders );
            }
        } );
    }

    /**
     * Asks the permission checker once per known permission type on this ID and keeps the names
     * the caller holds, in the order getPermissionTypes returns them. For example, a caller
     * holding two of the types gets a list of just those two names.
     */
    private List<String> getPermittedTypeNames( @Nonnull String id )
    {
        List<String> permittedTypes = new ArrayList<String>();
        for( DrivePermissionType permissionType : PermissionsMethod.getPermissionTypes() )
        {
            if( DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, permissionType.getPermissionTypeName() ) )
            {
                permittedTypes.add( permissionType.getPermissionTypeName() );
            }
        }
        return permittedTypes;
    }

    @Override
    public ShareDialogData invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SingleIDData data ) throws IOException
    {
        // Delegates to getShareDialog, which does all the work.
        return getShareDialog( request, response, data );
    }

}
