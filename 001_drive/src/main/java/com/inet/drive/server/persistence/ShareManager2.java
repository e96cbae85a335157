/*
 * Keeps one drive entry's share (user and group permissions keyed by GUID) and its anonymous share
 * links in EntryStore, under keys built from the entry's storage key. loadShare reads both once
 * and caches them in share and shareLinks. saveShare and saveShareLinks write the store and
 * replace those cached values together. The public methods that change data check access, load the
 * cached state, save it, log to ShareEvents and notify the entry's observers with a ShareEvent.
 * Whenever links are read, expired links are dropped, saved back and announced as REMOVE events.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.server.eventlog.PermissionsChangeLog;
import com.inet.drive.server.eventlog.ShareEvents;
import com.inet.drive.server.eventlog.ShareLinkChange;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persists the share and the anonymous share links of a drive entry.
 */
public class ShareManager2 implements com.inet.drive.api.feature.Share {

    /**
     * Owning entry: its ID gives the storage keys, and it does the read/write access checks and
     * owns the notifier used for every event.
     */
    @Nonnull
    private final DriveEntryImpl entry;

    /**
     * Store key for the serialized ShareData; an empty or missing value means no share.
     */
    private final String shareKey;

    /**
     * Store key for the serialized link set.
     */
    private final String shareLinksKey;

    /**
     * Set to true by the first loadShare call and never reset, so later reads use the cached share
     * and links instead of the store.
     */
    private boolean loaded;

    /**
     * Cached current share, or null when there is none; only loadShare and saveShare assign it.
     */
    private volatile ShareData share;

    /**
     * Cached links in insertion order; saveShareLinks replaces it with the set it was given.
     */
    @Nonnull
    private LinkedHashSet<@Nonnull ShareAnonymLink> shareLinks = new LinkedHashSet<>();

    /**
     * @param entry the drive entry of the share
     */
    public ShareManager2( @Nonnull DriveEntryImpl entry )
    {
        this.entry = entry;
        this.shareKey = entry.toStorageKey( entry.getID() ) + ".share";
        this.shareLinksKey = entry.toStorageKey( entry.getID() ) + ".sharelinks";
    }

