/*
 * Tracks which drive shares each user can see and keeps per-user share preferences in persistence.
 * Share ids are mapped to the drive entries that hold them through two in-memory caches, which are
 * filled from the search index. Per-user and per-group sets of share ids are built lazily from
 * index searches and then updated by the drive events this singleton receives in changed. Hidden
 * shares and password-verified anonymous link accesses are stored per user as Bon-encoded
 * ShareUserData under /drive/share/<userID>, and are read and written while a persistence write
 * lock is held on that entry. Registered ShareListener objects are told, per user, when a share
 * appears or disappears, plus a SharedWithMe id when the first share appears or the last one goes.
 */
package com.inet.drive.server.sharing;

import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for share access control.
 */
public class ShareManager implements DriveObserver
{

    /**
     * Set once under the class lock in getInstance; volatile so other threads see a fully
     * registered manager without taking the lock.
     */
    private static volatile ShareManager instance;

    /**
     * Cache from share id to the id of the drive entry holding it. It is filled by
     * getEntryIdForShare and by share events, and cleared when a share or its entry is removed.
     */
    private MemoryStoreMap<String, String> entryIdByShareId = new MemoryStoreMap<>(600, true);

    /**
     * Reverse of entryIdByShareId, needed because a REMOVED event carries only the entry id;
     * changed looks up the share id here to know which caches to clean.
     */
    private MemoryStoreMap<String, String> shareIdByEntryId = new MemoryStoreMap<>(600, true);

    /**
     * One dispatcher per user with at least one ShareListener. removeListener drops a dispatcher
     * once its last listener goes, so the key set is the users to notify.
     */
    private ConcurrentHashMap<@Nonnull GUID, EventDispatcher<ShareListener>> listenerDispatchers =
        new ConcurrentHashMap<>();

    /**
     * Lazily filled sets of share ids whose group permissions name the key group. Each set comes
     * from searchShareIds and is changed in place while the string lock
     * LOCK_KEY_SHAREMANAGER_CACHE is held.
     */
    private ConcurrentHashMap<@Nonnull GUID, @Nonnull Set<@Nonnull String>> groupShareIds = new ConcurrentHashMap<>();

    /**
     * Same as groupShareIds, but keyed by user id for shares granted to the user directly.
     */
    private ConcurrentHashMap<@Nonnull GUID, @Nonnull Set<@Nonnull String>> userShareIds = new ConcurrentHashMap<>();

    /**
     * Marks that the current thread already holds the write lock on a share user entry inside
     * withShareData, so nested loadShareData calls do not lock again.
     */
    private static final ThreadLocal<ServerLock> activeLock = new ThreadLocal<>();

