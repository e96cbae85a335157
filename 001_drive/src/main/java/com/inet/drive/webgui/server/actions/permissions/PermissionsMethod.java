/*
 * Serves the "drive.permissions" request by building the permission view of one drive entry.
 * loadPermissions validates the ID and the caller's access, collects inherited entries from the
 * nearest ancestor with explicit permissions, and builds the entry's own user and group entries.
 * It then sets the read-only, inherit and link flags depending on whether the ID lies in a mount,
 * is a persistence mount, or is the root "Drive". The owner is merged into both user lists.
 * Callers with user-manager access get full lists; others get the all-users permissions plus
 * summary strings. All helpers share the lazily filled static list of registered permission types,
 * which fixes which permissions exist and their order.
 */
package com.inet.drive.webgui.server.actions.permissions;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.actions.permissions.PermissionsData.PermissionsEntry;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the current permission for a certain drive entry.
 */
public class PermissionsMethod extends ServiceMethod<SingleIDData, PermissionsDataWithInherit>
{

    /**
     * Cache of registered permission types, shared by all requests. It stays empty until plugin
     * initialisation has finished, and it is then replaced by a filled copy.
     */
    @Nonnull
    private static List<@Nonnull DrivePermissionType> permissionTypes = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "drive.permissions";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Return all available permission types.
     *
     * @return a list of all registered permission types
     */
    @SuppressWarnings("null")
    public static @Nonnull List<@Nonnull DrivePermissionType> getPermissionTypes()
    {
        // Before plugin init finishes an empty list is returned, so buildEntries and the
        // granted-permission checks yield nothing. If no types are registered, the lookup is
        // simply repeated on each call.
        if( permissionTypes.isEmpty() && ServerPluginManager.getInstance().isInitFinish() ){
            permissionTypes = new ArrayList<>( ServerPluginManager.getInstance().get( DrivePermissionType.class ) );
        }
        return permissionTypes;
    }

    /**
     * Get the permissions that are defined for a drive id.
     *
     * @param request the request
     * @param response the response
     * @param data the data with the given id
     * @return the permission data
     * @throws IOException io exception
     */
    @SuppressWarnings({"unchecked"})
    public PermissionsDataWithInherit loadPermissions( @Nonnull HttpServletRequest request,
                                                       @Nonnull HttpServletResponse response,
                                                       SingleIDData data ) throws IOException
    {
        boolean readOnly = false;
        boolean canInherit = true;
        boolean inLink = false;
        String id = data.getId();
        // A request without an ID gets a null result instead of an error.
        if(id == null){
            return null;
        }
        String parentLinkID = null;

        // IDs that DriveIDUtils classifies as a mount, or as lying inside a mount, are rejected
        // here with a client message.
        if( DriveIDUtils.isMountID( id ) || DriveIDUtils.isIDinMount( id ) ){
            throw new ClientMessageException(
                                              DrivePlugin.MSG_SERVER.getMsg( "permissions.error.notformount" ) );
        }
        DriveEntry resolve = DriveHolder.getDrive().resolve( id );
        if( resolve == null || !resolve.exists() ){
            throw new ClientMessageException(
                                              DrivePlugin.MSG_SERVER.getMsg( "permissions.error.noaccess", id ) );
        }
        if( PermissionsContextMenu.isInOwnHome( resolve ) ){
            throw new ClientMessageException(
                                              DrivePlugin.MSG_SERVER.getMsg( "permissions.error.homedenied", id ) );
        }
        // The entry must support permissions, and the user needs VIEWER or EDITOR on it; otherwise
        // the request fails with the "nowrite" message.
        if( !resolve.hasFeature( Permissions.class )
                         || (!DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "VIEWER" )
                                         && !DriveHolder.getDrive().getPermissionChecker()
                                                         .hasPermission( id, false, "EDITOR" )) ){
            throw new ClientMessageException(
                                              DrivePlugin.MSG_SERVER.getMsg( "permissions.error.nowrite", resolve.getName() ) );
        }
        // On a persistence-provider mount only the creator may edit. A missing creator ID or
        // another creator makes the view read-only.
        if( resolve.executeFeature( Mount.class, (DriveEntry.FeatureConsumerWithBooleanResult<Mount, RuntimeException>)mount -> {
            return mount.getProviderKey().equals( "PERSISTENCE_PROVIDER" );
        }, false ) && resolve.hasFeature( MetaData.class ) ){
            GUID metaData = resolve.getMetaData( MetaData.CREATOR_ID );
            if( metaData == null || !metaData.equals( UserManager.getInstance().getCurrentUserAccountID() ) ){
                readOnly = true;
            }
        }