    @Override
    public void setShare( @Nullable ShareData data )
    {
        // Loading before reading share makes oldShare reflect the stored state even on the first
        // call.
        entry.checkWriteAccess();
        loadShare();

        final ShareData oldShare = share;

        // A share without any permissions is handled as a deletion.
        if( data == null || !data.hasPermissions() )
        {// share is empty so delete it
            saveShare( (ShareData)null );

            if( oldShare != null )
            {
                // saveShare has already set share to null, so the last argument is null; the
                // removed IDs come from oldShare's user and group key sets.
                entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                                           new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.REMOVE, oldShare.getId(),
                                                                          oldShare.getPermissions( false ).keySet(), oldShare.getPermissions( true ).keySet(),
                                                                          share ) );
            }
        }
        else if( oldShare == null )
        {
            // Adding a share where none existed fires ADD with the new share's ID.
            saveShare( data );
            entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                    new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.ADD, data.getId() ) );
        }
        else if( oldShare.getId().equals( data.getId() ) )
        {
            // With the same ID, equal data causes no write and no event, so repeating setShare
            // with unchanged data is harmless.
            if( !data.equals( oldShare ) )
            {
                saveShare( data );

                entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                                           new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.UPDATE, oldShare.getId(),
                                                                          oldShare.getPermissions( false ).keySet(), oldShare.getPermissions( true ).keySet(),
                                                                          share ) );
            }
        }
        else
        {// recursive to rebuild the share ID
            // Recurses with ShareData built from data and oldShare's ID, so the next call takes
            // the branch for a matching ID.
            setShare( new ShareData( data, oldShare.getId() ) );
        }
    }

    /**
     * Returns true when the two maps have different GUID keys or any GUID maps to a different
     * permission set. Example: {g1:[read]} against {g1:[read,write]} has equal keys but unequal
     * sets, so it returns true.
     */
    public static boolean hasPermissionChanges( Map<GUID, Set<String>> map0, Map<GUID, Set<String>> map1 )
    {
        if( !Objects.equals( map0.keySet(), map1.keySet() ) )
        {
            return true;
        }

        for( GUID guidKey : map0.keySet() )
        {
            final Set<String> permissions0 = map0.get( guidKey );
            final Set<String> permissions1 = map1.get( guidKey );
            // The key sets are already equal here, so this only catches a key that map1 maps to
            // null.
            if( permissions1 == null )
            {
                return true;
            }

            if( !permissions0.equals( permissions1 ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Must run before share is replaced: the permission diffs logged here compare against the
     * still-cached old share.
     */
    private void saveShare( @Nullable ShareData s )
    {
        if(s == null)
        {
            EntryStore.write( shareKey, null );
            // On removal the old permissions are compared with an empty map, so a log entry is
            // written only if the old share had entries.
            Map<GUID, Set<String>> groupPermissions = share == null ? new HashMap<>() : share.getPermissions( true );
            if( hasPermissionChanges( groupPermissions, new HashMap<>() ) )
            {
                ShareEvents.ChangeGroupShare.log( entry, new PermissionsChangeLog( true, groupPermissions, new HashMap<>() ) );
            }

            Map<GUID, Set<String>> userPermissions = share == null ? new HashMap<>() : share.getPermissions( false );
            if( hasPermissionChanges( userPermissions, new HashMap<>() ) )
            {
                ShareEvents.ChangeUserShare.log( entry, new PermissionsChangeLog( true, userPermissions, new HashMap<>() ) );
            }
            share = null;
        }
        else
        {
            EntryStore.write( shareKey, new Bon().toBinary( s ) );
            Map<GUID, Set<String>> groupPermissions = share == null ? new HashMap<>() : share.getPermissions( true );
            if( hasPermissionChanges( groupPermissions, s.getPermissions( true ) ) )
            {
                ShareEvents.ChangeGroupShare.log( entry, new PermissionsChangeLog( true, groupPermissions, s.getPermissions( true ) ) );
            }

            Map<GUID, Set<String>> userPermissions = share == null ? new HashMap<>() : share.getPermissions( false );
            if( hasPermissionChanges( userPermissions, s.getPermissions( false ) ) )
            {
                ShareEvents.ChangeUserShare.log( entry, new PermissionsChangeLog( true, userPermissions, s.getPermissions( false ) ) );
            }

            // Caches a new ShareData built from s rather than s itself.
            share = new ShareData( s );
        }
    }

    @Override
    public @Nullable ShareData getShare()
    {
        entry.checkReadAccess();
        loadShare();
        // share is volatile, so it is read once into a local before the null check and the copy.
        final ShareData loadShare = share;
        return loadShare == null ? null : new ShareData( loadShare );
    }

    @Override
    public void addShareLink( @Nonnull ShareAnonymLink link )
    {
        // The link permission is checked before the entry's write access, and a missing permission
        // throws.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
        }

        // A link that belongs to another entry is ignored without an error.
        if( !link.getDriveEntryID().equals( entry.getID() ) )
        {
            return;
        }

        entry.checkWriteAccess();

        @Nonnull
        LinkedHashSet<@Nonnull ShareAnonymLink> links = getShareLinks();

        // getShareLinks returns a new set, so the cache changes only when saveShareLinks stores
        // it. Adding a link the set already holds changes nothing in the set, but the set is still
        // saved, logged and announced.
        links.add( link );
        saveShareLinks( links );

        ShareEvents.AddShareLink.log( entry, link.getId() );

        entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                                   new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.ADD, link.getId() ) );
    }

    @Override
    public void removeShareLink( @Nonnull String linkid )
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
        }

        entry.checkWriteAccess();

        @Nonnull
        LinkedHashSet<@Nonnull ShareAnonymLink> links = getShareLinks();
        // Looks up the link by ID and takes the first match.
        ShareAnonymLink toRemove = null;
        for( ShareAnonymLink link : links )
        {
            if( link.getId().equals( linkid ) )
            {
                toRemove = link;
                break;
            }
        }
        // An unknown ID does nothing: no write, no log, no event.
        if( toRemove != null )
        {
            links.remove( toRemove );
            saveShareLinks( links );

            ShareEvents.RemoveShareLink.log( entry, linkid );

            entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                                       new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.REMOVE, linkid ) );
        }
    }

    @Override
    public void removeAllShareLinks()
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
        }

        entry.checkWriteAccess();

        @Nonnull
        HashSet<@Nonnull ShareAnonymLink> links = getShareLinks();
        // The store is cleared before the events fire. The loop works on the snapshot taken before
        // clearing and logs and notifies one REMOVE per former link.
        saveShareLinks( new LinkedHashSet<>() );
        for( ShareAnonymLink link : links )
        {
            ShareEvents.RemoveShareLink.log( entry, link.getId() );

            entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                    new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.REMOVE, link.getId() ) );
        }
    }

    @Override
    public void updateShareLink( @Nonnull ShareAnonymLink link )
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            throw new AccessDeniedException( DrivePermission.DRIVE_SHARE_LINK_PERMISSION );
        }

        if( !link.getDriveEntryID().equals( entry.getID() ) )
        {
            return;
        }
        entry.checkWriteAccess();

        // Reads the links from the store through loadShareLinks instead of the cache; expired
        // links are still dropped on that path.
        @Nonnull
        LinkedHashSet<@Nonnull ShareAnonymLink> links = loadShareLinks();

        boolean allowChange = false;
        ShareAnonymLink oldLinkInfo = null;
        for( ShareAnonymLink oldlink : links )
        {
            if( oldlink.getId().equals( link.getId() ) )
            {
                oldLinkInfo = oldlink;
                // equalsObject compares the whole link. If no ID matches, allowChange stays false
                // and nothing is saved.
                allowChange = !oldlink.equalsObject( link );
            }
        }

        if( allowChange )
        {
            // add keeps an element that is already present, so removing first makes the new object
            // the one stored when the set treats it as equal to the old one; that link then moves
            // to the end of the order.
            links.remove( link );
            links.add( link );
            saveShareLinks( links );

            ShareEvents.ChangeShareLink.log( entry, new ShareLinkChange( oldLinkInfo, link ) );

            entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                                       new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.UPDATE, link.getId() ) );
        }
    }

    @Override
    public @Nonnull List<@Nonnull ShareAnonymLink> listShareLinks()
    {
        // Without the link permission an empty list is returned, while the other link methods
        // throw.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_SHARE_LINK_PERMISSION ) )
        {
            return new ArrayList<>();
        }

        entry.checkReadAccess();
        return new ArrayList<>( getShareLinks() );
    }

    /**
     * Loads the share and the share links once from the persistence.
     */
    private void loadShare()
    {
        if( loaded )
        {
            return;
        }

        // A null or zero-length value means no share is stored.
        final byte[] readData = EntryStore.read( shareKey );
        if( readData == null || readData.length == 0 )
        {
            share = null;
        }
        else
        {
            try
            {
                share = new Bon().fromBinary( readData, ShareData.class );
            }
            catch( Exception ex )
            {
                // Corrupt share data is logged and erased from the store, and the entry is treated
                // as not shared.
                DrivePlugin.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.share", entry.getID(), entry.getPath() ), ex );
                EntryStore.write( shareKey, null );
                share = null;
            }
        }
        // The links are loaded in the same step, so one loadShare call fills both caches.
        shareLinks = loadShareLinks();
        loaded = true;
    }

    /**
     * Reads the share links from the persistence.
     *
     * @return the share links without the expired ones, never null
     */
    private @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> loadShareLinks()
    {
        final byte[] readData = EntryStore.read( shareLinksKey );
        LinkedHashSet<@Nonnull ShareAnonymLink> theShareLinks;
        if( readData == null || readData.length == 0 )
        {
            theShareLinks = new LinkedHashSet<>();
        }
        else
        {
            try
            {
                @SuppressWarnings( "unchecked" )
                LinkedHashSet<@Nonnull ShareAnonymLink> bonValue = new Bon().fromBinary( readData, LinkedHashSet.class, ShareAnonymLink.class );
                // A decoded null or empty set gives an empty set, so callers never get null.
                if( bonValue == null || bonValue.isEmpty() )
                {
                    theShareLinks = new LinkedHashSet<>();
                }
                else
                {
                    // removeExpiredLinks may already save and fire events while loading.
                    theShareLinks = new LinkedHashSet<>( removeExpiredLinks( bonValue ) );
                }
            }
            catch( Exception ex )
            {
                // Corrupt link data is logged and erased, giving an empty link set.
                DrivePlugin.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.sharelinks", entry.getID(), entry.getPath() ), ex );
                EntryStore.write( shareLinksKey, null );
                theShareLinks = new LinkedHashSet<>();
            }
        }
        return theShareLinks;
    }

    @Nonnull
    public LinkedHashSet<@Nonnull ShareAnonymLink> getShareLinks()
    {
        // Loads the caches if needed and returns a new set without expired links, so callers can
        // change it without touching the cache.
        loadShare();

        return new LinkedHashSet<>( removeExpiredLinks( shareLinks ) );
    }

    /**
     * Remove expired links and fire a remove event for each of them.
     *
     * @param shareLinks the links
     * @return the valid links
     */
    private @Nonnull Set<@Nonnull ShareAnonymLink> removeExpiredLinks( @Nonnull Set<@Nonnull ShareAnonymLink> shareLinks )
    {
        // A first pass only looks for an expired link; when none is found, the given set is
        // returned unchanged and nothing is written.
        boolean expiredFound = false;
        for( ShareAnonymLink link : shareLinks )
        {
            if( link.isExpired() )
            {
                expiredFound = true;
                break;
            }
        }
        if( !expiredFound )
        {
            return shareLinks;
        }

        // Splits the links into valid and expired while keeping their order.
        final @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> validLinks = new LinkedHashSet<>();
        final @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> expiredLinks = new LinkedHashSet<>();

        for( ShareAnonymLink link : shareLinks )
        {
            if( link.isExpired() )
            {
                // expiredLinks receives the expired links; only validLinks are saved.
                expiredLinks.add( link );
            }
            else
            {
                validLinks.add( link );
            }
        }

        // cleanup persistence and fire the remove events for the expired links
        saveShareLinks( validLinks );

        // Only observers are notified for expired links; no ShareEvents entry is logged, unlike
        // removeShareLink.
        for( ShareAnonymLink oldLink : expiredLinks )
        {
            entry.getNotifier().notifyObservers( DriveObserver.EventType.SHARE,
                    new DriveObserver.EventType.ShareEvent( entry, DriveObserver.EventType.ShareEvent.Action.REMOVE, oldLink.getId() ) );
        }

        return validLinks;
    }

    /**
     * Save the share links in the persistence.
     *
     * @param links the links to save
     */
    private void saveShareLinks( @Nonnull LinkedHashSet<@Nonnull ShareAnonymLink> links )
    {
        // Always writes the whole set, never a delta.
        final byte[] bytes = new Bon().toBinary( links );
        EntryStore.write( shareLinksKey, bytes );
        // The given set becomes the cache itself, so callers must not change it after saving.
        shareLinks = links;
    }
}