    /**
     * Get the singleton instance of ShareManager.
     *
     * @return the ShareManager instance
     */
    public static ShareManager getInstance()
    {
        // The first check avoids synchronizing on every call. The second check, inside the lock,
        // stops two threads that both saw null from each creating and registering a manager.
        if( instance == null )
        {
            synchronized( ShareManager.class )
            {
                if( instance == null )
                {
                    ShareManager manager = new ShareManager();
                    // The manager is registered as drive observer before it is published, so no
                    // caller gets an instance that misses share events.
                    DriveHolder.getDrive().addObserver( manager );
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * @return all the shareids that the user is directly *or indirectly through his group* involved into
     */
    private @Nonnull HashSet<@Nonnull String> collectSharesForUser( @Nonnull GUID userID )
    {
        HashSet<@Nonnull String> shareIDs = new HashSet<>();

        // When the user account cannot be found, the set stays empty, so an unknown user sees no
        // shares.
        if( UserManager.getRecoveryEnabledInstance().getUserAccount( userID ) != null )
        {
            //Adding shares for user itself
            synchronized( "LOCK_KEY_SHAREMANAGER_CACHE" )
            {
                // The user set and each group set are read under the same string lock the event
                // tasks hold while changing these sets, so one consistent snapshot is copied into
                // the new HashSet.
                shareIDs.addAll( getCachedShareIds( false, userID ) );

                final Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userID );
                if( groups != null )
                {
                    //Adding shares for groups involved into
                    for( UserGroupInfo group : groups )
                    {
                        shareIDs.addAll( getCachedShareIds( true, group.getID() ) );
                    }
                }
            }
        }
        return shareIDs;
    }

    /**
     * Picks the group or user cache and the matching search-index tag, then fills a missing entry
     * once by searching the index. The returned set is the live cached set, so callers that add or
     * remove change the cache itself.
     */
    private @Nonnull Set<@Nonnull String> getCachedShareIds( boolean shareForGroup, @Nonnull GUID toID )
    {
        ConcurrentHashMap<GUID, Set<String>> cacheMap;
        String indexTag;
        if( shareForGroup )
        {
            cacheMap = groupShareIds;
            indexTag = com.inet.drive.server.search.DriveSearchIndex.shareGroupIdsTag.getTag();
        }
        else
        {
            cacheMap = userShareIds;
            indexTag = com.inet.drive.server.search.DriveSearchIndex.shareUserIdsTag.getTag();
        }

        // computeIfAbsent runs the search only while the key is missing; later calls return the
        // same synchronized set.
        return cacheMap.computeIfAbsent( toID, id -> searchShareIds( indexTag, id ) );
    }

    /**
     * Finds the drive entries whose index tag contains the given user or group id and collects the
     * share id of each such entry.
     */
    private @Nonnull Set<@Nonnull String> searchShareIds( @Nonnull String shareIdsTag, @Nonnull GUID toID )
    {
        HashSet<@Nonnull String> shareIDs = new HashSet<>();

        com.inet.drive.server.ServerDrive drive = (com.inet.drive.server.ServerDrive)DriveHolder.getDrive();
        IndexSearchEngine engine = drive.getSearchObserver().getSearchEngine();

        SearchCondition indexCondition = new SearchCondition( shareIdsTag, SearchCondition.SearchTermOperator.Contains, toID );
        SearchCommand command = new SearchCommand( new SearchExpression[] { indexCondition } );
        Set<String> result = engine.simpleSearch( command );
        if( !result.isEmpty() )
        {
            // Entries are resolved under a privileged account scope, so the result does not depend
            // on the calling user's rights. Ids that no longer resolve, and entries without
            // ShareData, add nothing.
            try( UserAccountScope user = UserAccountScope.createPrivileged() )
            {
                for( String id : result )
                {
                    DriveEntry entry = DriveHolder.getDrive().resolve( id );
                    if( entry != null )
                    {
                        getShareId( entry ).ifPresent( shareIDs::add );
                    }
                }
            }
        }

        // Wrapped as synchronized because the set becomes a cache value that tasks on the common
        // pool later change.
        return Collections.synchronizedSet( shareIDs );
    }

    /**
     * Yields only the id of the entry's ShareData; anonymous links on the entry are not looked at
     * here.
     */
    private @Nonnull Optional<String> getShareId( @Nonnull DriveEntry entry )
    {
        com.inet.drive.api.feature.ShareFeature shareFeature = entry.getFeature( DriveEntry.SHARE );
        if( shareFeature != null )
        {
            ShareData share = shareFeature.getShareData();
            if( share != null )
            {
                return Optional.of( share.getId() );
            }
        }
        return Optional.empty();
    }

    /**
     * Both helpers go through getCachedShareIds, so a user or group with no cached set first gets
     * one loaded from the index, which is then modified.
     */
    private void addCachedShare( boolean toGroup, @Nonnull GUID toID, String id )
    {
        getCachedShareIds( toGroup, toID ).add( id );
    }

    private void removeCachedShare( boolean toGroup, @Nonnull GUID toID, @Nonnull String id )
    {
        getCachedShareIds( toGroup, toID ).remove( id );
    }

    /**
     * Add a listener for a drive user.
     * 
     * @param listener the listener to add
     */
    public void addListener( @Nonnull ShareListener listener )
    {
        // Registration runs under a persistence write lock with timeout argument 1000, so it
        // cannot interleave with removeListener dropping an emptied dispatcher for the same user.
        try( ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock( "LOCK_KEY_SHAREMANAGER_LISTENER", 1000L ) )
        {
            listenerDispatchers.computeIfAbsent( listener.getUserID(), id -> new EventDispatcher<>( false ) )
                               .registerListener( listener );
        }
    }

    /**
     * Remove a registered listener.
     * 
     * @param listener the listener to remove
     */
    public void removeListener( ShareListener listener )
    {
        try( ServerLock lock = Persistence.getRecoveryEnabledInstance().getWriteLock( "LOCK_KEY_SHAREMANAGER_LISTENER", 1000L ) )
        {
            EventDispatcher<ShareListener> dispatcher = listenerDispatchers.get( listener.getUserID() );
            if( dispatcher != null )
            {
                dispatcher.unregisterListener( listener );
                // Dropping the empty dispatcher keeps getListenedUserIds limited to users that
                // still have listeners.
                if( dispatcher.getListeners().isEmpty() )
                {
                    listenerDispatchers.remove( listener.getUserID() );
                }
            }
        }
    }

    /**
     * The read lock pairs with the write lock in addListener and removeListener. Returns null when
     * the user has no listener.
     */
    private @Nullable EventDispatcher<ShareListener> getDispatcher( @Nonnull GUID userID )
    {
        try( ServerLock lock = Persistence.getRecoveryEnabledInstance().getReadLock( "LOCK_KEY_SHAREMANAGER_LISTENER", 1000L ) )
        {
            return listenerDispatchers.get( userID );
        }
    }

    private @Nonnull Set<@Nonnull GUID> getListenedUserIds()
    {
        try( ServerLock lock = Persistence.getRecoveryEnabledInstance().getReadLock( "LOCK_KEY_SHAREMANAGER_LISTENER", 1000L ) )
        {
            // A copy is returned so callers can iterate while listeners are added or removed.
            return new HashSet<>( listenerDispatchers.keySet() );
        }
    }

    /**
     * Cleanup of all share ids of non existing users.
     */
    public static void cleanupShareData()
    {
        // Each child of /drive/share/ is named by a user GUID, as getShareEntry builds the path.
        // The child's value is deleted when no user account exists for that GUID.
        List<@Nonnull PersistenceEntry> children = Persistence.getRecoveryEnabledInstance().resolve( "/drive/share/" ).getChildren();
        for( PersistenceEntry child : children )
        {
            String name = child.getName();
            if( UserManager.getRecoveryEnabledInstance().getUserAccount( GUID.valueOf( name ) ) == null )
            {
                DrivePlugin.LOGGER.debug( "User " + name + " not found so the drive share ids will be removed!" );
                child.deleteValue();
            }
        }
    }

    /**
     * Resolve the ID of the drive entry holding the given share id.
     * 
     * @param shareID the id of the share to resolve
     * @return the ID of the entry of this share id or null if no entry was found
     */
    public @Nullable String getEntryIdForShare( @Nullable String shareID )
    {
        // The cache is checked first. On a miss, the search index is queried for an entry whose
        // share id tag contains the id.
        String entryID = entryIdByShareId.get( shareID );
        if( entryID == null )
        {
            com.inet.drive.server.ServerDrive drive = (com.inet.drive.server.ServerDrive)DriveHolder.getDrive();
            IndexSearchEngine engine = drive.getSearchObserver().getSearchEngine();

            SearchCondition indexCondition =
                new SearchCondition( com.inet.drive.server.search.DriveSearchIndex.shareIdsTag.getTag(), SearchCondition.SearchTermOperator.Contains,
                                     shareID );
            SearchCommand command = new SearchCommand( new SearchExpression[] { indexCondition } );
            Set<String> result = engine.simpleSearch( command );
            if( result.isEmpty() )
            {
                // Nothing is cached for an id that is not found, so the next call searches again.
                return null;
            }
            // When the search finds several entries, only the first one the iterator yields is
            // used, and it is cached in both directions.
            entryID = result.iterator().next();
            entryIdByShareId.put( shareID, entryID );
            shareIdByEntryId.put( entryID, shareID );
        }
        return entryID;
    }

    /**
     * Resolve a share entry providing the share id.
     * 
     * @param shareId the id of the share to resolve
     * @return the {@link DriveEntry} of this share id or null if the entry could not resolve
     */
    public @Nullable DriveEntry resolveShareEntry( String shareId )
    {
        String currentShareEntryId = getEntryIdForShare( shareId );
        if( currentShareEntryId == null )
        {
            return null;
        }
        // resolve the entry privileged
        try( UserAccountScope user = UserAccountScope.createPrivileged() )
        {
            // Resolution runs under a privileged scope, so the result does not depend on the
            // current user's rights.
            DriveEntry entry = DriveHolder.getDrive().resolve( currentShareEntryId );
            if( entry == null )
            {
                // A mapping whose entry no longer resolves is dropped from entryIdByShareId, so
                // the next lookup searches the index again.
                entryIdByShareId.remove( shareId );
            }
            return entry;
        }
    }

    /**
     * Get the ShareData object for a specific share id.
     * 
     * @param shareId the share id
     * @return the ShareData, or null if not found
     */
    public @Nullable ShareData getShareData( @Nonnull String shareId )
    {
        DriveEntry currentShareEntry = resolveShareEntry( shareId );
        if( currentShareEntry != null )
        {
            try( UserAccountScope user = UserAccountScope.createPrivileged() )
            {
                com.inet.drive.api.feature.ShareFeature shareFeature = currentShareEntry.getFeature( DriveEntry.SHARE );
                if( shareFeature != null )
                {
                    ShareData share = shareFeature.getShareData();
                    // An entry may hold both ShareData and anonymous links. The id check returns
                    // the ShareData only when the requested id is that of the share itself, so an
                    // anonymous link id yields null here.
                    if( share != null && share.getId().equals( shareId ) )
                    {
                        return share;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the ShareAnonymLink for a specific share id.
     * 
     * @param shareId the share id
     * @return the ShareAnonymLink, or null if not found
     */
    public @Nullable ShareAnonymLink getAnonymousLink( @Nonnull String shareId )
    {
        DriveEntry currentShareEntry = resolveShareEntry( shareId );
        if( currentShareEntry != null )
        {
            com.inet.drive.api.feature.ShareFeature shareFeature = currentShareEntry.getFeature( DriveEntry.SHARE );
            if( shareFeature != null )
            {
                try( UserAccountScope user = UserAccountScope.createPrivileged() )
                {
                    // Scans every anonymous link on the entry and returns the one with exactly
                    // this id, or null if none matches.
                    for( ShareAnonymLink share : shareFeature.getAnonymLinks() )
                    {
                        if( share.getId().equals( shareId ) )
                        {
                            return share;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if the given id is an anonymous link id from a not expired Link.
     * 
     * @param id the id to check
     * @return true if the given id is an anonymous link id
     */
    public boolean isValidAnonymousLink( @Nonnull String id )
    {
        // a share ID with a shared root and without a provider
        if( DriveIDUtils.isShareID( id ) && DriveIDUtils.getSharedRootID( id ) != null && DriveIDUtils.getProviderID( id ) == null )
        {
            // The entry is resolved only after the id passes the structural checks, and a matching
            // link counts only while isExpired is false.
            DriveEntry currentShareEntry = resolveShareEntry( id );
            if( currentShareEntry != null )
            {
                com.inet.drive.api.feature.ShareFeature shareFeature = currentShareEntry.getFeature( DriveEntry.SHARE );
                if( shareFeature != null )
                {
                    try( UserAccountScope user = UserAccountScope.createPrivileged() )
                    {
                        for( ShareAnonymLink share : shareFeature.getAnonymLinks() )
                        {
                            if( share.getId().equals( id ) && !share.isExpired() )
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the IDs of hidden shares for a user.
     * 
     * @param userID the user ID
     * @return the set of hidden share IDs
     */
    public @Nonnull HashSet<String> getHiddenShareIds( @Nonnull GUID userID )
    {
        // loadShareData has already dropped hidden ids that are no longer in the user's or the
        // user's groups' cached sets. The copy keeps callers from changing the loaded object.
        return new HashSet<>( loadShareData( userID ).getHiddenShareIDs() );
    }

    /**
     * Get all share IDs accessible by a user.
     * 
     * @param userID the user ID
     * @return the set of accessible share IDs
     */
    public @Nonnull HashSet<String> getAccessibleShares( @Nonnull GUID userID )
    {
        // Example: cached shares {a, b}, hidden {b} and stored accesses {c: true} give {a, c}.
        // Every key of the accesses map is added, whatever its value.
        HashSet<String> result = collectSharesForUser( userID );
        ShareUserData shareUserData = loadShareData( userID );
        //Remove all shares that are hidden for the user
        result.removeAll( shareUserData.getHiddenShareIDs() );
        //Add all shares with a stored access for the user
        result.addAll( shareUserData.getShareAccesses().keySet() );
        return result;
    }

    /**
     * Verify the password of an anonymous link and save the access for the user.
     * 
     * @param shareID the ID of the share
     * @param userID the ID of the user
     * @param password the password to verify
     * @throws AccessDeniedException if the password is wrong
     */
    public void grantAccessWithPassword( @Nonnull String shareID, @Nonnull GUID userID, @Nullable String password ) throws AccessDeniedException
    {
        ShareAnonymLink link = getAnonymousLink( shareID );
        if( link != null )
        {
            // Nothing is stored when the link is unknown or has no password. For a
            // password-protected link, a mismatch throws (a null password never matches) and a
            // match records the access.
            if( link.getPassword() != null )
            {
                if( !link.getPassword().equals( password ) )
                {
                    throw new AccessDeniedException( "Invalid password" );
                }
                grantAccess( userID, shareID );
            }
        }
    }

    private void grantAccess( @Nonnull GUID userID, @Nonnull String shareID )
    {
        // Reads, changes and rewrites the user's record under the write lock on its entry, so
        // concurrent updates for the same user do not overwrite each other.
        PersistenceEntry entry = getShareEntry( userID );
        try( ServerLock lock = DrivePersistenceUtils.lockForWrite( entry ) )
        {
            ShareUserData shareUserData = loadShareData( userID );
            // The map is copied, changed and set back, so the loaded object gets a new map instead
            // of having its own map modified in place.
            Map<@Nonnull String, Boolean> shareAccesses = new HashMap<>( shareUserData.getShareAccesses() );
            shareAccesses.put( shareID, Boolean.TRUE );
            shareUserData.setShareAccesses( shareAccesses );
            saveShareData( entry, shareUserData );
        }
        catch( TimeoutException e )
        {
            // A lock timeout is rethrown as an unchecked exception.
            throw new RuntimeException( e );
        }
    }

    /**
     * Runs func on the user's share entry while holding the entry's write lock, and records the
     * held lock in activeLock so that nested calls reuse it.
     */
    private static <T extends Object> @Nullable T withShareData( @Nonnull GUID forUserID,
                                                                 @Nonnull Function<@Nonnull PersistenceEntry, T> func,
                                                                 @Nullable Supplier<T> defaultValueSupplier )
    {
        // a lock is already held by this thread: use the entry without locking again
        if( activeLock.get() != null )
        {
            return func.apply( getShareEntry( forUserID ) );
        }

        PersistenceEntry entry = getShareEntry( forUserID );
        try( ServerLock lock = DrivePersistenceUtils.lockForWrite( entry ) )
        {
            // Set after the lock is acquired and cleared in the finally. A nested call returns
            // before any try block, so only the outermost call clears the marker.
            activeLock.set( lock );
            return func.apply( entry );
        }
        catch( TimeoutException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            activeLock.set( null );
        }
    }

    /**
     * One persistence entry per user, keyed by the user GUID under /drive/share/; cleanupShareData
     * relies on these names.
     */
    private static @Nonnull PersistenceEntry getShareEntry( @Nonnull GUID userID )
    {
        return Persistence.getRecoveryEnabledInstance().resolve( "/drive/share/" + userID );
    }

    /**
     * Check if a user has access to a specific share.
     * 
     * @param shareID the ID of the share to check
     * @param userID the ID of the user to check
     * @return true if the user has access to the share
     */
    public boolean hasAccess( @Nonnull String shareID, @Nonnull GUID userID )
    {
        // A regular share is decided by membership alone. Only when the id is not a ShareData id
        // is it treated as an anonymous link.
        ShareData share = getShareData( shareID );
        if( share != null )
        {
            return isShareMember( share, userID );
        }
        ShareAnonymLink anonymShare = getAnonymousLink( shareID );
        if( anonymShare == null || anonymShare.isExpired() )
        {
            return false;
        }
        // Links without a password are open to any user. Password links need an access stored with
        // value true; for example, a stored {x: null} gives false for x.
        if( anonymShare.getPassword() == null )
        {
            return true;
        }
        Map<String, Boolean> shareAccesses = loadShareData( userID ).getShareAccesses();
        return Boolean.TRUE.equals( shareAccesses.get( shareID ) );
    }

    /**
     * Membership means a direct entry in the user permission map, or an entry for any group the
     * user belongs to; the permission values themselves are not checked.
     */
    private static boolean isShareMember( @Nonnull ShareData share, @Nonnull GUID userID )
    {
        if( share.getPermissions( false ).containsKey( userID ) )
        {
            return true;
        }
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userID );
        if( groups != null )
        {
            Map<GUID, ?> groupPermissions = share.getPermissions( true );
            for( UserGroupInfo group : groups )
            {
                if( groupPermissions.containsKey( group.getID() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Show the share for the user.
     * 
     * @param shareID the ID of the share
     * @param userID the ID of the user
     */
    public void showShare( @Nonnull String shareID, @Nonnull GUID userID )
    {
        // The link is looked up before the lock is taken. Inside, a null link means a regular
        // share, which is shown again by removing it from the hidden set.
        ShareAnonymLink anonymShare = getAnonymousLink( shareID );
        withShareData( userID, entry -> {
            ShareUserData shareUserData = loadShareData( userID );
            if( anonymShare == null )
            {
                HashSet<String> shares = new HashSet<>( shareUserData.getHiddenShareIDs() );
                shares.remove( shareID );
                shareUserData.setHiddenShareIDs( shares );
            }
            else
            {
                // For an anonymous link the access entry is rewritten. A password link keeps true
                // only if the password was verified before, otherwise false. A link without a
                // password gets null, which still makes the id a key and so counts it as
                // accessible.
                Boolean transientShare = null;
                if( anonymShare.getPassword() != null )
                {
                    transientShare = Boolean.valueOf( Boolean.TRUE.equals( shareUserData.getShareAccesses().get( shareID ) ) );
                }
                Map<String, Boolean> shares = new HashMap<>( shareUserData.getShareAccesses() );
                shares.remove( shareID );
                shares.put( shareID, transientShare );
                shareUserData.setShareAccesses( shares );
            }
            saveShareData( entry, shareUserData );
            return null;
        }, null );
        // Listeners are notified after the lock is released, with the show flag set.
        notifyShareChanged( shareID, userID, true );
    }

    /**
     * Hide the share for the user.
     * 
     * @param shareID the ID of the share
     * @param userID the ID of the user
     */
    public void hideShare( @Nonnull String shareID, @Nonnull GUID userID )
    {
        withShareData( userID, entry -> {
            ShareUserData shareUserData = loadShareData( userID );
            // A regular share is hidden by adding it to the hidden set. For any other id, such as
            // an anonymous link, the stored access is removed, which drops it from
            // getAccessibleShares.
            ShareData share = getShareData( shareID );
            if( share != null )
            {
                HashSet<String> shares = new HashSet<>( shareUserData.getHiddenShareIDs() );
                shares.add( shareID );
                shareUserData.setHiddenShareIDs( shares );
            }
            else
            {
                Map<String, Boolean> shares = new HashMap<>( shareUserData.getShareAccesses() );
                shares.remove( shareID );
                shareUserData.setShareAccesses( shares );
            }
            saveShareData( entry, shareUserData );
            return null;
        }, null );
        notifyShareChanged( shareID, userID, false );
    }

    /**
     * Computes the user's hidden and accessible share sets as they are after the change, then
     * dispatches to that user's listeners, if there are any.
     */
    private void notifyShareChanged( String shareID, GUID userID, boolean show )
    {
        HashSet<String> hiddenShareIds = new HashSet<>( getHiddenShareIds( userID ) );
        HashSet<String> accesibleShareIds = new HashSet<>( getAccessibleShares( userID ) );
        HashSet<String> allShareIds = new HashSet<>( hiddenShareIds );
        allShareIds.addAll( accesibleShareIds );

        // Example: showing share a when the user's hidden plus accessible ids are just {a} makes
        // this true, so listeners first get SharedWithMe and then a.
        final boolean anySharePresent = show && (allShareIds.isEmpty() || allShareIds.size() == 1 && allShareIds.contains( shareID ));

        // True only when hiding left the user with neither hidden nor accessible shares; in that
        // case SharedWithMe is removed after the share itself.
        boolean noSharePresent = !show && hiddenShareIds.isEmpty() && accesibleShareIds.isEmpty();

        EventDispatcher<ShareListener> dispatcher = getDispatcher( userID );
        if( dispatcher != null )
        {
            dispatcher.dispatchEvent( listener -> {
                // An exception from one listener is logged at debug level, so the other listeners
                // still receive the event.
                try
                {
                    if( show )
                    {
                        if( anySharePresent )
                        {
                            listener.onShareAdded( "SharedWithMe" );
                        }
                        listener.onShareAdded( shareID );
                    }
                    else
                    {
                        listener.onShareRemoved( shareID );
                        if( noSharePresent )
                        {
                            listener.onShareRemoved( "SharedWithMe" );
                        }
                    }
                }
                catch( Exception ex )
                {
                    DrivePlugin.LOGGER.debug( "Failed to notify observer: " + listener, ex );
                }
            } );
        }
    }

    /**
     * Delete share related data for a user.
     * 
     * @param userID the ID of the user
     */
    public void deleteShareData( @Nonnull GUID userID )
    {
        PersistenceEntry entry = getShareEntry( userID );
        // The record is deleted under its write lock; an entry that does not exist is left alone.
        if( entry.exists() )
        {
            try( ServerLock lock = DrivePersistenceUtils.lockForWrite( entry ) )
            {
                entry.deleteValue();
            }
            catch( TimeoutException e )
            {
                throw new RuntimeException( e );
            }
        }
    }

    /**
     * Decodes the user's record from Bon binary data; a missing value gives a new empty
     * ShareUserData.
     */
    private static @Nonnull ShareUserData loadShareData( @Nonnull GUID forUser )
    {
        return withShareData( forUser, entry -> {
            ShareUserData shareUserData;
            byte[] data = entry.getBytes();
            if( data != null )
            {
                try
                {
                    shareUserData = new Bon().fromBinary( data, ShareUserData.class );
                }
                catch( Throwable t )
                {
                    DrivePlugin.LOGGER.debug( "Will be deleted because of wrong data format. " + entry.getPath(), t );
                    entry.deleteValue();
                    shareUserData = null;
                }
                if( shareUserData != null )
                {
                    // Hidden ids are filtered on every load, but the filtered result is persisted
                    // only when a caller saves it.
                    filterHiddenShares( shareUserData, forUser );
                    return shareUserData;
                }
            }

            shareUserData = new ShareUserData();
            return shareUserData;
        }, () -> new ShareUserData() );
    }

    /**
     * Keeps a hidden id only if the user's own cached set, or the set of one of the user's groups,
     * still contains it.
     */
    private static void filterHiddenShares( @Nonnull ShareUserData shareUserData, @Nonnull GUID userID )
    {
        HashSet<String> oldHiddenShares = new HashSet<>( shareUserData.getHiddenShareIDs() ); // Copy (!)

        // Remove shares that are not accessible anymore
        HashSet<String> shareIDToRemove = new HashSet<>();
        // getInstance is needed because this method is static while the caches belong to the
        // singleton. The string lock keeps the sets from changing during the check.
        synchronized( "LOCK_KEY_SHAREMANAGER_CACHE" )
        {
            for( String shareID : oldHiddenShares )
            {
                boolean shareIsAccessible = getInstance().getCachedShareIds( false, userID ).contains( shareID );
                for( UserGroupInfo group : Optional.ofNullable( UserGroupManager.getInstance().getGroupsForUser( userID ) ).orElse( Collections.emptySet() ) )
                {
                    if( getInstance().getCachedShareIds( true, group.getID() ).contains( shareID ) )
                    {
                        shareIsAccessible = true;
                    }
                }
                if( !shareIsAccessible )
                {
                    shareIDToRemove.add( shareID );
                }
            }
        }

        // Example: hidden {a, b}, user set {a} and no group containing b give hidden {a}.
        oldHiddenShares.removeAll( shareIDToRemove );
        shareUserData.setHiddenShareIDs( oldHiddenShares );
    }

    /**
     * An empty record is deleted instead of stored, so a missing entry and an empty ShareUserData
     * mean the same thing, and loadShareData turns either into an empty object.
     */
    private static void saveShareData( @Nonnull PersistenceEntry entry, @Nonnull ShareUserData shareUserData )
    {
        if( shareUserData.getShareAccesses().isEmpty() && shareUserData.getHiddenShareIDs().isEmpty() )
        {
            // No entries: remove the share user data element
            entry.deleteValue();
        }
        else
        {
            byte[] data = new Bon().toBinary( shareUserData );
            entry.setBytes( data );
        }
    }

    @Override
    public boolean synchronizedEvent()
    {
        return true;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    /**
     * Handles two drive events. SHARE events carry a share operation, the share id, the changed
     * entry and sets of added and removed ids; REMOVED events carry the id of a deleted entry.
     */
    @Override
    public <T> void changed( @Nonnull EventType<T> type, @Nonnull T data )
    {
        if( type == DriveObserver.EventType.SHARE )
        {
            EventType.ShareEvent value = (EventType.ShareEvent)data;
            DriveEntry shareEntry = value.getEntry();

            // Both direction caches are updated at once, inside the event call, so lookups right
            // after the event use the new mapping.
            if( value.getType() == DriveObserver.EventType.ShareEvent.ShareOperation.REMOVE )
            {
                entryIdByShareId.remove( value.getShareID() );
                shareIdByEntryId.remove( shareEntry.getID() );
            }
            else
            {
                entryIdByShareId.put( value.getShareID(), shareEntry.getID() );
                shareIdByEntryId.put( shareEntry.getID(), value.getShareID() );
            }

            com.inet.drive.api.feature.ShareFeature shareFeature = shareEntry.getFeature( DriveEntry.SHARE );
            if( shareFeature != null )
            {
                ShareData shareData = null;
                try( UserAccountScope user = UserAccountScope.createPrivileged() )
                {
                    for( ShareAnonymLink share : shareFeature.getAnonymLinks() )
                    {
                        // When the event id belongs to one of the entry's anonymous links, only
                        // removal matters. Listening users who can still access the link are
                        // hidden from it on the common pool, and the user and group caches are
                        // left untouched.
                        if( value.getShareID().equals( share.getId() ) )
                        {
                            // anonymous link: on removal hide the share for all listening users that can access it
                            if( value.getType() == EventType.ShareEvent.ShareOperation.REMOVE )
                            {
                                ForkJoinPool.commonPool().execute( () -> {
                                    for( GUID userID : getListenedUserIds() )
                                    {
                                        if( getAccessibleShares( userID ).contains( value.getShareID() ) )
                                        {
                                            hideShare( value.getShareID(), userID );
                                        }
                                    }
                                } );
                            }
                            return;
                        }
                    }
                    // For a regular share, missing ShareData leads to hiding the share, on the
                    // common pool, from listening users who can still access it. Processing then
                    // continues with empty old permissions.
                    shareData = shareFeature.getShareData();
                    if( shareData == null )
                    {
                        ForkJoinPool.commonPool().execute( () -> {
                            for( GUID userID : getListenedUserIds() )
                            {
                                if( getAccessibleShares( userID ).contains( value.getShareID() ) )
                                {
                                    hideShare( value.getShareID(), userID );
                                }
                            }
                        } );
                    }
                    else if( !shareData.getId().equals( value.getShareID() ) )
                    {
                        // An event for a share id other than the entry's current share is ignored.
                        return;
                    }
                }

                Set<GUID> addedUserIds = value.getAddedGUIDs();
                Set<GUID> removedUserIds = value.getRemovedGUIDs();

                // Old permission maps come from the entry's ShareData; without ShareData they are
                // empty, so the loops below see no old ids.
                Map<GUID, ?> oldUserPermissions;
                Map<GUID, ?> oldGroupPermissions;
                if( shareData == null )
                {
                    oldUserPermissions = new HashMap<>();
                    oldGroupPermissions = new HashMap<>();
                }
                else
                {
                    oldUserPermissions = shareData.getPermissions( false );
                    oldGroupPermissions = shareData.getPermissions( true );
                }

                // Cache updates and notifications run on the common pool, outside the event call.
                // The cache loops hold the string lock that collectSharesForUser and
                // filterHiddenShares also take, so those readers never see a half-updated set.
                ForkJoinPool.commonPool().execute( () -> {
                    // save new state in memory
                    synchronized( "LOCK_KEY_SHAREMANAGER_CACHE" )
                    {
                        for( GUID id : addedUserIds )
                        {
                            if( !oldUserPermissions.containsKey( id ) )
                            {
                                removeCachedShare( false, id, value.getShareID() );
                            }
                        }
                        for( GUID id : removedUserIds )
                        {
                            if( !oldGroupPermissions.containsKey( id ) )
                            {
                                removeCachedShare( true, id, value.getShareID() );
                            }
                        }
                        for( @Nonnull
                        GUID id : oldUserPermissions.keySet() )
                        {
                            if( !addedUserIds.contains( id ) )
                            {
                                addCachedShare( false, id, value.getShareID() );
                            }
                        }
                        for( @Nonnull
                        GUID id : oldGroupPermissions.keySet() )
                        {
                            if( !removedUserIds.contains( id ) )
                            {
                                addCachedShare( true, id, value.getShareID() );
                            }
                        }
                    }

                    // notify all listeners
                    for( GUID userID : getListenedUserIds() )
                    {
                        // For each listening user, present is built from the event's id sets and
                        // oldPresent from the old permission maps, each including the user's
                        // groups. Only users whose flag changes are notified, with oldPresent
                        // passed as the show flag.
                        boolean present = addedUserIds.contains( userID );
                        boolean oldPresent = oldUserPermissions.containsKey( userID );
                        for( UserGroupInfo group : Optional.ofNullable( UserGroupManager.getInstance().getGroupsForUser( userID ) ).orElse( Collections.emptySet() ) )
                        {
                            present |= removedUserIds.contains( group.getID() );
                            oldPresent |= oldGroupPermissions.containsKey( group.getID() );
                        }
                        if( present != oldPresent )
                        {
                            notifyShareChanged( value.getShareID(), userID, oldPresent );
                        }
                    }
                } );
            }
        }
        else if( type == EventType.REMOVED )
        {
            EventType.RemoveEvent event = (EventType.RemoveEvent)data;
            // For a deleted entry the share id is known only through the reverse cache, so an
            // entry whose share was never cached triggers nothing.
            final String shareID = shareIdByEntryId.get( event.getId() );

            if( shareID != null )
            {
                entryIdByShareId.remove( shareID );
                shareIdByEntryId.remove( event.getId() );

                // The share id is removed from every cached user and group set, and every
                // listening user gets a hide notification. Errors are logged because the task runs
                // on the common pool, with no caller to receive them.
                ForkJoinPool.commonPool().execute( () -> {
                    try( UserAccountScope user = UserAccountScope.createPrivileged() )
                    {
                        synchronized( "LOCK_KEY_SHAREMANAGER_CACHE" )
                        {
                            for( GUID group : groupShareIds.keySet() )
                            {
                                Set<String> shares = groupShareIds.get( group );
                                if( shares != null )
                                {
                                    shares.remove( shareID );
                                }
                            }
                            for( GUID userID : userShareIds.keySet() )
                            {
                                Set<String> shares = userShareIds.get( userID );
                                if( shares != null )
                                {
                                    shares.remove( shareID );
                                }
                            }
                        }

                        for( GUID userID : getListenedUserIds() )
                        {
                            notifyShareChanged( shareID, userID, false );
                        }
                    }
                    catch( Throwable t )
                    {
                        DrivePlugin.LOGGER.error( "An event occured an error: ", t );
                    }
                } );
            }
        }
    }

    /**
     * ShareUserData is used to store share access to user.
     *
     */
    @JsonData
    public static class ShareUserData
    {

        /**
         * Ids the user hid from the share list; loadShareData filters them against the caches.
         */
        @Nonnull
        HashSet<String> hiddenShareIDs = new HashSet<>();

        /**
         * Share id to access state. Any key counts as accessible in getAccessibleShares, while
         * hasAccess for password links needs the value true.
         */
        @Nonnull
        Map<String, Boolean> shareAccesses = new HashMap<>();

        /**
         * Only code inside ShareManager can call this constructor.
         */
        private ShareUserData()
        {
        }

        /**
         * Share IDs that are hidden (not shown in the frontend).
         *
         * @return all shared ids to hide
         */
        public @Nonnull HashSet<String> getHiddenShareIDs()
        {
            return hiddenShareIDs;
        }

        /**
         * Gets the shares with a stored access state for the user.
         *
         * @return map of share IDs to access state (true if the password was verified)
         */
        public @Nonnull Map<String, Boolean> getShareAccesses()
        {
            return shareAccesses;
        }

        /**
         * Sets the hidden shares.
         *
         * @param hiddenShareIDs the hidden shares
         * @see #getHiddenShareIDs()
         */
        public void setHiddenShareIDs( @Nonnull HashSet<String> hiddenShareIDs )
        {
            // Replaces the reference; ShareManager passes new copies, so collections returned
            // earlier are not modified.
            this.hiddenShareIDs = hiddenShareIDs;
        }

        /**
         * Sets the shares with a stored access state for the user.
         *
         * @param shareAccesses map of share IDs to access state
         * @see #getShareAccesses()
         */
        public void setShareAccesses( @Nonnull Map<String, Boolean> shareAccesses )
        {
            // Replaces the reference as well, so an earlier map obtained from getShareAccesses
            // keeps its old content.
            this.shareAccesses = shareAccesses;
        }
    }

    /**
     * Listener interface for share access changes.
     */
    public interface ShareListener
    {
        /**
         * Returns the ID of the user this listener belongs to.
         * 
         * @return the user id
         */
        @Nonnull
        public GUID getUserID();

        /**
         * Called when a share is added.
         * 
         * @param shareId the ID of the share that has changed
         */
        public void onShareAdded( @Nonnull String shareId );

        /**
         * Called when a share is removed.
         * 
         * @param shareId the ID of the share that has changed
         */
        public void onShareRemoved( @Nonnull String shareId );
    }

    /**
     * Task run by withShareId that declares no checked exception.
     */
    interface ContextTask<T>
    {
        T execute();
    }

    /**
     * Variant whose task may throw E, which withShareId passes on unchanged.
     */
    interface ThrowingContextTask<T, E extends Throwable>
    {
        T execute() throws E;
    }

    /**
     * Execute code block in the share ID context.
     *
     * @param id share ID
     * @param task task to execute in the id context
     * @return result of the task
     */
    public static <T> T withShareId( @Nonnull String id, @Nonnull ContextTask<T> task )
    {
        try
        {
            // The id is set before the task runs and reset to null in the finally, also when the
            // task throws.
            PersistencePermissionChecker.setCurrentShareId( id );
            return task.execute();
        }
        finally
        {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }

    /**
     * Execute a code block in the share ID context.
     * 
     * @param id share ID
     * @param task task to execute in the id context
     * @return result of the task
     * @throws E the exception thrown by the task
     */
    public static <T, E extends Throwable> T withShareId( @Nonnull String id, @Nonnull ThrowingContextTask<T, E> task )
        throws E
    {
        try
        {
            // Same set-and-reset as the other overload; an exception of type E reaches the caller
            // after the id has been cleared.
            PersistencePermissionChecker.setCurrentShareId( id );
            return task.execute();
        }
        finally
        {
            PersistencePermissionChecker.setCurrentShareId( null );
        }
    }
}