        // This is an inherited permission when the entry does not contain permissions
        boolean isInherit = !hasExplicitPermissions( resolve );
        ArrayList<PermissionsEntry> inheritedGroups = new ArrayList<>();
        ArrayList<PermissionsEntry> inheritedUsers = new ArrayList<>();
        // Inherited lists are always collected and later passed to the result even when explicit
        // permissions exist, so both views are available.
        collectInheritedPermissions( resolve, inheritedUsers, inheritedGroups );

        List<PermissionsEntry> allGroupPermissions;
        List<PermissionsEntry> allUserPermissions;
        Permissions p = resolve.getFeature( Permissions.class );
        // With no own Permissions feature, the explicit lists fall back to copies of the inherited
        // ones.
        if( isInherit || p == null ){
            allGroupPermissions = new ArrayList<>( inheritedGroups );
            allUserPermissions = new ArrayList<>( inheritedUsers );
        } else {
            boolean fullNames = PermissionsContextMenu.isUserManagerAvailable();
            allUserPermissions = getUserEntries( fullNames, p );
            allGroupPermissions = getGroupEntries( fullNames, p );
        }
        List<String> allowedPermissions = null;
        //get permissions for an entry in a mount
        String[] splittedID = DriveIDUtils.splittID( id );
        if( splittedID.length > 1 ){
            @Nonnull
            String mountID = splittedID[splittedID.length - 1];
            //get local permissions
            if( DriveIDUtils.isMountID( mountID ) ){
                DriveEntry currentMount = DriveHolder.getDrive().resolve( mountID );
                // The ownership check is compared with TRUE, so an unknown (null) result counts as
                // not owned and makes the view read-only. An owner instead sees only the
                // permissions they hold on the mount.
                if( DriveEntryHelper.isOwnedByCurrentUser( currentMount ) != Boolean.TRUE ){
                    readOnly = true;
                } else {
                    allowedPermissions = getGrantedPermissionNames( mountID );
                }
                isInherit = false;
                inLink = true;
                canInherit = false;
            } else {
                //readOnly because mounted
                readOnly = true;
                // Entries below a mount are always read-only. parentLinkID is set only when the
                // current user owns the parent mount, so the dialog can refer to that mount
                // instead.
                inLink = true;
                //use the parent mount if the current user owns it
                DriveEntry parentMount = DriveHolder.getDrive().resolve( DriveIDUtils.getParentMountID( id ) );
                if( DriveEntryHelper.isOwnedByCurrentUser( parentMount ) == Boolean.TRUE ){
                    parentLinkID = DriveIDUtils.getParentMountID( id );
                }
            }
        } else if( resolve.executeFeature( Mount.class, (DriveEntry.FeatureConsumerWithBooleanResult<Mount, RuntimeException>)mount -> {
            return "PERSISTENCE_PROVIDER".equals( mount.getProviderKey() );
        }, false ) ){
            if( DriveEntryHelper.isOwnedByCurrentUser( resolve ) != Boolean.TRUE ){
                readOnly = true;
            } else {
                allowedPermissions = getGrantedPermissionNames( id );
            }
            inLink = true;
            isInherit = false;
            canInherit = false;
        } else {
            // For plain entries, EDITOR decides editability. The |= keeps a read-only flag already
            // set by the creator check above.
            readOnly |= !DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, "EDITOR" );

