package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This permission checked checks the permissions stored in the PersistentDriveEntry
 */
public class PersistencePermissionChecker implements DriveObserver, PermissionChecker
{

    private final Drive drive;

    /**
     * The share id currently used by this thread
     */
    private static final ThreadLocal<String> currentShareId = new ThreadLocal<>();

    /**
     * Set the share id currently used by this thread
     *
     * @param shareID the share id or null
     */
    public static void setCurrentShareId( @Nullable String shareID )
    {
        // Removing the value keeps a later task on the same thread from inheriting the share.
        if( shareID == null )
        {
            currentShareId.remove();
        }
        else
        {
            // An existing share id is replaced; this is only logged, not rejected.
            if( currentShareId.get() != null )
            {
                DrivePlugin.LOGGER.debug( "Thread contain already a share id " + currentShareId.get() );
            }
            currentShareId.set( shareID );
        }
    }

    /**
     * Get the share id currently used by this thread
     *
     * @return the share id or null
     */
    public static @Nullable String getCurrentShareId()
    {
        return currentShareId.get();
    }

    /**
     * Cache for the permissions.
     */
    private MemoryStoreMap<String, PermissionEntry> entryCache;

    /**
     * Create a new Permission checker
     *
     * @param drive the drive owner
     */
    public PersistencePermissionChecker( Drive drive )
    {
        // Holds one lazily loaded PermissionEntry per drive entry id. Change events evict entries,
        // which are then rebuilt on next use.
        this.entryCache = new MemoryStoreMap<>( 30000, true );
        this.drive = drive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPermission( @Nonnull String driveEntryID, boolean throwException, String... permissionTyps )
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user every request is denied.
        if( user == null )
        {
            return denyAccess( driveEntryID, throwException, permissionTyps );
        }
        if( isPrivilegedAccount( user ) )
        {
            return true;
        }

        // Null means neither the mount, guest nor administrator rule decided, so the share and
        // entry permissions below are checked.
        Boolean check = checkUserPermission( user, driveEntryID, throwException, permissionTyps );
        if( check != null )
        {
            return check;
        }

        // EDITOR anywhere in the request denies, even if VIEWER is requested as well. Otherwise
        // VIEWER grants access to this folder and anything else is denied.
        if( "SharedWithMe".equals( driveEntryID ) )
        {
            for( String perm : permissionTyps )
            {
                if( "EDITOR".equals( perm ) )
                {
                    return denyAccess( driveEntryID, throwException, permissionTyps );
                }
            }
            for( String perm : permissionTyps )
            {
                if( "VIEWER".equals( perm ) )
                {
                    return true;
                }
            }
            return denyAccess( driveEntryID, throwException, permissionTyps );
        }

        // calculate the real id wit share id
        String currentShareId = PersistencePermissionChecker.currentShareId.get();
        // Only ids that are not already share ids are rewritten.
        if( currentShareId != null && !DriveIDUtils.isShareID( driveEntryID ) )
        {
            // For the share's own root entry the share id itself is used. Any other entry becomes
            // share id, underscore, entry id, e.g. share "S" and entry "E" give "S_E".
            if( !driveEntryID.equals( ShareManager.getInstance().getEntryIdForShare( currentShareId ) ) )
            {
                driveEntryID = currentShareId + '_' + driveEntryID;
            }
            else
            {
                driveEntryID = currentShareId;
            }
        }
        if( DriveIDUtils.getSharedRootID( driveEntryID ) != null )
        {
            String shareID = "s_" + DriveIDUtils.getSharedRootID( driveEntryID );
            String shareEntry = ShareManager.getInstance().getEntryIdForShare( shareID );
            if( shareEntry == null )
            {
                return denyAccess( driveEntryID, throwException, permissionTyps );
            }
            PermissionEntry shareDriveEntry = getOrCreateEntry( shareEntry );
            String shareProviderID = DriveIDUtils.getProviderID( driveEntryID );
            // Checked without throwing, so a failure can still fall through to the share grants
            // below.
            if( !checkUserAccess( user, shareProviderID == null ? shareEntry : shareProviderID, false, permissionTyps ) )
            {
                if( shareProviderID != null )
                {
                    PermissionEntry currentEntry;
                    // Walk upward from the provider entry towards the share root. Any entry on the
                    // way, the provider entry included, with its own permissions overrides the
                    // share and denies. The loop stops when the next parent is the share root,
                    // which leaves currentEntry with a non-null parent.
                    for( currentEntry = getOrCreateEntry( shareProviderID ); currentEntry.getParentID() != null; )
                    {
                        if( currentEntry.hasAnyPermission() )
                        {
                            // an entry between the provider entry and the share root has its own permissions, so the share does not grant access.
                            return denyAccess( driveEntryID, throwException, permissionTyps );
                        }
                        String nextID = currentEntry.getParentID();
                        // if the next item is our root, than we did not find any more permission
                        if( shareEntry.equals( nextID ) )
                        {
                            break;
                        }
                        currentEntry = getOrCreateEntry( nextID );
                    }
                    // A null parent here means a root was reached without passing the share entry.
                    // This includes a provider entry that has no parent at all.
                    if( currentEntry.getParentID() == null )
                    {
                        // we have not found our share entry
                        return denyAccess( driveEntryID, throwException, permissionTyps );
                    }
                }
                ShareData data = shareDriveEntry.getShareData();
                // Without share data for this share id, the id is treated as an anonymous link.
                // Only links that were unexpired at load time are in the map, and one matching
                // requested type grants access.
                if( data == null || !data.getId().equals( shareID ) )
                {
                    // no matching share data, so check the anonymous link permissions of the share
                    List<String> permissions = shareDriveEntry.getSharedLinkPermissions().get( shareID );
                    if( permissions == null || permissions.isEmpty() )
                    {
                        return denyAccess( driveEntryID, throwException, permissionTyps );
                    }
                    for( String perm : permissionTyps )
                    {
                        if( permissions.contains( perm ) )
                        {
                            return true;
                        }
                    }
                    return denyAccess( driveEntryID, throwException, permissionTyps );
                }
                // Direct user grants of the share are checked before grants to any of the user's
                // groups.
                Map<GUID, Set<String>> userPermissions = shareDriveEntry.getShareData().getPermissions( false );
                for( String perm : permissionTyps )
                {
                    if( hasPermissionInSet( user.getID(), userPermissions, perm ) )
                    {
                        return true;
                    }
                }
                Map<GUID, Set<String>> groupPermissions = shareDriveEntry.getShareData().getPermissions( true );
                Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( user.getID() );
                for( String perm : permissionTyps )
                {
                    for( UserGroupInfo group : groups )
                    {
                        if( hasPermissionInSet( group.getID(), groupPermissions, perm ) )
                        {
                            return true;
                        }
                    }
                }
                return denyAccess( driveEntryID, throwException, permissionTyps );
            }
            return true;
        }

        // Check if the user is the owner or has permissions
        PermissionEntry entry = getOrCreateEntry( driveEntryID );
        // A linked entry is judged by the permissions of its link target, not of the entry itself.
        String linkID = entry.getLinkID();
        if( linkID == null )
        {
            if( !checkUserAccess( user, driveEntryID, throwException, permissionTyps ) )
            {
                return denyAccess( driveEntryID, throwException, permissionTyps );
            }
        }
        else
        {
            // link id not null, than is linked
            if( !checkUserAccess( user, linkID, throwException, permissionTyps ) )
            {
                return denyAccess( driveEntryID, throwException, permissionTyps );
            }
            // maybe there is a origin entry
            try (UserAccountScope scope = UserAccountScope.create( entry.getMountUserID() ))
            {
                // Inside this scope the current account is the mount user, and the origin must
                // also be accessible to that account. A missing mount user denies.
                UserAccount linkUser = UserManager.getInstance().getCurrentUserAccount();
                String originID = entry.getOriginID();
                if( originID != null )
                {
                    if( linkUser == null || !checkUserAccess( linkUser, originID, throwException, permissionTyps ) )
                    {
                        // The denial is reported for the origin id, not for the requested entry.
                        return denyAccess( originID, throwException, permissionTyps );
                    }
                }
            }
        }
        return true;
    }

