package com.inet.drive.webgui.server.state;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveObserver.EventType.MetaDataChange;
import com.inet.drive.api.DriveObserver.EventType.RemoveEvent;
import com.inet.drive.api.DriveObserver.EventType.ShareEvent;
import com.inet.drive.api.DriveObserver.EventType.ShareEvent.ShareAction;
import com.inet.drive.api.DriveObserver.EventType.ThumbnailEvent;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.MountSettings;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.server.utils.PermissionCapabilities;
import com.inet.drive.server.utils.ProxyCapabilities;
import com.inet.drive.server.utils.SharedWithMeCapabilities;
import com.inet.drive.webgui.DriveWebGuiModule;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.data.DriveListChanged;
import com.inet.drive.webgui.server.data.DriveTree.DriveTreeNode;
import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.data.ListSortingData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.RedirectEvent;
import com.inet.drive.webgui.server.events.ServerEvent;
import com.inet.drive.webgui.server.model.DriveFieldKey;
import com.inet.drive.webgui.server.model.DriveFieldKeyExtra;
import com.inet.drive.webgui.server.model.EntryModel;
import com.inet.drive.webgui.server.model.fields.DefaultSortField;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.drive.webgui.server.utils.DriveFolderUtils;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PollingSessionRegistry implements WebSocketConnectionListener
{

    private static final PollingSessionRegistry instance;

    static
    {
        instance = new PollingSessionRegistry();
    }

    public static PollingSessionRegistry getInstance()
    {
        return instance;
    }

    private Map<String, PollingSession> sessions = new ConcurrentHashMap<>();

    private Map<GUID, UserSubscriptions> userSubscriptions = new ConcurrentHashMap<>();

    private PollingSessionRegistry()
    {
        WebSocketEventHandler.getInstance().addConnectionListener( this );
    }

    public void connectionOpened( String pollingID )
    {
    }

    /**
     * Registers a polling ID for a user. The session is created and starts observing before it is
     * put in the map. The user's subscription list is created at most once under the registry
     * lock.
     */
    public void registerSession( String pollingID, GUID userID )
    {
        // Create a session for a new polling connection
        if( !sessions.containsKey( pollingID ) )
        {
            PollingSession session = new PollingSession( pollingID, userID );
            session.startObserving();
            if( sessions.putIfAbsent( pollingID, session ) != null )
            {
                session.observer.unregister();
            }
        }

        // get the list of polling ids of the user
        UserSubscriptions userSub = userSubscriptions.get( userID );
        if( userSub == null )
        {
            // Creation of a user entry and the removal of an empty one in connectionClosed both
            // lock the registry, so the re-check here sees the current state.
            synchronized( this )
            {
                // check the list again
                userSub = userSubscriptions.get( userID );
                if( userSub == null )
                {
                    // The ID is added here and again after the block. addPollingId ignores
                    // duplicates, so the list holds it once.
                    userSub = new UserSubscriptions( userID );
                    userSub.addPollingId( pollingID );
                }

                // store the polling id for the user
                userSubscriptions.put( userID, userSub );
            }
        }

        // add the current polling id to the list
        synchronized( this )
        {
            userSub = userSubscriptions.computeIfAbsent( userID, UserSubscriptions::new );
            userSub.addPollingId( pollingID );
        }
    }

    public void connectionClosed( String pollingID )
    {
        // remove() returns the session to only one caller, so cleanup runs once per ID. Closing an
        // unknown or already closed ID does nothing.
        PollingSession session = sessions.remove( pollingID );
        if( session == null )
        {
            return;
        }

        // remove resources for the pollingId
        session.stopObserving();

        // check if this user has still registered polling ids
        UserSubscriptions userSub = userSubscriptions.get( session.userID );
        if( userSub == null )
        {
            return;
        }

        // remove polling id from the user list
        userSub.removePollingId( pollingID );

        // check if the user list is now empty
        if( userSub.hasNoPollingIds() )
        {
            // Re-checked under the registry lock, so a user entry that got an ID again in the
            // meantime is kept.
            synchronized( this )
            {
                // check the list again and ensure an UserSubscriptions with ids is in the list
                if( userSub.hasNoPollingIds() )
                {
                    userSubscriptions.remove( session.userID );
                }
            }
        }
    }

    public void withSession(
                             @Nullable
                             String pollingID,
                             @Nonnull
                             Consumer<PollingSession> func )
    {
        // A null or unknown polling ID ends with a session-lost client error.
        PollingSession state = getSession( pollingID );
        if( state != null )
        {
            func.accept( state );
        }
        else
        {
            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.error.sessionLost" ) );
        }
    }

    public @Nullable
    PollingSession getSession(
                               String pollingID )
    {
        @Nullable
        PollingSession state = pollingID != null ? sessions.get( pollingID ) : null;
        // Only evaluated with assertions enabled. A missing session is reported through
        // ServerEvent.check, and null is still returned.
        assert state != null || ServerEvent.check( "State is null for pollingID " + pollingID );
        return state;
    }

    /**
     * Returns a list of all logged in user-IDs.
     *
     * @return the list of IDs
     */
    public @Nonnull
    List<GUID> getUserIDs()
    {
        // Returns a snapshot. Later logins and logouts do not change the returned list.
        return userSubscriptions.keySet().stream().collect( Collectors.toList() );
    }

    /**
     * This method should be called after the permission of any drive entry changes.
     *
     * @param users the affected user id as list
     */
    public void refreshPermissions(
                                    @Nonnull
                                    List<GUID> users )
    {
        // Users without open connections are skipped, as are polling IDs whose session has already
        // closed.
        for( GUID userId : users )
        {
            @Nullable
            UserSubscriptions userSub = userSubscriptions.get( userId );
            if( userSub == null )
            {
                continue;
            }

            for( String pollingId : userSub.pollingIds )
            {
                // get the pollingState for the user
                @Nullable
                PollingSession state = sessions.get( pollingId );
                if( state == null )
                {
                    continue;
                }

                // check permissions of this polling state to check mount permissions
                state.checkPermissions();
            }
        }
    }

    public <Req, Resp> void sendToUser(
                                        GUID userID,
                                        ServerEvent.EventAction<Req, Resp> action,
                                        Req data )
    {
        // A null user falls back to the account of the calling thread. With neither one, nothing
        // is sent.
        if( userID == null )
        {
            userID = UserManager.getInstance().getCurrentUserAccountID();
        }
        if( userID == null )
        {
            return;
        }

        UserSubscriptions userSub = userSubscriptions.get( userID );
        // A user with no open polling IDs gets nothing. Otherwise every connection of the user
        // receives the event.
        if( userSub != null )
        {
            userSub.send( action, data );
        }
    }

    /**
     * This class holds all state for one connection based on the polling id.
     */
    public static class PollingSession
    {

        private String pollingID;

        /**
         * The locale of thread. the thread local locale is set to this value on any event called by the observer.
         */
        private Locale locale;

        /**
         * Observer for DriveEvents
         */
        private SessionObserver observer = new SessionObserver( this );

        private TreeNode rootNode;

        /** maps NodeId -> Entry-Id -> Node */
        @Nonnull
        private Map<@Nonnull String, Map<String, TreeNode>> nodeMap = new ConcurrentHashMap<>();

        private String currentFolderId;

        /**
         * Store the id of the current folder. The source ID could be not the same id in case of a mount.
         */
        private String currentSourceId;

        /**
         * This lookup map contains the ID of the current folder and all ids of the parent folders up to the root.
         */
        private Map<String, String> idLookup = new ConcurrentHashMap<>();

        private Capabilities capabilities;

        private boolean hasMountFeature = false;

        private boolean synchronizable = false;

        /**
         * The current loaded entries. The entries are used to paging the files with the client.
         */
        @Nonnull
        private List<@Nonnull EntryModel> entries = new ArrayList<>();

        /**
         * Cache of the loaded entries by id and by source id.
         */
        private Map<String, EntryModel> entryCache = new ConcurrentHashMap<>( 50 );

        /**
         * The size of the current loaded window.
         */
        private int windowSize = 50;

        private String sortBy;

        private boolean ascending;

        private boolean searchMode = false;

        private String watchedId;

        private boolean hasMore;

        private GUID userID;

        /**
         * Captured when the session is created, so checkPermissions can tell when the mount
         * permission was granted or taken away.
         */
        private boolean mountPermission;

        /** Holds a list with all conflict-ids */
        private MemoryStoreMap<String, String> conflictIds = new MemoryStoreMap<>( 600, false );

        public PollingSession( String pollingID, GUID userID )
        {
            this.userID = userID;
            // The locale is taken from the creating thread because observer callbacks run on other
            // threads.
            this.locale = ClientLocale.getThreadLocale();
            this.pollingID = pollingID;

            // The mount permission is checked as the session's user, not as the calling thread's
            // user.
            try( UserAccountScope scope = UserAccountScope.create( userID ) )
            {
                mountPermission = SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_MOUNT_PERMISSION );
            }
        }

        public void startObserving()
        {
            observer.register();
        }

        /**
         * "ROOT" is always known. Any other ID counts as known only if a node with that ID is
         * registered under it. A key used only as some node's source ID does not count.
         */
        public boolean isKnownFolder( String id )
        {
            if( id == null )
            {
                return false;
            }
            if( "ROOT".equals( id ) )
            {
                return true;
            }
            Map<String, TreeNode> nodes = nodeMap.get( id );
            if( nodes == null )
            {
                return false;
            }
            return nodes.containsKey( id );
        }

        /**
         * Unlike isKnownFolder, this is true for a key used only as a source ID too.
         */
        public boolean hasNodes( String id )
        {
            return nodeMap.containsKey( id );
        }

        public boolean isSearch()
        {
            return searchMode;
        }

        /**
         * Check if a folder is visible in on the client.
         *
         * @param id The ID of the folder to check
         * @return true if the folder is visible.
         */
        public boolean isFolderVisible( String id )
        {
            TreeNode node = getNode( id );
            // A node without loaded children is treated as visible only when it is the open
            // folder.
            if( node == null || node.children == null )
            {
                return currentFolderId != null && currentFolderId.equals( id );
            }
            return node.children != null;
        }

        public void updateTree( @Nonnull
        String id, @Nullable
        List<DriveTreeNode> children )
        {
            TreeNode node;

            // "ROOT" rebuilds the root node and its map entry, then attaches the new children.
            if( id.equals( "ROOT" ) )
            {
                node = new TreeNode( null, id, id );
                rootNode = node;
                Map<String, TreeNode> map = new HashMap<>();
                map.put( id, node );
                nodeMap.put( id, map );
            }
            else
            {
                // A non-root ID without a registered node is ignored.
                Map<String, TreeNode> nodes = nodeMap.get( id );
                if( nodes == null )
                {
                    // TODO Error handling
                    return;
                }

                node = nodes.get( id );
            }
            // The children are replaced, not merged. A null or empty list leaves the node with
            // null children.
            node.children = buildNodes( node, children );
        }

        /**
         * Add one node to the tree with the given id as parent.
         *
         * @param parent The parent id or null for the root
         * @param node The node to add.
         */
        public void addTreeNode( @Nullable
        String parent, DriveTreeNode node )
        {
            TreeNode parentNode;
            if( parent == null || parent.equals( "Drive" ) )
            {
                // Process root special
                rootNode = new TreeNode( null, parent, parent );
                // Each root call creates a new root node, so children added to the previous root
                // are no longer reachable from rootNode.
                parentNode = rootNode;
                Map<String, TreeNode> map = new HashMap<>();
                map.put( parent, parentNode );
                nodeMap.put( parent, map );
            }
            else
            {
                // A non-root parent must already be registered in nodeMap.
                parentNode = nodeMap.get( parent ).get( parent );
            }
            if( parentNode.children == null )
            {
                parentNode.children = new HashMap<>();
            }
            TreeNode newNode = new TreeNode( parentNode, node.getId(), node.getSourceId() );
            parentNode.children.put( node.getId(), newNode );
            registerNode( newNode );
        }

        public ListResult searchEntries( @Nonnull
        String query, int maxElements, String orderBy, boolean ascending )
        {
            // Search mode is set before loading because loadPage reads it for capabilities, field
            // keys and the folder checks.
            searchMode = true;

            SearchLoader loader = new SearchLoader( query );
            return loadPage( loader, query, maxElements, orderBy, ascending, false );
        }

        public ListResult listFolder( @Nonnull
        String id, int maxElements, String orderBy, boolean ascending, boolean forceReload )
        {
            searchMode = false;

            FolderLoader loader = new FolderLoader( id, locale );
            return loadPage( loader, id, maxElements, orderBy, ascending, forceReload );
        }

        /**
         * One page load. The same folder and sort key with no forced reload serves the next page
         * from the entries already loaded. A new sort key resorts them, and a new sort direction
         * just reverses them. Any other request reloads everything from the loader. The method is
         * synchronized on the session because event handlers edit entries under the same lock.
         */
        private synchronized ListResult loadPage( EntryLoader loader, @Nonnull
        String id, int maxElements, String orderBy, boolean ascending, boolean forceReload )
            throws IllegalArgumentException
        {
            int newWindow = maxElements;
            int start = 0;
            boolean replace = true;
            String sortID = orderBy;

            // This branch reuses the loaded entries and never asks the loader again.
            if( Objects.equals( id, currentFolderId ) && !forceReload )
            {

                // The sort key changed, so the loaded entries are resorted in place under the
                // session locale, and the new key is saved as the user's sorting.
                if( !Objects.equals( sortID, sortBy ) )
                {
                    this.sortBy = sortID;
                    this.ascending = ascending;
                    try( Scope ignore = ClientLocale.scope( locale ) )
                    {
                        DriveFieldKey sortModel = getSortModel();
                        Collections.sort( entries, new DriveFieldKey.SortComparator( sortModel, ascending ) );
                    }

                    // store sort id to user data
                    saveSorting(); // store in user
                }
                else if( this.ascending != ascending )
                {
                    // Only the direction changed. Reversing the sorted list gives the same order
                    // as a new sort: [a, b, c] ascending becomes [c, b, a].
                    Collections.reverse( entries );
                    this.ascending = ascending;
                    saveSorting(); // store in user
                }
                else
                {
                    // Next page. It starts where the last window ended, capped at the list size.
                    // With 120 entries, a window of 50 and a request for 100, the page covers
                    // indexes 50 to 99 and replace is false, so the client appends.
                    start = forceReload ? 0 : Math.min( entries.size(), this.windowSize );
                    replace = forceReload;
                    if( forceReload )
                    {
                        this.capabilities = new PermissionCapabilities(
                                                                        !searchMode && ((DriveServer)DriveHolder.getDrive()).getPermissionChecker()
                                                                                                                            .hasPermission( id,
                                                                                                                                            false,
                                                                                                                                            "EDITOR" ) );
                        @Nullable
                        DriveEntry entry = DriveHolder.getDrive().resolve( id );
                        if( entry != null )
                        {
                            if( "SharedWithMe".equals( id ) )
                            {
                                this.capabilities = new SharedWithMeCapabilities();
                            }
                            else
                            {
                                entry.runFeature(
                                                  Capabilities.class,
                                                  (
                                                      capabilities ) -> this.capabilities = new ProxyCapabilities(
                                                                                                                   capabilities,
                                                                                                                   this.capabilities ) );
                            }
                            hasMountFeature = entry.hasFeature( MountSettings.class );
                        }
                        else
                        {
                            hasMountFeature = false;
                        }
                    }
                }
            }
            else
            {
                // A different folder or query, or a forced reload. The current ID and the ancestor
                // lookup are reset before anything is loaded, so even a request that fails below
                // leaves the session on the new ID.
                this.currentFolderId = id;
                idLookup.clear();
                if( !searchMode )
                {
                    DriveEntry folder = DriveHolder.getDrive().resolve( id );
                    if( folder == null || !folder.exists() )
                    {
                        // A folder that cannot be resolved or no longer exists ends the request
                        // with a client-facing error.
                        throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ) );
                    }

                    // Check if the folder feature is present
                    DriveFolderUtils.prepareFolder( folder );
                    // The requested ID is not a folder after preparation. A link-root mount
                    // reports its connection status as the error. Any other entry falls back to
                    // its parent folder if that parent is a folder, and otherwise fails.
                    if( !folder.hasFeature( Folder.class ) )
                    {
                        if( folder.executeFeature(
                                                   Mount.class,
                                                   (
                                                       mount ) -> mount.isLinkRoot(),
                                                   false ) )
                        {
                            // do not redirect if the link is broken
                            String brokenReason = folder.getMetaData( MetaData.MOUNT_CONNECTION_STATUS );
                            throw new ClientMessageException( brokenReason );
                        }
                        DriveEntry parent = folder.getParent();
                        if( parent != null && parent.hasFeature( Folder.class ) )
                        {
                            // Change to the parent folder
                            id = parent.getID();
                            // An empty list is returned with the parent's ID in place of the
                            // requested one, and replace is true.
                            return new ListResult(
                                                   new ArrayList<>(),
                                                   parent.getID(),
                                                   0,
                                                   false,
                                                   false,
                                                   true,
                                                   new PermissionCapabilities( false ),
                                                   hasMountFeature,
                                                   synchronizable );
                        }
                        else
                        {
                            throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notAFolder" ) );
                        }
                    }

                    // The source ID is kept because mounted entries report their folder by source
                    // ID, and event handling matches against both IDs.
                    currentSourceId = DriveIDUtils.getSourceID( folder );
                    if( DriveEntryUtils.isAccessible( folder ) )
                    {
                        // "ROOT" is always part of the ancestor lookup for an accessible folder.
                        idLookup.put( "ROOT", "ROOT" );
                    }
                    else
                    {
                        // the folder is not accessible
                        throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ) );
                    }

                    hasMountFeature = folder.hasFeature( MountSettings.class );
                    synchronizable = folder.hasFeature( Synchronization.class );
                    // "SharedWithMe" gets fixed capabilities. Other folders start from the user's
                    // EDITOR permission, and the folder's own Capabilities feature, when present,
                    // wraps that through ProxyCapabilities.
                    if( "SharedWithMe".equals( id ) )
                    {
                        this.capabilities = new SharedWithMeCapabilities();
                    }
                    else
                    {
                        this.capabilities = new PermissionCapabilities( (
                                                                             (DriveServer)DriveHolder.getDrive()
                                                                         ).getPermissionChecker()
                                                                                                  .hasPermission( id,
                                                                                                                  false,
                                                                                                                  "EDITOR" ) );
                        folder.runFeature(
                                           Capabilities.class,
                                           (
                                               capabilities ) -> this.capabilities = new ProxyCapabilities( capabilities,
                                                                                                            this.capabilities ) );
                    }
                    // Check if the root could be resolved
                    if( folder.hasFeature( DriveEntry.MOUNT ) )
                    {
                        @Nullable
                        Mount mount = folder.getFeature( Mount.class );
                        if( mount != null && !"PERSISTENCE_PROVIDER".equals( mount.getProviderKey() ) && !"sharing".equals( mount.getProviderKey() ) )
                        {
                            boolean rootNotExists = false;
                            // The mount root is resolved in a privileged scope, so the check does
                            // not depend on the session user's own permissions.
                            try( UserAccountScope scope = UserAccountScope.createPrivileged() )
                            {
                                @Nullable
                                DriveEntry root = mount.getDescription().resolve( null, "/" );
                                if( root == null || root instanceof BrokenMountDriveEntry )
                                {
                                    rootNotExists = true;
                                }
                            }
                            if( rootNotExists )
                            {
                                @Nullable
                                String brokenReason = folder.getMetaData( MetaData.MOUNT_CONNECTION_STATUS );
                                // A missing root only fails the request when a connection status
                                // text is available. Without one, listing goes on.
                                if( brokenReason != null )
                                {
                                    throw new ClientMessageException( brokenReason, true );
                                }
                            }

                        }
                    }
                    // Records the open folder and every ancestor up to the top. An ID containing
                    // '_' is also stored under the part after its last '_', mapped to the full ID:
                    // "x_y" is stored under "x_y" and "y". This lets permission events carrying
                    // either form be recognised as touching the current path.
                    DriveEntry f = folder;
                    while( f != null )
                    {
                        String fId = f.getID();
                        idLookup.put( fId, fId );

                        int sepIndex = fId.lastIndexOf( '_' );
                        if( sepIndex >= 0 )
                        {
                            idLookup.put( fId.substring( sepIndex + 1 ), fId );
                        }

                        f = f.getParent();
                    }
                }
                else
                {
                    // Search results have no mount settings and no edit capabilities.
                    hasMountFeature = false;
                    this.capabilities = new PermissionCapabilities( false );
                }

                this.sortBy = sortID;
                this.ascending = ascending;

                // get() has to run before hasMore() because SearchLoader only sets the flag while
                // searching. A FolderLoader always reports false.
                List<DriveEntry> folderItems = loader.get();
                hasMore = loader.hasMore();
                // An empty or null listing still replaces the client list and resets the window
                // size.
                if( folderItems == null || folderItems.isEmpty() )
                {
                    this.entries = new ArrayList<>();
                    this.windowSize = maxElements;
                    return new ListResult(
                                           entries,
                                           id,
                                           0,
                                           false,
                                           false,
                                           true,
                                           capabilities,
                                           hasMountFeature,
                                           synchronizable );
                }

                try( Scope ignore = ClientLocale.scope( locale ) )
                {
                    // sort entries
                    entries = new ArrayList<>( folderItems.size() );

                    DriveFieldKey sortModel = getSortModel();

                    List<DriveFieldKey> fieldKeys = ServerPluginManager.getInstance().get( DriveFieldKey.class );
                    if( searchMode )
                    {
                        fieldKeys.addAll( ServerPluginManager.getInstance().get( DriveFieldKeyExtra.class ) );
                    }
                    // Null items from the loader are skipped, so entries only holds real models.
                    for( DriveEntry item : folderItems )
                    {
                        if( item == null )
                        {
                            // skip null entries
                            continue;
                        }
                        EntryModel model = new EntryModel( item, fieldKeys, searchMode );
                        entries.add( model );
                    }
                    Collections.sort( entries, new DriveFieldKey.SortComparator( sortModel, ascending ) );
                }
                // Every full load saves the sort key and direction to the user's data.
                saveSorting(); // store in user
            }

            // cut window to current max size
            this.windowSize = newWindow;
            // Cuts the page to the requested window. For a new folder with 120 entries and
            // maxElements 50 this gives start 0, end 50, partial true, and indexes 0 to 49 are
            // returned.
            int end = Math.min( newWindow, entries.size() );
            boolean partial = end < entries.size();
            // The sublist is a view of entries, so it is copied into a new list for the result
            // below.
            List<EntryModel> result = partial || start > 0 ? entries.subList( start, end ) : entries;

            // The cache is rebuilt from every loaded entry, not only the visible window, so events
            // for entries beyond the window still find their model.
            entryCache.clear();
            for( EntryModel model : entries )
            {
                cacheEntry( model );
            }

            // Capabilities left null fall back to the user's EDITOR permission on the ID.
            Capabilities cap = this.capabilities;
            if( cap == null )
            {
                cap = new PermissionCapabilities( (
                                                       (DriveServer)DriveHolder.getDrive()
                                                   ).getPermissionChecker().hasPermission( id, false, "EDITOR" ) );
            }
            return new ListResult(
                                   new ArrayList<>( result ),
                                   id,
                                   entries.size(),
                                   hasMore,
                                   partial,
                                   replace,
                                   cap,
                                   hasMountFeature,
                                   synchronizable );
        }

        public void cacheEntry( @Nonnull
        EntryModel entry )
        {
            // A model without a source key is not cached at all, under either key.
            String sourceId = entry.getSourceKey();
            if( sourceId == null )
            {
                return;
            }
            String id = entry.getID();

            // cache 2 ways (id -> entry and sourceId -> entry)
            entryCache.put( id, entry );
            entryCache.put( sourceId, entry );
        }

        public void onConflict( @Nullable
        ConflictEvent conflict )
        {
            // A null conflict event clears all conflict IDs.
            if( conflict == null )
            {
                // clear all conflicting ids
                conflictIds.clear();
                return;
            }

            List<ConflictEvent.ConflictedEntry> conflicts = conflict.getConflicts();
            if( conflicts == null )
            {
                return;
            }

            for( ConflictEvent.ConflictedEntry entry : conflicts )
            {
                DriveGuiEntry existing = entry.getExisting();
                if( existing != null )
                {
                    // add the entry itself to the conflict map
                    String id = existing.getId();
                    conflictIds.put( id, id );
                }

                existing = entry.getExisting();
                if( existing != null )
                {
                    String id = existing.getId();
                    conflictIds.put( id, id );
                }
            }
        }

        public void evictEntry( String id )
        {
            // remove entry from entryCache
            EntryModel e = entryCache.get( id );
            if( e != null )
            {
                entryCache.remove( e.getID() );
                entryCache.remove( e.getSourceKey() );
            }
        }

        private void saveSorting()
        {
            MutableUserData data = new MutableUserData();
            data.put( DriveWebGuiModule.SORTING_DATA_KEY,
                      new Json().toJson( new ListSortingData( this.sortBy, this.ascending ) ) );
            // Saved for the account of the calling thread, which event handlers set to the session
            // user.
            UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccountID(), data );
        }

        public synchronized @Nullable
        DriveListChanged removeEntry( String id )
        {
            // Only cached entries can be removed. The model stays in entryCache after it leaves
            // the list.
            EntryModel e = entryCache.get( id );
            if( e == null )
            {
                return null;
            }

            // check if the entry position is on the fetched entries cache
            int position = entries.indexOf( e );
            // Only an entry inside the client's window produces a change for the client.
            if( position >= 0 && position < this.windowSize )
            {
                entries.remove( position );

                // send remove with substitute item
                DriveGuiEntry newEntry = null;
                // After the removal, the entry that slid into the last window slot is sent as a
                // substitute. With a window of 50 and 80 entries, removing index 10 sends the
                // entry now at index 49.
                if( this.windowSize <= entries.size() )
                {
                    // add an extra item on the position of the window size
                    EntryModel substitute = entries.get( this.windowSize - 1 );
                    newEntry = substitute.toGuiEntry();
                    return new DriveListChanged( currentFolderId, e.getID(), newEntry, this.windowSize - 1 );
                }
                else
                {
                    // remove the item on the position of the removed entry
                    return new DriveListChanged( currentFolderId, e.getID() );
                }
            }

            // item is not visible for the client
            return null;
        }

        protected DriveFieldKey<?, ?> getSortModel()
        {
            DriveFieldKey<?, ?> sortModel;
            try
            {
                // If the lookup of the sort field throws IllegalStateException, the default sort
                // field is used.
                sortModel = ServerPluginManager.getInstance().getSingleInstanceByName( DriveFieldKey.class,
                                                                                       this.sortBy,
                                                                                       false );
            }
            catch( IllegalStateException e )
            {
                sortModel = new DefaultSortField();
            }
            return sortModel;
        }

        public void setWatchedId( String id, long timestamp )
        {
            // Only the ID is kept. changed() compares it to send ENTRY_SELECTED.
            this.watchedId = id;
        }

        private @Nonnull
        Map<String, TreeNode> buildNodes( TreeNode parent, List<DriveTreeNode> children )
        {
            Map<String, TreeNode> childs = new HashMap<>();
            // No children gives null, so leaf nodes keep null children, which is the state
            // collectDescendants and removeSubtree test for.
            if( children == null || children.isEmpty() )
            {
                return null;
            }

            for( DriveTreeNode child : children )
            {
                TreeNode node = new TreeNode( parent, child.getId(), child.getSourceId() );
                registerNode( node );
                node.children = buildNodes( node, child.getChildren() );
                childs.put( child.getId(), node );
            }
            return childs;
        }

        public void registerNode( TreeNode node )
        {
            if( "LOADING_ID".equals( node.id ) )
            {
                return;
            }

            // Register with source ID
            Map<String, TreeNode> nodes = nodeMap.get( node.sourceId );
            if( nodes == null )
            {
                nodes = new HashMap<>();
                nodeMap.put( node.sourceId, nodes );
            }
            nodes.put( node.id, node );

            // Register with ID if needed
            Map<String, TreeNode> nodes2 = nodeMap.get( node.id );
            if( nodes2 == null )
            {
                nodes2 = new HashMap<>();
                nodeMap.put( node.id, nodes2 );
            }
            nodes2.put( node.id, node );

        }

        public void unregisterNode( TreeNode node )
        {
            // Empty inner maps are dropped, so hasNodes turns false once the last node for a key
            // is gone.
            Map<String, TreeNode> nodes = nodeMap.get( node.sourceId );
            if( nodes != null )
            {
                nodes.remove( node.id );
                if( nodes.isEmpty() )
                {
                    nodeMap.remove( node.sourceId );
                }
            }
            nodes = nodeMap.get( node.id );
            if( nodes != null )
            {
                nodes.remove( node.id );
                if( nodes.isEmpty() )
                {
                    nodeMap.remove( node.id );
                }
            }

        }

        /**
         * collect all nodes matching the filter
         *
         * @param filter the filter to check the node for match.
         * @param recursive if true the children of a matching node are checked too.
         * @return the list of all nodes matching the filter
         */
        public @Nonnull
        List<TreeNode> findNodes( Predicate<TreeNode> filter,
                                  boolean recursive )
        {
            // The search starts at the children of rootNode, and the root itself is never tested.
            List<TreeNode> foundNodes = new ArrayList<>();
            collectNodes( filter, rootNode, recursive, foundNodes );
            return foundNodes;
        }

        private void collectNodes( Predicate<TreeNode> filter,
                                   TreeNode node,
                                   boolean recursive,
                                   List<TreeNode> foundNodes )
        {
            for( TreeNode child : node.children.values() )
            {
                // If the node mach the condition
                if( filter.test( child ) )
                {
                    // Add to result
                    foundNodes.add( child );

                    // skip the children of a match if not recursive
                    if( !recursive )
                    {
                        // Without recursion, a match's subtree is skipped, but non-matching nodes
                        // are still descended into.
                        continue;
                    }
                }

                // check the node has children
                if( child.children == null || child.children.isEmpty() )
                {
                    continue;
                }

                // check the children of the current node
                collectNodes( filter, child, recursive, foundNodes );
            }
        }

        public @Nullable
        TreeNode getNode( String id )
        {
            Map<String, TreeNode> nodes = nodeMap.get( id );
            return nodes != null ? nodes.get( id ) : null;
        }

        public @Nullable
        Map<String, TreeNode> getNodeMap( String id )
        {
            return nodeMap.get( id );
        }

        /**
         * Clean up of the current polling session
         */
        public void stopObserving()
        {
            // remove listener
            observer.unregister();

            // remove the polling id from the event sender
            PollingEventSender.getInstance().removePolling( pollingID );
        }

        public EntryModel getEntryModel( String id )
        {
            EntryModel e = entryCache.get( id );
            if( e != null )
            {
                return e;
            }

            // A cache miss builds a new model from the drive and does not add it to the cache.
            DriveEntry entry = DriveHolder.getDrive().resolve( id );
            if( entry != null )
            {
                return new EntryModel( entry, searchMode );
            }
            return null;
        }

        public synchronized void refreshEntries()
        {
            // Every loaded model is refreshed, not just the window. In search mode the
            // capabilities are left as they are.
            entries.forEach( EntryModel::refresh );

            if( !isSearch() )
            {
                // update the current folder capabilities
                this.capabilities = new PermissionCapabilities( (
                                                                     currentFolderId != null
                                                                             && ( (DriveServer)DriveHolder.getDrive()
                                                                                          ).getPermissionChecker().hasPermission( currentFolderId,
                                                                                                                                  false,
                                                                                                                                  "EDITOR" ) ) );
            }
        }

        public <T> void fireEvent( EventType<T> type, T data )
        {
            // Goes through the same handler as drive events, so it is ignored until a folder has
            // been listed.
            observer.changed( type, data );
        }

        /**
         * This checks the permissions of the current user and forces a redirect if the
         * {@link DrivePermission#DRIVE_PERMISSION} is not given anymore, or updates the mount roots on the client if
         * the mount permission has changed.
         */
        public void checkPermissions()
        {
            // Permissions are checked as the session's user.
            try( UserAccountScope scope = UserAccountScope.create( userID ) )
            {
                // Losing drive access redirects only while the connection is still open. The mount
                // flag is reset so that regaining access later re-adds the mounts.
                if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION )
                    && WebSocketEventHandler.getInstance().getConnection( pollingID ) != null )
                {
                    mountPermission = false;
                    PollingEventSender.getInstance().send( pollingID,
                                                           ServerEvent.SESSION_REDIRECT,
                                                           new RedirectEvent( "", DrivePlugin.MSG_CLIENT.getMsg(
                                                                                                                 "drive.gui.warning.nopermission" ) ) );
                    return;
                }
                boolean hasMountPermission = SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_MOUNT_PERMISSION );
                if( hasMountPermission != mountPermission )
                {
                    mountPermission = hasMountPermission;
                    if( mountPermission )
                    {
                        // Each mount root is announced as if it had just been created.
                        List<DriveEntry> mounts = Drive.getInstance().getRoots().get( Drive.ROOT_TYPES.MOUNTS );
                        if( mounts != null )
                        {
                            for( DriveEntry mount : mounts )
                            {
                                observer.changed( EventType.CREATED, mount );
                            }
                        }
                    }
                    else
                    {
                        // The keys are copied because the REMOVED handling removes nodes from
                        // rootNode.children while this loop runs.
                        List<String> ids = new ArrayList<>( rootNode.children.keySet() );
                        for( String id : ids )
                        {
                            if( DriveIDUtils.isMountID( id ) )
                            {
                                observer.changed( EventType.REMOVED, new RemoveEvent( id, id, null ) );
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * This holds a list of the returned entries and the status
     */
    public static class ListResult
    {

        @Nonnull
        private List<@Nonnull EntryModel> entries;

        private boolean hasMore;

        private boolean replace;

        @Nonnull
        private Capabilities capabilities;

        private boolean hasMountFeature;

        private int total;

        private boolean partial = false;

        private boolean synchronizable;

        /**
         * The ID of the folder of the entries.
         */
        private String parentId;

        /**
         * Create a result for sending a list of EntryModels to the client.
         *
         * @param entries the entries
         * @param parentId the ID of the folder of the entries
         * @param total the count of all items in the list
         * @param partial true if more entries as present are available on the server
         * @param hasMore true if the list contains not all children and the request must start at the current cache
         *            size
         * @param replace true if the whole list should be replaced
         * @param capabilities the capabilities of the folder
         * @param hasMountFeature true if the folder has the mount settings feature
         * @param synchronizable true if the folder has a synchronization feature
         */
        public ListResult( @Nonnull
        List<@Nonnull EntryModel> entries,
                           @Nullable
                           String parentId,
                           int total,
                           boolean partial,
                           boolean hasMore,
                           boolean replace,
                           @Nonnull
                           Capabilities capabilities,
                           boolean hasMountFeature,
                           boolean synchronizable )
        {
            this.entries = entries;
            this.parentId = parentId;
            this.total = total;
            this.partial = partial;
            this.hasMore = hasMore;
            this.replace = replace;
            this.capabilities = capabilities;
            this.hasMountFeature = hasMountFeature;
            this.synchronizable = synchronizable;
        }

        public boolean isPartial()
        {
            return partial;
        }

        public @Nonnull
        List<@Nonnull EntryModel> getEntries()
        {
            return entries;
        }

        public boolean hasMore()
        {
            return hasMore;
        }

        public boolean isReplace()
        {
            return replace;
        }

        public @Nonnull
        Capabilities getCapabilities()
        {
            return capabilities;
        }

        public boolean hasMountFeatureFlag()
        {
            return hasMountFeature;
        }

        public boolean isSynchronizable()
        {
            return synchronizable;
        }

        public int getTotal()
        {
            return total;
        }

        public @Nullable
        String getParentId()
        {
            return parentId;
        }
    }

    private static class FolderLoader extends EntryLoader
    {

        private String id;

        private Locale locale;

        public FolderLoader( String id, Locale locale )
        {
            this.id = id;
            this.locale = locale;
        }

        public List<DriveEntry> loadChildren()
        {
            DriveEntry folder = DriveHolder.getDrive().resolve( this.id );
            if( folder == null || !folder.exists() )
            {
                return null;
            }

            // A non-folder that is not a link root is replaced by its parent folder, the same
            // fallback loadPage uses.
            if( !folder.hasFeature( DriveEntry.FOLDER )
                && !folder.executeFeature(
                                           Mount.class,
                                           (
                                               mount ) -> mount.isLinkRoot(),
                                           false ) )
            {
                // Check if the folder feature is present
                DriveFolderUtils.prepareFolder( folder );
                folder = folder.getParent();
                if( folder == null || !folder.hasFeature( DriveEntry.FOLDER ) )
                {
                    return null;
                }
            }

            try( Scope ignore = ClientLocale.scope( locale ) )
            {
                Folder folderFeature = folder.getFeature( DriveEntry.FOLDER );
                // A folder without the folder feature is prepared and gives an empty listing this
                // time.
                if( folderFeature == null )
                {
                    DriveFolderUtils.prepareFolder( folder );
                    return new ArrayList<>();
                }
                return folderFeature.getChildren();
            }
        }

        @Override
        public List<DriveEntry> get()
        {
            return this.loadChildren();
        }

    }

    private static class SearchLoader extends EntryLoader
    {

        private String query;

        public SearchLoader( String query )
        {
            this.query = query;
        }

        public List<DriveEntry> search()
        {
            IndexSearchEngine searchEngine = ((DriveServer)DriveHolder.getDrive()).getSearch().getIndexEngine();
            SearchCommand search_command = new TextSearchCommandBuilder( searchEngine, query ).build();
            // Search results are capped at 250 entries. A partial result sets hasMore.
            search_command.setResultLimit( 250 );
            SearchResult result = DriveHolder.getDrive().search( search_command );
            List<DriveEntry> children = new ArrayList<>();
            Drive drive = DriveHolder.getDrive();
            for( SearchResultEntry entry : result.getEntries() )
            {
                String id = (String)entry.getId();
                // The "Drive" root is never listed as a search hit.
                if( "Drive".equals( id ) )
                {
                    // sort the drive away
                    continue;
                }
                // Hits that do not resolve for the current user are dropped.
                DriveEntry resolved = drive.resolve( id );
                if( resolved != null )
                {
                    children.add( resolved );
                }
            }
            setHasMore( result.isPartialResult() );
            return children;
        }

        @Override
        public List<DriveEntry> get()
        {
            return this.search();
        }

    }

    private static abstract class EntryLoader implements Supplier<List<DriveEntry>>
    {

        /**
         * Stays false unless a subclass sets it, which only SearchLoader does.
         */
        private boolean hasMore = false;

        /**
         * @return true if more search results where available
         */
        boolean hasMore()
        {
            return hasMore;
        }

        /**
         * Set if more search results are available
         *
         * @param hasMore true if more search results are available
         */
        void setHasMore( boolean hasMore )
        {
            this.hasMore = hasMore;
        }

    }

    private static class UserSubscriptions
    {
        /** contains the list of all given polling ids for the user */
        private List<String> pollingIds = new CopyOnWriteArrayList<>();

        private GUID userID;

        public UserSubscriptions( GUID userID )
        {
            this.userID = userID;
        }

        /**
         * Synchronized so that the contains check and the add act as one step and no duplicate
         * gets in.
         */
        public synchronized void addPollingId( String pollingID )
        {
            if( pollingIds.contains( pollingID ) )
            {
                // this is already contained
                return;
            }
            pollingIds.add( pollingID );
        }

        public synchronized void removePollingId( String pollingID )
        {
            pollingIds.remove( pollingID );
        }

        public <Req, Resp> void send( ServerEvent.EventAction<Req, Resp> action, Req data )
        {
            for( String p : pollingIds )
            {
                PollingEventSender.getInstance().send( p, action, data );
            }
        }

        public boolean hasNoPollingIds()
        {
            return pollingIds.isEmpty();
        }

    }

    /**
     * Stores the TreeNode-Informations
     * <ul>
     * <li>Relation to the parent</li>
     * <li>The drive ID of the current node.</li>
     * <li>The lookup id (source id) of the current node.</li>
     * </ul>
     *
     */
    private static class TreeNode
    {

        private TreeNode parent;

        private String id;

        private String sourceId;

        /**
         * Null means no known children. removeSubtree sets it back to null when the last child
         * goes.
         */
        private Map<String, TreeNode> children;

        /**
         * Create a node
         *
         * @param parent The parent node or null for the root
         * @param id The id of the node
         * @param sourceId The source id of the node
         */
        public TreeNode( TreeNode parent, String id, String sourceId )
        {
            super();
            this.parent = parent;
            this.id = id;
            this.sourceId = sourceId;
        }

    }

    private static class SessionObserver implements DriveObserver, ShareManager.ShareListener
    {

        private PollingSession session;

        public SessionObserver( PollingSession session )
        {
            this.session = session;
        }

        /**
         * Listens to drive changes and to share changes. Both feed into changed().
         */
        public void register()
        {
            // register as observer
            DriveHolder.getDrive().addObserver( this );
            ShareManager.getInstance().addListener( this );
        }

        public void unregister()
        {
            DriveHolder.getDrive().removeObserver( this );
            ShareManager.getInstance().removeListener( this );
        }

        @Override
        public void onShareAdded( @Nonnull
        String shareId )
        {
            this.changed( EventType.SHARE, new ShareEvent( null, ShareAction.ADD, shareId ) );
        }

        @Override
        public @Nonnull
        GUID getUserID()
        {
            return session.userID;
        }

        @Override
        public void onShareRemoved( @Nonnull
        String shareId )
        {
            this.changed( EventType.SHARE, new ShareEvent( null, ShareAction.REMOVE, shareId ) );
        }

        @Override
        public boolean isValid()
        {
            return true;
        }

        /**
         * Central handler for drive, share and locally fired events. It turns each event into the
         * list, tree and redirect messages for this one connection.
         */
        @Override
        public <T> void changed( @Nonnull
        EventType<T> type, @Nonnull
        T eventData )
        {
            // Events are dropped until the session has listed a folder or run a search.
            if( session.currentFolderId == null )
            {
                return;
            }

            // Event threads run under other users and locales. The scopes make the resolves and
            // permission checks below act as the session's user, and make texts use the session's
            // locale.
            try( UserAccountScope scope = UserAccountScope.create( session.userID ); Scope ignore = ClientLocale.scope( session.locale ) )
            {
                @Nullable
                String id = null;
                @Nullable
                DriveEntry entry = null;

                // This only runs with assertions enabled. It also requires a current user account
                // in scope.
                assert ServerEvent.check( UserManager.getInstance().getCurrentUserAccount().getDisplayName() + ": " + "Event " + type.getKey() + " -> " + (
                                                                                                                                                            eventData
                                                                                                                                                            instanceof DriveEntry
                                                                                                                                                                    ? (
                                                                                                                                                                        (
                                                                                                                                                                          DriveEntry
                                                                                                                                                                        )
                                                                                                                                                                         eventData
                                                                                                                                                                                 ).getName()
                                                                                                                                                                    : eventData
                                                                                                                                                                                 .toString() ) );

                // convert shareEvent to adequate events
                if( type == EventType.SHARE )
                {
                    ShareEvent shareEvent = (ShareEvent)eventData;
                    // first call the update for the changed content if we have a child entry
                    if( shareEvent.getEntry() != null )
                    {
                        // A share event that names an entry first refreshes that entry as a
                        // content change. Only UPDATE then goes on to the conversion below.
                        changed( EventType.CONTENT_CHANGE, shareEvent.getEntry() );
                        // only an update is processed further
                        if( shareEvent.getAction() != ShareAction.UPDATE )
                        {
                            return;
                        }
                    }

                    // for add/remove shares we have to change the entry and EventType too
                    switch( shareEvent.getAction() )
                    {
                        case UPDATE :
                        case ADD :
                            // ADD becomes CREATED and UPDATE becomes PERMISSION, each for the
                            // resolved share entry. A share the user cannot resolve is dropped.
                            eventData = (T)Drive.getInstance().resolve( shareEvent.getShareId() );
                            if( eventData == null )
                            {
                                return;
                            }
                            type = shareEvent.getAction() == ShareAction.ADD ? (EventType<T>)EventType.CREATED
                                                                             : (EventType<T>)EventType.PERMISSION;
                            break;
                        case REMOVE :
                            // in case of a remove action we need a RemoveEvent
                            eventData = (T)new RemoveEvent( shareEvent.getShareId(), "SharedWithMe", shareEvent.getShareId() );
                            type = (EventType<T>)EventType.REMOVED;
                            break;
                        default :
                            throw new IllegalArgumentException( "Unexpected value: " + shareEvent.getAction() );
                    }

                }

                // New folders are announced to the tree here, and processing goes on so the list
                // can add the entry too.
                if( type == EventType.CREATED )
                {
                    // update the tree folders which contain the new entry
                    refreshParents( (DriveEntry)eventData );
                    // no return to allow the Drive id resolving at the next block
                }

                if( type == EventType.REMOVED )
                {
                    // Check if an update of the children list is needed.
                    if( removeSubtree( ((RemoveEvent)eventData).getId() ) )
                    {
                        // the current folder was removed -> the client is redirected
                        return;
                    }
                }

                if( type == EventType.REFRESH )
                {
                    // A refresh carries a mount GUID. The mount entry ID is "m_" followed by that
                    // GUID, and IDs under the mount share that prefix.
                    String refreshID = "m_" + (GUID)eventData;

                    // Drop event if the mount does not exists anymore
                    // update the whole folder if the current visible folder is in the mount
                    DriveEntry root = Drive.getInstance().resolve( refreshID );
                    if( root == null )
                    {
                        return;
                    }

                    // When the open folder lies inside the refreshed mount, the client is
                    // redirected if the folder is gone, or told to reload it with its current
                    // window and sort.
                    if( session.currentSourceId.startsWith( refreshID ) )
                    {
                        DriveEntry folder = Drive.getInstance().resolve( session.currentFolderId );
                        if( folder == null || !folder.exists() )
                        {
                            // folder left
                            PollingEventSender.getInstance().send( session.pollingID,
                                                                   ServerEvent.REDIRECT,
                                                                   new RedirectEvent( refreshID, null ) );
                        }
                        else
                        {
                            ListFolderRequest req = new ListFolderRequest( session.currentFolderId,
                                                                           session.windowSize,
                                                                           session.sortBy,
                                                                           session.ascending,
                                                                           true );
                            PollingEventSender.getInstance().send( session.pollingID, ServerEvent.LIST_FOLDER, req );
                        }
                    }

                    // update all folders that are withing this mount
                    List<TreeNode> changedNodes = session.findNodes( (
                                                                       n ) -> n.sourceId.startsWith( refreshID ),
                                                                     false );
                    for( TreeNode n : changedNodes )
                    {
                        DriveEntry nodeEntry = Drive.getInstance().resolve( n.id );
                        if( nodeEntry != null )
                        {
                            PollingEventSender.getInstance().send( session.pollingID, ServerEvent.ENTRY, nodeEntry );
                        }
                        else
                        {
                            // do not show entries, that do not exist even in the tree
                            removeSubtree( n.id );
                        }
                    }
                    return;
                }

                // Metadata changes with equal old and new values, and path changes, send nothing.
                if( type == EventType.MODIFIED && eventData instanceof MetaDataChange )
                {
                    MetaDataChange changed = (MetaDataChange)eventData;
                    if( Objects.equals( changed.getOldValue(), changed.getNewValue() ) )
                    {
                        // nothing has changed
                        return;
                    }

                    if( changed.getMetaKey() == MetaData.PATH )
                    {
                        // no update is sent for a path change
                        return;
                    }

                    id = changed.getID();
                    Map<String, TreeNode> nodes = session.nodeMap.get( id );
                    if( nodes != null )
                    {
                        for( String checkId : nodes.keySet() )
                        {
                            entry = DriveHolder.getDrive().resolve( checkId );
                            // A PARENT_ID change is a move. The tree nodes are dropped and the new
                            // parents refreshed. The entry leaves the list if its old parent is
                            // the open folder and joins it if its new parent is. Handling ends
                            // after the first node.
                            if( changed.getMetaKey() == MetaData.PARENT_ID )
                            {
                                // Move operation
                                removeSubtree( checkId );
                                if( entry != null )
                                {
                                    // add to new folder
                                    refreshParents( entry );
                                }

                                // check old entry removed
                                String oldId = (String)changed.getOldValue();
                                String newId = (String)changed.getNewValue();
                                if( Objects.equals( oldId, session.currentFolderId )
                                    || Objects.equals( oldId, session.currentSourceId ) )
                                {
                                    sendRemove( checkId );
                                }
                                if( entry != null && (
                                                       Objects.equals( newId, session.currentFolderId )
                                                               || Objects.equals( newId, session.currentSourceId ) ) )
                                {
                                    upsertEntry( entry, null );
                                }

                                // update processed at this point, return here
                                return;
                            }
                            else
                            {
                                // Any other metadata change on a folder known to the tree updates
                                // that folder's tree state. An unresolvable node ends all
                                // processing of the event.
                                if( entry == null )
                                {
                                    return;
                                }
                                sendChildUpdate( entry );
                            }
                        }
                    }
                }
                else if( eventData instanceof DriveEntry )
                {
                    entry = (DriveEntry)eventData;
                    // Entries are looked up by source ID so a change seen through a mount still
                    // matches the cached model.
                    id = DriveIDUtils.getSourceID( entry );
                }
                else if( eventData instanceof String )
                {
                    // REMOVED may fire event only with id
                    id = (String)eventData;
                }
                else if( eventData instanceof RemoveEvent )
                {
                    id = ((RemoveEvent)eventData).getId();
                }
                else if( eventData instanceof ThumbnailEvent )
                {
                    entry = ((ThumbnailEvent)eventData).getEntry();
                    id = DriveIDUtils.getSourceID( entry );
                }
                else if( eventData instanceof ShareEvent )
                {
                    entry = ((ShareEvent)eventData).getEntry();
                    id = DriveIDUtils.getSourceID( entry );
                }
                else
                {
                    // unsupported event data
                    return;
                }
                // The watched entry is only resent when the event's ID is its own drive ID and not
                // just a source ID.
                if( id.equals( session.watchedId ) && entry != null && Objects.equals( id, entry.getID() ) )
                {
                    PollingEventSender.getInstance().send( session.pollingID, ServerEvent.ENTRY_SELECTED, entry );
                }

                boolean hasPermission = true;
                if( type == EventType.PERMISSION )
                {
                    DriveEntry resolved = DriveHolder.getDrive().resolve( id );
                    // When the entry's drive ID differs from its source ID, as with a mount,
                    // visibility is judged by the drive ID. hasPermission means "still resolvable
                    // for this user".
                    if( entry != null && !id.equals( entry.getID() ) )
                    {
                        // mount changed
                        resolved = DriveHolder.getDrive().resolve( entry.getID() );
                    }
                    hasPermission = resolved != null;

                    // The changed entry is the open folder or one of its ancestors, so the whole
                    // listing may be affected.
                    if( session.idLookup.containsKey( id ) )
                    {
                        // The permission of the current or a parent folder is changed

                        if( resolved == null )
                        {
                            // Check if a child is removed and if the current folder is affected
                            if( removeSubtree( id ) )
                            {
                                // the current folder was removed -> the client is redirected
                                return;
                            }
                        }
                        // no else here because the permission on the path must be checked too

                        if( "Drive".equals( id ) && !SystemPermissionChecker.isAdministrator() )
                        {
                            // update the root entry to let the client update the permission in the tree
                            PollingEventSender.getInstance().send( session.pollingID,
                                                                   ServerEvent.ENTRY,
                                                                   resolved );

                            // redirect the session to the current folder
                            if( !session.isSearch() )
                            {
                                // get folder resolved add check if the folder is visible
                                DriveEntry folder = DriveHolder.getDrive().resolve( session.currentFolderId );
                                if( folder != null )
                                {
                                    PollingEventSender.getInstance().send( session.pollingID,
                                                                           ServerEvent.REDIRECT,
                                                                           new RedirectEvent( folder.getID(), null ) );
                                }
                            }
                        }
                        // Walks up from the open folder to the changed one. If any folder on the
                        // way has its own permissions, no reload is sent.
                        DriveEntry folder = DriveHolder.getDrive().resolve( session.currentFolderId );
                        while( folder != null && !folder.getID().equals( id ) )
                        {
                            if( !hasNoPermissions( folder ) )
                            {
                                // a folder on the path has own permissions
                                return;
                            }

                            folder = folder.getParent();
                        }
                        // The open folder no longer resolves, so the client goes to the home
                        // folder, or to "Drive" if there is none.
                        if( !session.isSearch() && DriveHolder.getDrive().resolve( session.currentFolderId ) == null )
                        {
                            // The folder is not directly visible anymore -> redirect to home folders
                            DriveEntry home = DriveHolder.getDrive().resolve( "/Home" );
                            PollingEventSender.getInstance()
                                              .send( session.pollingID,
                                                     ServerEvent.REDIRECT,
                                                     new RedirectEvent( home != null ? home.getID() : "Drive",
                                                                        DrivePlugin.MSG_SERVER.getMsg(
                                                                                                       "drive.error.nolongeraccessible" ) ) );
                            return;
                        }

                        // update caps for the current folder
                        session.refreshEntries();

                        ListFolderRequest req = new ListFolderRequest( session.currentFolderId,
                                                                       session.windowSize,
                                                                       session.sortBy,
                                                                       session.ascending,
                                                                       true );
                        PollingEventSender.getInstance().send( session.pollingID, ServerEvent.LIST_FOLDER, req );
                        return;
                    }
                    else if( resolved != null )
                    {
                        // the permission of a child of the current folder is changed
                        refreshParents( resolved );

                        // A permitted child with no cached model is only added when its parent is
                        // the open folder, by drive ID or source ID.
                        EntryModel model = session.entryCache.get( id );
                        if( model == null )
                        {
                            String parentId = DriveEntryUtils.getFolderKey( entry );
                            if( !parentId.equals( session.currentFolderId )
                                && !parentId.equals( session.currentSourceId ) )
                            {
                                // entry is not in the current folder
                                return;
                            }

                            dispatch( type, id, entry, hasPermission, model );
                            return;
                        }
                        // else model know the entry
                    }
                    else
                    {
                        // permission for that entry where removed, check if it is in the current folder and remove it
                        removeSubtree( id );
                    }
                }

                // CREATED never uses the cache, so a new entry always goes through
                // resolveTargetId.
                EntryModel model = type != EventType.CREATED ? session.entryCache.get( id ) : null;
                if( model != null )
                {
                    String entryId = model.getID();
                    // The cache hit came through a source ID that belongs to another drive ID, as
                    // with a mount. The cached ID wins.
                    if( entry != null && entryId.equals( entry.getID() ) )
                    {
                        // the entry id equals to the cached entry, use it
                    }
                    else
                    {
                        // A removal is applied to the cached ID because the event carries no
                        // matching drive ID.
                        if( type == EventType.REMOVED )
                        {
                            // send removed to the folder, we do not know the source id
                            dispatch( EventType.REMOVED, entryId, entry, hasPermission, model );
                            return;
                        }

                        // the source id is not equals to the given entry id, resolve the entry from
                        // the source entry id
                        entry = DriveHolder.getDrive().resolve( entryId );
                        // The cached ID no longer resolves, so the entry is removed from the list
                        // even though the event was not a removal.
                        if( entry == null )
                        {
                            // entry with drive id does not exists anymore but is known by the model,
                            // use the REMOVE event
                            dispatch( EventType.REMOVED, entryId, entry, hasPermission, model );
                            return;
                        }
                    }
                    dispatch( type, entryId, entry, hasPermission, model );
                }
                else if( type == EventType.CREATED )
                {
                    // if the entry belongs to the current folder, add it to the list
                    String targetId = resolveTargetId( entry );
                    // A created entry outside the open folder yields no target ID and is ignored
                    // by the list.
                    if( targetId != null && entry != null )
                    {
                        DriveEntry resolved = targetId.equals( entry.getID() ) ? entry
                                                                               : DriveHolder.getDrive()
                                                                                            .resolve( targetId );
                        if( resolved != null )
                        {
                            // found the target
                            dispatch( type, targetId, resolved, hasPermission, model );
                        }
                    }
                }

                // Thumbnails are pushed on their own only for IDs in the conflict list.
                if( type == EventType.THUMBNAIL && !session.conflictIds.isEmpty()
                    && session.conflictIds.containsKey( id ) )
                {
                    // this is a modified entry in a list of conflicts
                    DriveGuiEntry guiEntry = model != null ? model.toGuiEntry()
                                                           : new EntryModel( entry, session.searchMode ).toGuiEntry();
                    PollingEventSender.getInstance().send( session.pollingID, ServerEvent.THUMBNAIL, guiEntry );
                }

            }
            catch( Exception e )
            {
                // log the exception and continue
                DrivePlugin.LOGGER.warn( e.toString(), e );
            }
        }

        private void refreshParents( @Nonnull
        DriveEntry entry )
        {
            // Each tree variant of the entry's parent folder is updated. A key equal to the
            // entry's own ID is only used if the user may view the entry.
            for( String folderId : getFolderKeys( entry ) )
            {
                DriveEntry folder;
                if( folderId.equals( entry.getID() ) )
                {
                    // Check if the user has the permission to view the entry
                    if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( folderId, false, "VIEWER" ) )
                    {
                        continue;
                    }
                    folder = entry;
                }
                else
                {
                    folder = DriveHolder.getDrive().resolve( folderId );
                }
                if( folder != null && folder.hasFeature( Folder.class ) )
                {
                    sendFolderUpdate( folder );
                }
            }
        }

        /**
         * Returns the session ids of the entry for all tree nodes of the folder of the entry
         *
         * @param entry the entry for the folder key
         * @return the session ids of the entry
         */
        public Set<String> getFolderKeys( @Nonnull
        DriveEntry entry )
        {
            Set<String> result = new HashSet<>();
            @Nonnull
            String sourceKey = DriveEntryUtils.getFolderKey( entry );
            // Every node ID registered under the entry's folder key is turned into the ID the
            // entry has inside that node's folder.
            Map<String, TreeNode> nodes = session.nodeMap.get( sourceKey );
            if( nodes != null )
            {
                for( Map.Entry<String, TreeNode> children : nodes.entrySet() )
                {
                    result.add( toSessionId( entry, children.getKey() ) );
                }
            }
            return result;
        }

        /**
         * Returns the target ID of the destination entry if entry points to a child entry of the current folder
         *
         * @param child the entry to check
         * @return the target ID or null
         */
        public @Nullable
        String resolveTargetId( @Nullable
        DriveEntry child )
        {
            if( session.currentFolderId == null || child == null )
            {
                // current folder not set or no entry
                return null;
            }

            // get current folder-key and compare
            @Nonnull
            String folderKey = DriveEntryUtils.getFolderKey( child );
            String currentFolderId = session.currentFolderId;
            // The entry's folder is not the open folder by ID. It is still handled if the tree
            // knows that folder key or it equals the source ID, and is then mapped into the open
            // folder's ID space.
            if( currentFolderId != null && !currentFolderId.equals( folderKey ) )
            {
                // check if comparing with the source id, it will be the same on mounts
                if( session.nodeMap.get( folderKey ) == null && !session.currentSourceId.equals( folderKey ) )
                {
                    // entry is not handled by the current session
                    return null;
                }
                // this entry is located in different folder as the current folder path is.
                // convert the folder-key to a session id
                return toSessionId( child, currentFolderId );
            }

            // Check the permission of the current user
            if( child.getMetaData( MetaData.HOMEFOLDER ) != null
                && !DriveHolder.getDrive().getPermissionChecker().hasPermission( child.getID(), false, "VIEWER" ) )
            {
                // the current user has no access
                return null;
            }

            // the folder of the entry is equal with the folder of the current session
            return child.getID();
        }

        /**
         * Converts the id of an entry to a session id for the given folder
         *
         * @param entry the entry
         * @param folderId the id of the folder
         * @return the converted session id
         */
        private @Nonnull
        String toSessionId( @Nonnull
        DriveEntry entry, @Nonnull
        String folderId )
        {
            String sessionID = null;
            // Turns the entry's in-mount ID into the form it has under the given folder's mount,
            // link or share base ID. Plain folders keep the entry's own ID.
            String inMountID = DriveIDUtils.getInMountID( entry.getID() );
            if( DriveIDUtils.isIDinMount( folderId ) )
            {
                sessionID = DriveIDUtils.mergeID( "m_" + DriveIDUtils.getMountRootID( folderId ), inMountID );
            }
            else if( DriveIDUtils.isIDinLink( folderId ) )
            {
                sessionID = DriveIDUtils.mergeID( DriveIDUtils.getLinkBaseID( folderId ), inMountID );
            }
            else if( DriveIDUtils.isLink( folderId ) )
            {
                sessionID = DriveIDUtils.mergeID( folderId, inMountID );
            }
            else if( DriveIDUtils.isIDinShare( folderId ) || DriveIDUtils.isShareID( folderId ) )
            {
                sessionID = DriveIDUtils.mergeID( DriveIDUtils.getShareBaseID( folderId ), inMountID );
            }
            else
            {
                sessionID = entry.getID();
            }
            return sessionID;
        }

        private <T> void dispatch( EventType<T> type,
                                   String entryId,
                                   DriveEntry entry,
                                   boolean hasPermission,
                                   EntryModel model )
        {
            // Removals always go through the window-aware remove.
            if( type == EventType.REMOVED )
            {
                sendRemove( entryId );
            }
            else if( type == EventType.PERMISSION )
            {
                // A permission change updates a model that is unknown or still visible, and
                // removes a known model that lost access.
                if( model == null || hasPermission )
                {
                    if( model != null )
                    {
                        // update the capabilities
                        model.refresh();
                    }
                    upsertEntry( entry, model );
                }
                else
                {
                    sendRemove( entryId );
                }
            }
            else
            {
                // Lock changes send nothing.
                if( type == EventType.LOCK )
                {
                    // no processing needed
                    return;
                }

                // The model's cached values are reset before the upsert, so the resent entry
                // carries the new data.
                if( type == EventType.MODIFIED && model != null )
                {
                    // Reset the cached data to let the properties calculate new
                    model.updateEntry( entry );
                }
                if( type == EventType.THUMBNAIL && model != null )
                {
                    model.updateThumbnail( entry );
                }

                upsertEntry( entry, model );
            }
        }

        /**
         * Inserts or moves one entry in the loaded list and tells the client only about changes
         * that touch its visible window. It locks the session, the same lock that loadPage,
         * removeEntry and refreshEntries take, so the list and the window size cannot change
         * halfway through the position maths.
         */
        private void upsertEntry( DriveEntry entry, EntryModel model )
        {
            if( entry == null )
            {
                return;
            }

            synchronized( session )
            {
                String id = entry.getID();
                EntryModel existingModel = session.entryCache.get( id );
                String folderKey = DriveEntryUtils.getFolderKey( entry );
                // An entry with no folder key is treated as a child of "ROOT", so it only matches
                // while the root is the open folder.
                if( folderKey == null )
                {
                    folderKey = "ROOT";
                }

                // In folder mode the entry must sit in the open folder, matched by its drive ID or
                // by the mount source ID. In search mode only entries already in the result are
                // updated. Anything else is removed from the client's list instead.
                if( (
                     !session.searchMode
                             && ( !Objects.equals( session.currentFolderId, folderKey ) )
                             && !Objects.equals( session.currentSourceId, folderKey ) )
                    || ( session.searchMode && existingModel == null ) )
                {
                    // new entry is located in a different folder or not part of the search result
                    // send remove for the current folder content but keep it in the current cache
                    sendRemove( id );
                    return;
                }

                // The lookup goes by the entry's drive ID, so an entry cached only under its
                // source key is handled as new here.
                int existingPos = existingModel != null ? session.entries.indexOf( existingModel ) : -1;

                // position of the current item in the visible range
                int currentWindowPos = existingPos;
                // Integer.MAX_VALUE marks "not in the list". From here on it is
                // compared like a position, so it also counts as beyond windowSize.
                if( currentWindowPos < 0 )
                {
                    // The item was not cached
                    currentWindowPos = Integer.MAX_VALUE; // adds to the end
                }

                // The comparator is rebuilt from the current sortBy and ascending values. It has
                // to match the one loadPage sorted with, or the binary search below gives wrong
                // positions.
                DriveFieldKey.SortComparator comparator = new DriveFieldKey.SortComparator( session.getSortModel(), session.ascending );

                // create a model for a new entry
                EntryModel model2 = existingModel;
                // A new model is built under the session locale because its field values can
                // depend on the locale.
                if( model2 == null )
                {
                    try( Scope ignore = ClientLocale.scope( session.locale ) )
                    {
                        model2 = new EntryModel( entry, session.searchMode );
                    }
                }

                // An entry in the list is taken out before its new position is
                // searched. Otherwise the search would find the entry's own old slot.
                if( currentWindowPos != Integer.MAX_VALUE )
                {
                    session.entries.remove( currentWindowPos );
                }

                // Calculate the new target position of the entry.
                List<EntryModel> entries = session.entries;
                // Collections.binarySearch needs the list sorted by this comparator. A negative
                // result encodes the insertion point: -3 means the entry goes before index 2.
                int foundPos = Collections.binarySearch( entries, model2, comparator );
                int targetPosition = foundPos < 0 ? -(foundPos + 1) : foundPos;

                // The entry sorts back into the slot it came from, so it is put back and resent in
                // place as a change at that index.
                if( targetPosition == currentWindowPos )
                {
                    // the item was already on that position,
                    // check if it is in the range to send it to the client
                    if( currentWindowPos >= session.windowSize )
                    {
                        // outside the window, the client is not told
                        session.entries.add( targetPosition, model2 );
                        return;
                    }

                    // re-add the item to the folder item list
                    session.entries.add( targetPosition, model2 );

                    // Refresh the UI list on the target position inside the range
                    PollingEventSender.getInstance()
                                      .send( session.pollingID,
                                             ServerEvent.LIST_CHANGE,
                                             new DriveListChanged( session.currentFolderId,
                                                                   id,
                                                                   model2.toGuiEntry(),
                                                                   currentWindowPos ) );
                    return;
                }

                // The model is cached under both its ID and its source key from here on, whether
                // or not the client gets an event.
                session.cacheEntry( model2 );

                // Both the old and the new position lie past the window, so the client never held
                // this entry and is not told.
                if( currentWindowPos >= session.windowSize
                    && targetPosition >= session.windowSize )
                {
                    // entry is outside the range of the current client cache
                    // No need to send the new model with an event
                    session.entries.add( targetPosition, model2 );
                    return;
                }

                // the item position was not equals the targetPosition
                session.entries.add( targetPosition, model2 );

                // The entry was inside the window. It either moves within it or leaves it.
                if( currentWindowPos < session.windowSize )
                {
                    // item is/was inside the cache

                    if( targetPosition < session.windowSize )
                    {
                        // item is moved inside the current visible range -> update the item
                        PollingEventSender.getInstance()
                                          .send( session.pollingID,
                                                 ServerEvent.LIST_CHANGE,
                                                 new DriveListChanged( session.currentFolderId,
                                                                       id,
                                                                       model2.toGuiEntry(),
                                                                       targetPosition ) );
                    }
                    else
                    {
                        // item is moved outside the visible range -> update the item with another item

                        // send a modified event and add another entry at the new position
                        PollingEventSender.getInstance()
                                          .send( session.pollingID,
                                                 ServerEvent.LIST_CHANGE,
                                                 new DriveListChanged( session.currentFolderId,
                                                                       id,
                                                                       session.entries.get( session.windowSize - 1 )
                                                                                      .toGuiEntry(),
                                                                       session.windowSize - 1 ) );
                    }
                    return;
                }
                // else item was outside the window -> the new target position must be inside the window

                // remove the last item and add the new item to the specific position
                String removeId = null;
                // The entry comes into the window from outside. The entry pushed out of the last
                // slot is evicted from the cache, and the client swaps it for the new one at the
                // target position.
                if( session.windowSize < session.entries.size() )
                {
                    int lastIndex = session.windowSize;
                    removeId = session.entries.get( lastIndex ).getID();

                    // remove entry from entryCache
                    session.evictEntry( removeId );
                }

                // With no entry pushed out, the list has fewer entries than the window, so the new
                // entry is added instead of swapped.
                if( removeId != null )
                {
                    // replace the last item with the new item
                    PollingEventSender.getInstance()
                                      .send( session.pollingID,
                                             ServerEvent.LIST_CHANGE,
                                             new DriveListChanged( session.currentFolderId,
                                                                   removeId,
                                                                   model2.toGuiEntry(),
                                                                   targetPosition ) );
                }
                else
                {
                    // add a new entry, without removing an existing entry
                    PollingEventSender.getInstance()
                                      .send( session.pollingID,
                                             ServerEvent.LIST_ADD,
                                             new DriveListChanged( session.currentFolderId,
                                                                   model2.toGuiEntry(),
                                                                   targetPosition ) );
                }
            }
        }

        private void sendRemove( String removedId )
        {
            // Nothing is sent when the entry is not in the client's window.
            DriveListChanged remove = session.removeEntry( removedId );
            if( remove == null )
            {
                // entry is not visible for the client
                return;
            }

            PollingEventSender.getInstance().send( session.pollingID, ServerEvent.REMOVE_LIST_ENTRY, remove );
        }

        private void sendFolderUpdate( DriveEntry folder )
        {
            if( !folder.hasFeature( Folder.class ) )
            {
                // only folders are containers that can contain sub-folders
                return;
            }

            // Sent only when the parent is already in the tree and the folder is not, so each
            // newly visible folder is announced once.
            synchronized( this )
            {
                String folderID = folder.getID();
                String parentFolderID = DriveEntryUtils.getFolderKey( folder );

                if( !session.isKnownFolder( parentFolderID ) )
                {
                    // the parent folder is unknown
                    return;
                }

                if( session.isKnownFolder( folderID ) )
                {
                    // the folder is already known
                    return;
                }

                // send update with the permitted folder to update the drive tree
                PollingEventSender.getInstance().send( session.pollingID, ServerEvent.FOLDER_VISIBLE, folder );
            }
        }

        /**
         * Request an entry update for all direct children of the given folder
         *
         * @param changedEntry the changed folder
         */
        private void sendChildUpdate( DriveEntry changedEntry )
        {
            if( !changedEntry.hasFeature( Folder.class ) )
            {
                // only folders are containers that can contain sub-folders
                return;
            }

            String changedID = changedEntry.getID();
            if( !session.hasNodes( changedID ) )
            {
                // this folder is not known by the client
                return;
            }

            Map<String, TreeNode> chilren = session.getNodeMap( changedID );
            // The map under this key holds the nodes registered with it as ID or source ID. When
            // it holds any node other than the folder itself, each of them is resolved and sent.
            // Otherwise the folder itself is sent.
            if( chilren != null && ( chilren.size() > 1 || ( chilren.size() == 1 && !chilren.containsKey( changedID ) ) ) )
            {
                for( String childID : chilren.keySet() )
                {
                    // get every children folder for send these entry for the client to update the "hasChildren" icon
                    DriveEntry child = DriveHolder.getDrive().resolve( childID );
                    if( child != null )
                    {
                        PollingEventSender.getInstance().send( session.pollingID, ServerEvent.CHILDREN, child );
                    }
                }
            }
            else
            {
                // send the parent to update the "hasChildren" icon
                PollingEventSender.getInstance().send( session.pollingID, ServerEvent.CHILDREN, changedEntry );
            }
        }

        /**
         * Drops every tree node under the given key, with all their descendants, and tells the
         * client. Returns true only when a redirect was sent because the open folder no longer
         * resolves.
         */
        private boolean removeSubtree( String parentId )
        {
            if( !session.hasNodes( parentId ) )
            {
                return false;
            }
            List<String> foundIDs = new ArrayList<>();

            Map<String, TreeNode> nodes = session.nodeMap.get( parentId );
            if( nodes == null )
            {
                return false;
            }

            synchronized( this )
            {
                // The values are copied because unregisterNode edits the map being walked.
                for( TreeNode node : new ArrayList<>( nodes.values() ) )
                {
                    List<TreeNode> all = new ArrayList<>();
                    collectDescendants( node, all );
                    for( TreeNode tn : all )
                    {
                        session.unregisterNode( tn );
                    }
                    session.unregisterNode( node );

                    // Remove from tree
                    if( node.parent != null )
                    {
                        node.parent.children.remove( node.id );
                        // A parent left without children gets null children again, as buildNodes
                        // produces for leaves.
                        if( node.parent.children.isEmpty() )
                        {
                            node.parent.children = null;
                        }
                    }

                    foundIDs.add( node.id );
                }
            }

            boolean changed = false;
            for( String id : foundIDs )
            {
                PollingEventSender.getInstance().send( session.pollingID, ServerEvent.REMOVE_ID, id );

                // check if the session is in a not searchable mode
                if( !session.isSearch() && session.idLookup.containsKey( id )
                    && DriveHolder.getDrive().resolve( session.currentFolderId ) == null )
                {
                    // The current folder is removed -> redirect to home folder
                    DriveEntry home = DriveHolder.getDrive().resolve( "/Home" );
                    PollingEventSender.getInstance().send( session.pollingID,
                                                           ServerEvent.REDIRECT,
                                                           new RedirectEvent( home != null ? home.getID() : "Drive",
                                                                              DrivePlugin.MSG_SERVER.getMsg(
                                                                                                             "drive.error.nolongeraccessible" ) ) );
                    changed = true;
                }
            }
            return changed;
        }

        private boolean hasNoPermissions( DriveEntry folder )
        {
            Permissions permissionsFeature = folder.getFeature( Permissions.class );
            // True only when both permission lists, for false and for true, are empty.
            return permissionsFeature.getPermissions( false ).isEmpty()
                   && permissionsFeature.getPermissions( true ).isEmpty();
        }

        private void collectDescendants( TreeNode parent, List<TreeNode> nodes )
        {
            if( parent.children == null || parent.children.isEmpty() )
            {
                return;
            }
            // Depth-first. Each child is added before its own descendants.
            for( TreeNode child : parent.children.values() )
            {
                nodes.add( child );
                collectDescendants( child, nodes );
            }
        }
    }

}