            // At the root "Drive" the admin group is removed once and re-added at the front with
            // every registered type, not editable. The break after remove is required, because the
            // for-each loop would otherwise fail with a ConcurrentModificationException.
            // allowedPermissions then holds all types, so the reduced-permissions flag stays
            // false, and the root cannot inherit.
            if( id.equals( "Drive" ) ){
                //restrict admin permissions in root
                for( PermissionsEntry e : allGroupPermissions )
                {
                    if( e.getKey().equals( UsersAndGroups.GROUPID_ADMIN.toString() ) ){
                        allGroupPermissions.remove( e );
                        break;
                    }
                }
                allowedPermissions = new ArrayList<>();
                allowedPermissions.addAll( getPermissionTypes().stream().map( dpt -> dpt.getPermissionTypeName() ).collect( Collectors.toList() ) ); //add basic permissions

                @Nonnull
                String adminGroupName = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ).getDisplayName();
                PermissionsEntry adminEntry = PermissionsEntry.forUserOrGroup( UsersAndGroups.GROUPID_ADMIN, adminGroupName, allowedPermissions );
                adminEntry.setEditable( false );
                allGroupPermissions.add( 0, adminEntry );
                canInherit = false;
            }
        }

        // createOwnerEntry may return null. putEntry then only strips the privileged account from
        // each list.
        PermissionsEntry ownerPermission = createOwnerEntry( resolve, allowedPermissions );
        putEntry( ownerPermission, allUserPermissions );
        putEntry( ownerPermission, inheritedUsers );

        PermissionsDataWithInherit result;
        if( PermissionsContextMenu.isUserManagerAvailable() ){
            result = new PermissionsDataWithInherit( id, allGroupPermissions, allUserPermissions, inheritedGroups, inheritedUsers, isInherit );
        } else {
            // The summary takes the all-users group permissions from the inherited or explicit
            // group list, following isInherit. The custom strings describe what goes beyond them
            // in each list.
            List<String> allUserPerms = getAllUsersPermissions( isInherit ? inheritedGroups : allGroupPermissions );
            String customUsers = describeCustomPermissions( allGroupPermissions, allUserPermissions, getAllUsersPermissions( allGroupPermissions ) );
            String customInherit = describeCustomPermissions( inheritedGroups, inheritedUsers, getAllUsersPermissions( inheritedGroups ) );

            result = new PermissionsDataWithInherit( id, isInherit, allUserPerms, customUsers, customInherit );
        }

        result.setReadOnly( readOnly );
        result.setCanInherit( canInherit );
        result.setInLink( inLink );
        result.setParentLinkID( parentLinkID );
        // The flag is set when the granted set is smaller than all types. For example, with 4
        // registered types and 2 held on an own mount, it is true.
        result.setShowReducedPermissions( allowedPermissions != null && allowedPermissions.size() != getPermissionTypes().size() );
        result.setAvailablePermissions( getPermissionTypes(), allowedPermissions );
        return result;
    }

    /**
     * Get a list of all permissions granted on a drive entry
     */
    private List<String> getGrantedPermissionNames( @Nonnull String id )
    {
        // Tests each registered type with the permission checker for the given ID, so the result
        // keeps the registration order and holds only types the current user has.
        List<String> currentPermissions = new ArrayList<>();
        for( DrivePermissionType perm : getPermissionTypes() )
        {
            if( DriveHolder.getDrive().getPermissionChecker().hasPermission( id, false, perm.getPermissionTypeName() ) ){
                currentPermissions.add( perm.getPermissionTypeName() );
            }
        }
        return currentPermissions;
    }

    /**
     * Walks up the parents of the entry (or of its mount origin) until one with explicit permissions is found
     * and collects the user and group permissions of that entry.
     *
     * @param initial Entry to start from
     * @param userList user entries
     * @param groupList group entries
     */
    @SuppressWarnings("unchecked")
    public static void collectInheritedPermissions( @Nonnull DriveEntry initial,
                                                    @Nonnull List<PermissionsEntry> userList,
                                                    @Nonnull List<PermissionsEntry> groupList )
    {
        // Starting from the mount origin makes a mounted or shared entry inherit from where the
        // real entry lives. fullNames is read before switching to the privileged scope, so it
        // reflects the calling user.
        DriveEntry origin = resolveMountOrigin( initial );
        boolean fullNames = PermissionsContextMenu.isUserManagerAvailable();

        // Run with the privileged account
        try ( UserAccountScope userAccountScope = UserAccountScope.createPrivileged() )
        {
            // The walk runs privileged so that parents the caller cannot see are still reached. It
            // starts at the parent, never at the entry itself, stops at the first ancestor with a
            // non-empty map, and leaves both lists unchanged if there is none.
            DriveEntry parent = origin.getParent();
            while( parent != null && !hasExplicitPermissions( parent ) )
            {
                parent = parent.getParent();
            }
            if( parent != null ){
                parent.runFeature( Permissions.class, feature -> {
                    userList.addAll( getUserEntries( fullNames, feature ) );
                    groupList.addAll( getGroupEntries( fullNames, feature ) );
                } );
            }
        }
    }

    /**
     * Resolve the actual origin of an entry when it is a mount of a persistence or sharing provider.
     */
    private static @Nonnull DriveEntry resolveMountOrigin( @Nonnull DriveEntry entry )
    {
        // Only persistence and sharing mounts are followed. Their origin is resolved with
        // privileges and resolved again recursively, so a chain of mounts ends at its first
        // non-mount entry. Other mounts, entries without a Mount feature and origins that cannot
        // be resolved return the entry itself.
        return entry.executeFeatureNN( Mount.class, mount -> {
            if( "PERSISTENCE_PROVIDER".equals( mount.getProviderKey() ) || "sharing".equals( mount.getProviderKey() ) ){
                String originID = mount.getOriginID();
                try ( UserAccountScope userAccountScope = UserAccountScope.createPrivileged() )
                {
                    var origin = DriveHolder.getDrive().resolve( originID );
                    if( origin != null ){
                        var rootMount = resolveMountOrigin( origin );
                        return rootMount != origin ? rootMount : origin;
                    }
                }

            }
            return entry;
        }, () -> entry );
    }

    @SuppressWarnings("null")
    private static @Nonnull List<PermissionsEntry> getGroupEntries( boolean fullNames, @Nonnull Permissions permissions )
    {
        // The group map is read with true, as in hasExplicitPermissions. Without full names, or
        // for an unknown group, the GUID string is used as the name.
        Map<GUID, Map<String, Boolean>> groupEntries = permissions.getPermissions( true );
        Function<GUID, String> groupnameSupplier = g -> {
            if( !fullNames ){
                return g.toString();
            }
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( g );
            return group != null ? UsersAndGroups.getFullGroupDisplayName( group ) : g.toString();
        };
        return buildEntries( groupEntries, groupnameSupplier );
    }

    private static @Nonnull List<PermissionsEntry> getUserEntries( boolean fullNames, @Nonnull Permissions permissions )
    {
        // Users are read with false. A user ID without a known account falls back to its GUID
        // string, so such entries are still listed.
        Map<GUID, Map<String, Boolean>> userEntries = permissions.getPermissions( false );
        Function<GUID, String> usernameSupplier = u -> {
            if( !fullNames ){
                return u.toString();
            }
            UserAccount userAccount = UserManager.getInstance().getUserAccount( u );
            return userAccount != null ? userAccount.getDisplayName() : u.toString();
        };
        return buildEntries( userEntries, usernameSupplier );
    }

    /**
     * Removes the privileged account from the user list and puts the given entry into it,
     * replacing an entry with the same key.
     *
     * @param user the entry to put, may be null
     * @param users the user list
     */
    private void putEntry( PermissionsEntry user, @Nonnull List<PermissionsEntry> users )
    {
        // Only the first privileged-account entry is removed, and the break prevents concurrent
        // modification. The given entry then replaces any entry with the same key; for example,
        // [privileged, A] with owner A gives [A as owner].
        for( PermissionsEntry perm : users )
        {
            if( perm.getKey().equals( UserManager.PRIVILEGED_ACCOUNT_ID.toString() ) ){
                users.remove( perm );
                break;
            }
        }
        if( user == null || user.getKey().equals( UserManager.PRIVILEGED_ACCOUNT_ID.toString() ) ){
            return;
        }
        users.removeIf( entry -> user.getKey().equals( entry.getKey() ) );
        users.add( user );
    }

    /**
     * Returns null when there is no metadata or creator ID, when the creator is the privileged
     * account, or when the account no longer exists. With allowedPermissions (mount or root) the
     * owner entry carries exactly those permissions.
     */
    private PermissionsEntry createOwnerEntry( @Nonnull DriveEntry resolve, List<String> allowedPermissions )
    {
        if( !resolve.hasFeature( MetaData.class ) ){
            return null;
        }
        GUID metaData = resolve.getMetaData( MetaData.CREATOR_ID );
        if( metaData == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals( metaData ) ){
            return null;
        }
        UserAccount userAccount = UserManager.getInstance().getUserAccount( metaData );
        if( userAccount == null ){
            return null;
        }
        return allowedPermissions != null
                        ? PermissionsEntry.forOwnerInLink( metaData,
                                                           DrivePlugin.MSG_SERVER.getMsg( "permissions.info.owner", userAccount.getDisplayName() ),
                                                           allowedPermissions )
                        : PermissionsEntry.forOwner( metaData,
                                                     DrivePlugin.MSG_SERVER.getMsg( "permissions.info.owner", userAccount.getDisplayName() ) );
    }

    /**
     * Returns null when nothing beyond the defaults needs to be shown. This is the case when the
     * only entry is the current user, or when the shared permissions equal the all-users
     * permissions. Example: groups [all users: read] and users [owner, B: read] share {read},
     * which equals {read}, so the result is null.
     */
    private @Nullable String describeCustomPermissions( @Nonnull List<PermissionsEntry> groups,
                                                        @Nonnull List<PermissionsEntry> users,
                                                        @Nonnull List<String> allUsers )
    {
        @Nullable
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserAccountID != null && groups.isEmpty() && users.size() == 1 && currentUserAccountID.toString().equals( users.get( 0 ).getKey() ) ){
            //ignore entries only the user has
            return null;
        }
        List<String> commonPermission = commonPermissions( groups, users );
        if( !commonPermission.isEmpty() ){
            HashSet<String> common = new HashSet<>( commonPermission );
            HashSet<String> allPerms = new HashSet<>( allUsers );
            if( common.equals( allPerms ) ){
                //ignore if common permissions are all permissions of all users
                return null;
            }
        }

        String common;
        // With no shared set the text says "mixed". Otherwise it lists the display names of the
        // shared permissions in registration order, joined by ", ".
        if( commonPermission.isEmpty() ){
            common = DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.mixed" );
        } else {
            List<String> displayNames = new ArrayList<>();
            for( DrivePermissionType perm : getPermissionTypes() )
            {
                if( commonPermission.contains( perm.getPermissionTypeName() ) ){
                    displayNames.add( perm.getDisplayName() );
                }
            }
            common = displayNames.stream().collect( Collectors.joining( ", " ) );
        }
        String groupsCount = DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.groups", groups.size() );
        // The user count subtracts one for the creator. For example, users [owner, B] with no
        // groups gives the "single" message with a count of 1.
        String usersCount = DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.users", users.size() - 1 ); // -1 because of creator
        return !groups.isEmpty() && users.size() > 1
                        ? DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.dual", common, groupsCount, usersCount )
                        : DrivePlugin.MSG_SERVER.getMsg( "permissions.custom.single", common, groups.isEmpty() ? usersCount : groupsCount );
    }

    /**
     * Returns the all-users group's permission list, or an empty list if that group has no entry.
     */
    private @Nonnull List<String> getAllUsersPermissions( @Nonnull List<PermissionsEntry> allGroupPermissions )
    {
        for( PermissionsEntry entry : allGroupPermissions )
        {
            if( entry.getKey().equals( UsersAndGroups.GROUPID_ALLUSERS.toString() ) ){
                return entry.getPermissions();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the permission set held identically by every group and every non-owner user. As soon
     * as one entry differs in size or content, the result is empty. Example: {read, write} for all
     * entries gives that set, while {read} and {read, write} give an empty list.
     */
    private @Nonnull List<String> commonPermissions( @Nonnull List<PermissionsEntry> groups, @Nonnull List<PermissionsEntry> users )
    {
        Set<String> common = new HashSet<>();

        for( PermissionsEntry entry : groups )
        {
            if( common.isEmpty() ){
                common.addAll( entry.getPermissions() );
            } else {
                if( common.size() != entry.getPermissions().size() || !common.containsAll( entry.getPermissions() ) ){
                    return new ArrayList<>();
                }
            }
        }

        for( PermissionsEntry user : users )
        {
            if( user.isOwner() ){
                continue;
            }
            if( common.isEmpty() ){
                common.addAll( user.getPermissions() );
            } else {
                if( common.size() != user.getPermissions().size() || !common.containsAll( user.getPermissions() ) ){
                    return new ArrayList<>();
                }
            }
        }

        return new ArrayList<>( common );
    }

    /**
     * Check if the given DriveEntry has Permissions
     *
     * @param entry the entry to check
     * @return <code>true</code> if the entry has a non-empty permission map for users or groups.
     */
    private static boolean hasExplicitPermissions( final DriveEntry entry )
    {
        // Entries without the Permissions feature report false, so the inheritance walk moves past
        // them.
        return entry.executeFeature( Permissions.class, ( DriveEntry.FeatureConsumerWithBooleanResult<Permissions, RuntimeException>)f -> {
            return !f.getPermissions( true ).isEmpty() || !f.getPermissions( false ).isEmpty();
        }, false );
    }

    /**
     * Only registered types whose value is exactly Boolean.TRUE are kept, in registration order.
     * False or missing values are skipped, keys with a null name are skipped, and keys left
     * without any permission are dropped entirely.
     */
    @SuppressWarnings("null")
    private static @Nonnull List<PermissionsEntry> buildEntries( @Nonnull Map<@Nonnull GUID, Map<String, Boolean>> map, Function<GUID, String> nameSupplier )
    {
        if( map == null || map.isEmpty() ){
            return new ArrayList<>();
        }
        List<PermissionsEntry> groupPermissions = new ArrayList<>();
        for( Map.Entry<@Nonnull GUID, Map<String, Boolean>> entry : map.entrySet() )
        {
            String userDisplayName = nameSupplier.apply( entry.getKey() );
            if( userDisplayName == null ){
                continue;
            }
            List<String> permissions = new ArrayList<>();
            for( DrivePermissionType perm : getPermissionTypes() )
            {
                if( Boolean.TRUE.equals( entry.getValue().get( perm.getPermissionTypeName() ) ) ){
                    permissions.add( perm.getPermissionTypeName() );
                }
            }
            if( !permissions.isEmpty() ){
                groupPermissions.add( PermissionsEntry.forUserOrGroup( entry.getKey(), userDisplayName, permissions ) );
            }
        }
        return groupPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionsDataWithInherit invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SingleIDData o ) throws IOException
    {
        // The service call goes straight to loadPermissions, so every check and flag above applies
        // to each request.
        return loadPermissions( request, response, o );
    }
}