    private Boolean checkUserPermission( UserAccount user, String driveEntryID, boolean throwException, String... permissionTyps )
    {
        PermissionEntry entry = getOrCreateEntry( driveEntryID );
        // Mounted entries are accessible only to their owner; administrators get no exception
        // here.
        if( entry.isMounted() )
        {
            if( user.getID().equals( entry.getOwner() ) )
            {
                return true;
            }
            return denyAccess( driveEntryID, throwException, permissionTyps );
        }
        if( entry.isHome() && user.getAccountType() == UserAccountType.Guest && !PersistentRootFolder.guestAccountEnabled.get() )
        {
            // GUEST users must have no access to a file system - and if they do not have a home folder this access should still be denied
            return denyAccess( driveEntryID, throwException, permissionTyps );
        }
        // Administrators may access everything except home folders. An entry that could not be
        // loaded counts as a home folder, so it gets no administrator shortcut.
        if( !entry.isHome() && SystemPermissionChecker.isAdministrator() )
        {
            return true;
        }
        return null;
    }

    /**
     * Check if the account is the privileged or the recovery account.
     *
     * @param user the current user
     * @return true if privileged
     */
    public static boolean isPrivilegedAccount( @Nullable UserAccount user )
    {
        if( user == null )
        {
            return false;
        }
        GUID id = user.getID();
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( id ) || UserManager.RECOVERY_ACCOUNT_ID.equals( id );
    }

    /**
     * Check if the permissions are directly set from the user or over inheritance from any file or user or user group over inheritance from any file.
     *
     * @param user          the user. Can not be null
     * @param driveEntryID  the id of the file or share
     * @param throwError    true if the error should be throw otherwise the denied access is false
     * @param permissionTyp the permission to check
     * @return true if has permission
     */
    public boolean checkUserAccess( UserAccount user, String driveEntryID, boolean throwError, String... permissionTyp )
    {
        if( isPrivilegedAccount( user ) )
        {
            return true;
        }
        Boolean check = checkUserPermission( user, driveEntryID, throwError, permissionTyp );
        if( check != null )
        {
            return check;
        }
        // A null permission array skips every check and is denied.
        if( permissionTyp != null )
        {
            boolean onlySimpleAccessTypes = true;
            for( String s : permissionTyp )
            {
                if( !s.equals( "VIEWER" ) && !s.equals( "EDITOR" ) )
                {
                    onlySimpleAccessTypes = false;
                    break;
                }
            }

            // check if user is owner
            PermissionEntry entry = getOrCreateEntry( driveEntryID );
            // The owner shortcut applies only when every requested type is VIEWER or EDITOR. A
            // request containing any other type needs an explicit grant even for the owner. An
            // empty array counts as simple but then grants nothing, so it ends in a denial.
            if( onlySimpleAccessTypes && user.getID().equals( entry.getOwner() ) )
            {
                return true;
            }

            Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( user.getID() );
            // For each type the user's own grants are checked before those of each group; the
            // first grant wins.
            for( String type : permissionTyp )
            {
                // check for user permission
                Boolean result = checkDirectPermission( driveEntryID, user.getID(), type );
                if( result == Boolean.TRUE )
                {
                    return true;
                }
                for( UserGroupInfo group : groups )
                {
                    // check for group permission
                    result = checkInheritedPermission( driveEntryID, group.getID(), type );
                    if( result == Boolean.TRUE )
                    {
                        return true;
                    }
                }
            }
        }

        return denyAccess( driveEntryID, throwError, permissionTyp );
    }


    /**
     * Deny the access, either by throwing an AccessDeniedException or by returning false.
     *
     * @param driveEntryID  the id of the drive entry
     * @param throwError    true if the error should be thrown
     * @param permissionTyp the requested permissions
     * @return false if no error is thrown
     */
    public boolean denyAccess( String driveEntryID, boolean throwError, String... permissionTyp )
    {
        // Without throwing, a denial is simply false.
        if( throwError )
        {
            String msg = "";
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            if( currentUser == null )
            {
                msg += DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.nouser" );
            }
            else
            {
                msg += DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.user", currentUser.getDisplayName(), currentUser.getID() );
            }

            String currentShareId = PersistencePermissionChecker.currentShareId.get();
            if( currentShareId != null )
            {
                msg += "\nAccess over " + currentShareId + "\n";
            }

            // Resolved under the privileged account so the path can be shown even if the current
            // user cannot see the entry. Any failure only leaves the id or path out of the
            // message.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                DriveEntry entry = drive.resolve( driveEntryID );
                if( entry == null )
                {
                    msg += " " + DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.id", driveEntryID );
                }
                else
                {
                    msg += " " + DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.path", entry.getPath() );
                }
            }
            catch( Throwable e )
            {
                // Can not resolve the entry, so done use the path of the drive entry
            }
            // Arrays.toString renders a null array as "null".
            throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied", Arrays.toString( permissionTyp ) + msg ) );
        }
        return false;
    }

    /**
     * Check the group permissions of the entry or, if it has no permissions, of the nearest parent with permissions.
     *
     * @param driveEntryID  the id of the file
     * @param id            the id of the group or user
     * @param permissionTyp the permission
     * @return if has any access
     */
    private Boolean checkInheritedPermission( String driveEntryID, GUID id, String permissionTyp )
    {
        return resolvePermission( driveEntryID, id, true, permissionTyp );
    }

    /**
     * Check the user permissions of the entry or, if it has no permissions, of the nearest parent with permissions.
     *
     * @param driveEntryID  the id of the file
     * @param id            the id of the group or user
     * @param permissionTyp the permission
     * @return if has access
     */
    private Boolean checkDirectPermission( String driveEntryID, GUID id, String permissionTyp )
    {
        return resolvePermission( driveEntryID, id, false, permissionTyp );
    }

    private Boolean resolvePermission( String driveEntryID, GUID id, boolean checkInheritance, String permissionTyp )
    {
        PermissionEntry entry = getOrCreateEntry( driveEntryID );
        // The nearest entry with any user or group permission decides alone, and its parents are
        // never consulted. An entry with only group grants therefore hides user grants set on a
        // parent. If no entry up to the root has permissions, null is returned, which callers
        // treat as not granted.
        if( !entry.hasAnyPermission() )
        {
            String parentID = entry.getParentID();
            if( parentID == null )
            {
                return null;
            }
            return resolvePermission( parentID, id, checkInheritance, permissionTyp );
        }
        Map<GUID, Map<String, Boolean>> map = checkInheritance ? entry.getGroupPermissions() : entry.getUserPermissions();
        return hasPermissionInMap( id, map, permissionTyp );
    }

    private boolean hasPermissionInMap( GUID id, Map<GUID, Map<String, Boolean>> map, String permissionTyp )
    {
        Map<String, Boolean> perm = map.get( id );
        if( perm == null )
        {
            return Boolean.FALSE;
        }
        Boolean has = perm.get( permissionTyp );
        return has != null && has;
    }

    private boolean hasPermissionInSet( GUID id, Map<GUID, Set<String>> map, String permissionTyp )
    {
        Set<String> perm = map.get( id );
        if( perm != null )
        {
            if( perm.contains( permissionTyp ) )
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Get or create a permission info from the cache for the given id
     *
     * @param driveEntryID the id of the drive entry
     * @return the permission info
     */
    private synchronized @Nonnull PermissionEntry getOrCreateEntry( String driveEntryID )
    {
        // Synchronized so that two threads asking for the same id share one entry instead of each
        // caching its own. New entries start expired and load on the first getter call.
        PermissionEntry entry = entryCache.get( driveEntryID );
        if( entry == null )
        {
            entry = new PermissionEntry( driveEntryID );
            entryCache.put( driveEntryID, entry );
        }
        return entry;
    }

    private synchronized void removeEntry( String driveEntryID )
    {
        entryCache.remove( driveEntryID );
    }

    /**
     * Cached permission data of a single drive entry
     */
    private class PermissionEntry
    {

        /**
         * Starts true so the first getter call triggers a load.
         */
        private AtomicBoolean expiredFlag = new AtomicBoolean( true );

        /**
         * If not null the parent of this drive entry. Because the permissions are not direct assigned then the permissions over the parent are also valid
         */
        private String parentID;

        private final String entryID;

        private GUID owner;

        /**
         * True by default and after reset, so entries whose data is missing count as home folders.
         */
        private boolean isHome = true;

        private String linkID;

        private Map<GUID, Map<String, Boolean>> userPermissions = new HashMap<>();

        private Map<GUID, Map<String, Boolean>> groupPermissions = new HashMap<>();

        private Map<String, List<String>> sharedLinkPermissions = new HashMap<>();

        private ShareData shareData;

        private volatile boolean hasPermissions;

        /**
         * Create a empty instance
         *
         * @param entryID the id of the drive entry
         */
        private PermissionEntry( String entryID )
        {
            super();
            this.entryID = entryID;
        }

        /**
         * Loads the entry first if it is expired, like the other getters.
         */
        public boolean hasAnyPermission()
        {
            if( isExpired() )
            {
                load();
            }
            return hasPermissions;
        }

        /**
         * @return true if cache expired
         */
        public boolean isExpired()
        {
            return expiredFlag.get();
        }

        public boolean isHome()
        {
            if( isExpired() )
            {
                load();
            }
            return isHome;
        }

        public @Nullable String getLinkID()
        {
            if( isExpired() )
            {
                load();
            }
            return linkID;
        }

        private GUID mountUserID;

        public GUID getMountUserID()
        {
            if( isExpired() )
            {
                load();
            }
            return mountUserID;
        }

        /**
         * Get the parent id. This is only null if there is no parent
         *
         * @return the parent id
         */
        public String getParentID()
        {
            if( isExpired() )
            {
                load();
            }
            return parentID;
        }

        private String originID;

        /**
         * Get the origin id. This is only not null if it is a mounted folder
         *
         * @return the origin id
         */
        public String getOriginID()
        {
            if( isExpired() )
            {
                load();
            }
            return originID;
        }

        /**
         * Request the owner of the entry
         *
         * @return owner or null
         */
        public GUID getOwner()
        {
            if( isExpired() )
            {
                load();
            }
            return owner;
        }

        public boolean isMounted()
        {
            if( getParentID() != null )
            {
                // Mounted status comes from the topmost ancestor. The parent chain is followed to
                // the entry without a parent, and that entry's id decides.
                return getOrCreateEntry( getParentID() ).isMounted();
            }
            return DriveIDUtils.getMountRootID( entryID ) != null;
        }

        /**
         * Request the user permission map
         *
         * @return user permission map
         */
        public Map<GUID, Map<String, Boolean>> getUserPermissions()
        {
            if( isExpired() )
            {
                load();
            }
            return userPermissions;
        }

        /**
         * Request the group permission map
         *
         * @return group permission map
         */
        public Map<GUID, Map<String, Boolean>> getGroupPermissions()
        {
            if( isExpired() )
            {
                load();
            }
            return groupPermissions;
        }

        public @Nonnull Map<String, List<String>> getSharedLinkPermissions()
        {
            if( isExpired() )
            {
                load();
            }
            return sharedLinkPermissions;
        }

        /**
         * Request the share data of the entry
         *
         * @return share data or null
         */
        public @Nullable ShareData getShareData()
        {
            if( isExpired() )
            {
                load();
            }
            return shareData;
        }

        private synchronized void load()
        {
            // Another caller may have loaded the entry in the meantime.
            if( !isExpired() )
            {
                return;
            }

            // Loaded under the privileged account so the data does not depend on who asked.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                DriveEntry entry = drive.resolve( entryID );
                if( entry == null )
                {
                    // An entry that no longer resolves gets no permissions and stays expired, so
                    // it is resolved again on the next access.
                    reset();
                    return;
                }

                entry.runFeature( DriveEntry.META_DATA, ( data ) -> {
                    owner = data.getMetaData( MetaData.CREATOR_ID );
                    parentID = data.getMetaData( MetaData.PARENT_ID );
                    isHome = data.getMetaData( MetaData.HOMEFOLDER ) != null;
                }, this::reset );
                entry.runFeature( DriveEntry.PERMISSIONS, ( perms ) -> {
                    userPermissions = perms.getPermissions( false );
                    groupPermissions = perms.getPermissions( true );
                    hasPermissions = !userPermissions.isEmpty() || !groupPermissions.isEmpty();
                }, this::reset );
                entry.runFeature( DriveEntry.SHARE, ( share ) -> {
                    shareData = share.getShareData();
                    Map<String, List<String>> perms = new HashMap<>();
                    // Expired anonymous links are left out and grant nothing until the next load.
                    for( ShareAnonymLink link : share.getAnonymLinks() )
                    {
                        if( !link.isExpired() )
                        {
                            perms.put( link.getId(), link.getPermissions() );
                        }
                    }
                    sharedLinkPermissions = perms;
                } );
                entry.runFeature( DriveEntry.MOUNT, ( mount ) -> {
                    linkID = mount.getLinkID();
                    mountUserID = mount.getDescription().getUserID();
                    // An origin id is kept only for links served by the persistence provider that
                    // are not the link root itself; otherwise it is cleared.
                    if( "PERSISTENCE_PROVIDER".equals( mount.getDescription().getProvider() ) && !mount.isLinkRoot() )
                    {
                        originID = mount.getOriginID();
                    }
                    else
                    {
                        originID = null;
                    }
                } );
                // The reset callbacks passed to runFeature do not prevent this. Only an unresolved
                // entry or an exception leaves the entry expired for a retry.
                expiredFlag.set( false );
            }
            catch( LockException exc )
            {
                // no lock - access denied
                reset();
                return;
            }
            catch( Throwable e )
            {
                DrivePlugin.LOGGER.warn( "Couldn't not read the permission data for " + entryID, e );
                reset();
                return;
            }
        }

        private void reset()
        {
            // Clears only the permission state and the home flag. Owner, parent, link, origin and
            // share fields keep their previous values.
            hasPermissions = false;
            isHome = true;
            userPermissions = new HashMap<>();
            groupPermissions = new HashMap<>();
        }

        @Override
        public String toString()
        {
            return "PermissionDriveEntry{" + "isExpired=" + expiredFlag + ", parentDriveEntryID='" + parentID + '\'' + ", driveEntryID='" + entryID + '\''
                + ", owner=" + owner + ", isHome=" + isHome + ", userIDToPermissions=" + userPermissions.size() + ", groupIDToPermissions="
                + groupPermissions.size() + ", hasPermisson=" + hasPermissions + '}';
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public boolean synchronizedEvent()
    {
        return true;
    }

    @SuppressWarnings( "cast" )
    @Override
    public <T> void changed( @Nonnull EventType<T> type, @Nonnull T data )
    {
        // Each event evicts the cached entry of the affected id, and the next check rebuilds it
        // from the drive. Only permission changes, creator or home-folder metadata changes, and
        // share changes evict; other metadata changes keep the cached values.
        if( type == EventType.PERMISSION )
        {
            removeEntry( ( (DriveEntry)data ).getID() );
        }
        else if( type == EventType.MODIFIED )
        {
            EventType.MetaDataChange metaDataChange = (EventType.MetaDataChange)data;
            if( metaDataChange.getMetaKey() == MetaData.CREATOR_ID || metaDataChange.getMetaKey() == MetaData.HOMEFOLDER )
            {
                removeEntry( metaDataChange.getID() );
            }
        }
        else if( type == EventType.SHARE )
        {
            removeEntry( ( (EventType.ShareEvent)data ).getEntry().getID() );
        }
    }

}
