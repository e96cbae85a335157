package com.inet.drive.webgui.server.state;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.server.DriveServer;
import com.inet.drive.webgui.DriveGuiConstants;
import com.inet.drive.webgui.server.DriveGuiServer;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.data.DriveListChanged;
import com.inet.drive.webgui.server.data.DriveTree;
import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.data.ListSortingData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventType;
import com.inet.drive.webgui.server.events.RedirectEvent;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.DriveModelFieldExtension;
import com.inet.drive.webgui.server.model.EntryProperty;
import com.inet.drive.webgui.server.model.EntryProperty.EntryPropertyComparator;
import com.inet.drive.webgui.server.model.fields.DriveEntryFieldFormatter;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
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
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for the state of long polling requests.<br>
 * This class is responsible for managing the state of long polling requests for each session.
 */
public class PollingStateManager implements WebSocketConnectionListener
{

    /**
     * Created at class load; the constructor registers it as WebSocket connection listener once.
     */
    private final static PollingStateManager instance = new PollingStateManager();

    /**
     * Get the single instance of the manager
     * 
     * @return the instance
     */
    public static PollingStateManager getInstance()
    {
        return instance;
    }

    private Map<String, ListState> sessionsByPollingId = new ConcurrentHashMap<>();

    private Map<GUID, UserConnections> connectionsByUser = new ConcurrentHashMap<>();

    /**
     * Create the instance and register it as connection listener
     */
    private PollingStateManager()
    {
        WebSocketEventHandler.getInstance().addConnectionListener( this );
    }

    /**
     * A WebSocket connection has been opened.
     *
     * @param connectionId the connection id
     */
    @Override
    public void connectionOpened( String connectionId )
    {
        // nothing to do, the state is created by registerPolling
    }

    /**
     * Register a polling connection for the user and create its state if required.
     * 
     * @param pollingID the polling id
     * @param user the user id
     */
    public void registerPolling( String pollingID, GUID user )
    {
        // The session state starts observing the drive before it is published in the map.
        if( !sessionsByPollingId.containsKey( pollingID ) )
        {
            ListState listState = new ListState( pollingID, user );
            listState.startObserving();
            if( sessionsByPollingId.putIfAbsent( pollingID, listState ) != null )
            {
                listState.observer.unregister();
            }
        }
        UserConnections userConnections = connectionsByUser.get( user );
        if( userConnections == null )
        {
            // The user map entry is created under the instance lock, the same lock
            // connectionClosed holds before dropping an empty entry.
            synchronized( this )
            {
                userConnections = connectionsByUser.get( user );
                if( userConnections == null )
                {
                    userConnections = new UserConnections( user );

                    userConnections.addPolling( pollingID );
                }
                connectionsByUser.put( user, userConnections );
            }
        }
        // addPolling ignores ids already present, so adding again for an existing user is
        // harmless.
        synchronized( this )
        {
            userConnections = connectionsByUser.computeIfAbsent( user, UserConnections::new );
            userConnections.addPolling( pollingID );
        }
    }

    /**
     * The polling connection has been closed.<br>
     * The session state of the connection is removed, it will be recreated on the next polling request.
     *
     * @param connectionId the connection id
     */
    @Override
    public void connectionClosed( String connectionId )
    {
        // The state is closed and removed; a later registerPolling with the same id creates a new
        // one.
        ListState session = sessionsByPollingId.remove( connectionId );
        if( session != null )
        {
            session.close();
            UserConnections userConnections = connectionsByUser.get( session.userID );
            if( userConnections != null )
            {
                userConnections.removePolling( connectionId );
                if( userConnections.hasNoPollings() )
                {
                    // Checked again under the lock because another polling id may have been added
                    // meanwhile.
                    synchronized( this )
                    {
                        if( userConnections.hasNoPollings() )
                        {
                            connectionsByUser.remove( session.userID );

                        }
                    }
                }
            }
        }
    }

    /**
     * Get the session for a connection id
     * 
     * @param pollingId the connection id
     * @return the session or null
     */
    public @Nullable ListState getSession( String pollingId )
    {
        return pollingId != null ? sessionsByPollingId.get( pollingId ) : null;
    }

    /**
     * Used to send an event to all polling connections of a user.
     * 
     * @param <Req> request type
     * @param <Resp> response type
     * @param user the user, the current user if null
     * @param event the event to send
     * @param message the message to send
     */
    public <Req, Resp> void sendToUser( GUID user, DriveEventType.ClientEvent<Req, Resp> event, Req message )
    {
        // Without an explicit user, the current thread's account is used; nothing is sent when
        // there is none or when the user has no registered polling ids.
        if( user == null )
        {
            user = UserManager.getInstance().getCurrentUserAccountID();
        }
        if( user == null )
        {
            // no user for the connection
            return;
        }
        UserConnections userConnections = connectionsByUser.get( user );
        if( userConnections != null )
        {
            userConnections.sendAll( event, message );
        }
    }

    /**
     * Cached session state for a connection.
     */
    public static class ListState
    {
        private String pollingID;

        private Locale locale;

        /**
         * Each session has its own drive observer, registered in startObserving and removed in
         * close.
         */
        private DriveChangeObserver observer = new DriveChangeObserver( this );

        private CachedNode rootNode;

        private Map<String, Map<String, CachedNode>> nodesByKey = new ConcurrentHashMap<>();

        private String currentFolderId;

        private String currentSourceId;

        private Map<String, String> visibleIds = new ConcurrentHashMap<>();

        private boolean canEdit = true;

        private boolean canShare = false;

        private boolean canSync = false;

        private List<CachedDriveEntry> entries = new ArrayList<>();

        /**
         * Keys are both entry ids and source ids, so one entry usually appears twice.
         */
        private Map<String, CachedDriveEntry> entriesById = new ConcurrentHashMap<>( 50 );

        /**
         * Number of entries the client currently shows; positions from windowSize on are not
         * visible.
         */
        private int windowSize = 50;

        private String sortBy;

        private boolean ascending;

        private boolean searching = false;

        private String watchedId;

        private boolean hasMore;

        private GUID userID;

        /**
         * Conflict ids are kept in a MemoryStoreMap rather than a plain map.
         */
        private MemoryStoreMap<String, String> conflictIds = new MemoryStoreMap<>( 600, false );

        /**
         * @param pollingID the polling id of the session
         * @param user will be used for the permission checks
         */
        public ListState( String pollingID, GUID user )
        {
            this.userID = user;
            // The locale is taken from the registering request's thread and reused for drive
            // events, which run on other threads.
            this.locale = ClientLocale.getThreadLocale();
            this.pollingID = pollingID;
        }

        /**
         * Start observing the drive for changes.
         */
        public void startObserving()
        {
            observer.register();
        }

        /**
         * Check if the node id is known to the client
         * 
         * @param id the id
         * @return true if the node is known
         */
        public boolean isNodeKnown( String id )
        {
            if( id == null )
            {
                return false;
            }
            // "ROOT" counts as known even before the tree is loaded.
            if( "ROOT".equals( id ) )
            {
                return true;
            }
            // Known means registered under its own id; an entry matched only through its source id
            // is not known.
            Map<String, CachedNode> nodes = nodesByKey.get( id );
            if( nodes != null )
            {
                CachedNode node = nodes.get( id );
                if( node != null )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Check if any nodes are registered for the id
         * 
         * @param id the id
         * @return true if nodes are registered
         */
        public boolean hasNodesFor( String id )
        {
            Map<String, CachedNode> nodes = nodesByKey.get( id );
            return nodes != null;
        }

        /**
         * Check if the session is in search mode.
         * 
         * @return true then search is used
         */
        public boolean isSearching()
        {
            return searching;
        }

        /**
         * Check if the folder nodes are already loaded for the given folder
         * 
         * @param folderId the folder id
         * @return false if the folder has to be loaded
         */
        public boolean isExpanded( String folderId )
        {
            // A folder without loaded children counts as expanded only while it is the listed
            // folder.
            CachedNode node = getNode( folderId );
            if( node == null )
            {
                return false;
            }
            if( node.children == null )
            {
                return currentFolderId != null && currentFolderId.equals( folderId );
            }
            return node.children != null;
        }

        /**
         * Set the children for the given folder.
         * 
         * @param folderId The tree node id of the folder to set the nodes for.
         * @param treeNodes the loaded children
         */
        public void setTreeChildren( @Nonnull String folderId, @Nullable List<DriveTree.DriveTreeNode> treeNodes )
        {
            CachedNode parent;
            // Loading "ROOT" replaces the whole root node and registers it under "ROOT"; children
            // of an unknown folder are ignored.
            if( folderId.equals( "ROOT" ) )
            {
                rootNode = new CachedNode( null, folderId, folderId );
                parent = rootNode;
                Map<String, CachedNode> map = new HashMap<>();
                map.put( folderId, parent );
                nodesByKey.put( folderId, map );
            }
            else
            {
                Map<String, CachedNode> map = nodesByKey.get( folderId );
                if( map == null )
                {
                    // we don't know this node, so we can't set the children
                    return;
                }
                parent = map.get( folderId );
            }

            parent.children = buildTree( parent, treeNodes );
        }

        /**
         * Add a node to the tree. Note that this must only be called if the parent folder is already known.
         * 
         * @param parentId the parent folder id
         * @param newNode the new node
         */
        public void addTreeNode( String parentId, DriveTree.DriveTreeNode newNode )
        {
            // The parent must already be registered; for "RootID" a new root node is created,
            // replacing the previous root and its children.
            CachedNode parent;
            if( parentId != null && !parentId.equals( "RootID" ) )
            {
                Map<String, CachedNode> byId = nodesByKey.get( parentId );
                parent = byId.get( parentId );
            }
            else
            {
                // This node is in root, we have to create the root node
                rootNode = new CachedNode( null, parentId, parentId );
                parent = rootNode;
                Map<String, CachedNode> map = new HashMap<>();
                map.put( parentId, parent );
                nodesByKey.put( parentId, map );
            }
            if( parent.children == null )
            {
                parent.children = new HashMap<>();
            }
            CachedNode node = new CachedNode( parent, newNode.getId(), newNode.getSourceId() );
            parent.children.put( newNode.getId(), node );
            registerNode( node );
        }

        /**
         * Do a search for the query in the index.
         * 
         * @param query the query
         * @param limit max entries in result
         * @param sorting the sorting
         * @param ascending direction of sorting
         * @return the search result
         */
        public ListResult search2( String query, int limit, String sorting, boolean ascending )
        {
            searching = true;
            return fetchWindow( new SearchEntrySupplier( query ), query, limit, sorting, ascending, false );
        }

        /**
         * Do a windowed listing of a folder.
         * 
         * @param folderId the target folder id to list
         * @param limit the max number of items to list
         * @param sorting the sorting to use
         * @param ascending the sort direction
         * @param forceRefresh true forces a refresh, false continues the current listing
         * @return the list result
         */
        public ListResult listFolder( String folderId, int limit, String sorting, boolean ascending,
                                      boolean forceRefresh )
        {
            searching = false;
            return fetchWindow( new FolderEntrySupplier( folderId, locale ), folderId, limit, sorting, ascending,
                                forceRefresh );
        }

        private synchronized ListResult fetchWindow( EntrySupplier supplier, String targetId, int limit, String sorting,
                                                     boolean ascending, boolean forceRefresh )
            throws IllegalArgumentException
        {
            // Defaults for a fresh listing: the client replaces its grid and the window starts at
            // the first entry.
            int firstEntryIndex = 0;
            boolean replace = true;
            // Same target without forceRefresh: the cached entries are reused and only re-sorted,
            // reversed or extended, with no call to the supplier.
            if( Objects.equals( targetId, currentFolderId ) && !forceRefresh )
            {
                // A different sort key needs a full re-sort under the client's locale, since
                // comparing may depend on locale-formatted values.
                if( !Objects.equals( this.sortBy, sorting ) )
                {
                    this.sortBy = sorting;
                    this.ascending = ascending;
                    try( Scope scope = ClientLocale.scope( locale ) )
                    {
                        EntryProperty<?, ?> model = getSortModel();
                        Collections.sort( entries, new EntryPropertyComparator( model, ascending ) );
                    }
                    saveSorting();
                }
                else if( this.ascending != ascending )
                {
                    Collections.reverse( entries );
                    this.ascending = ascending;
                    saveSorting();
                }
                else
                {
                    // Same target, same sorting: the client is paging, so the result is appended
                    // to what it already has.
                    replace = forceRefresh;
                    // The next window starts after the entries already sent: with 120 cached
                    // entries, a previous window of 50 and a new limit of 100, entries 50 to 99
                    // are returned.
                    firstEntryIndex = forceRefresh ? 0 : Math.min( entries.size(), windowSize );
                    if( forceRefresh )
                    {
                        canEdit = !searching && ( (DriveServer)DriveGuiServer.getDrive() ).getPermissionChecker()
                                                                                    .hasPermission( targetId, false,
                                                                                                    "EDITOR" );
                        @Nullable
                        DriveEntry entry = DriveGuiServer.getDrive().resolve( targetId );
                        if( entry != null )
                        {
                            entry.runFeature( Capabilities.class, capabilities -> {
                                canEdit &= capabilities.canAddChildren() && capabilities.canDeleteChildren();
                            } );
                            canShare = entry.hasFeature( LinkFeature.class );
                        }
                        else
                        {
                            canShare = false;
                        }
                    }
                }
            }
            else
            {
                // A new target starts a fresh listing; visibleIds is rebuilt below for the new
                // folder and its ancestors.
                currentFolderId = targetId;
                visibleIds.clear();
                if( !searching )
                {
                    DriveEntry folderEntry = DriveGuiServer.getDrive().resolve( targetId );
                    if( folderEntry != null && folderEntry.exists() )
                    {
                        if( !folderEntry.hasFeature( Folder.class ) )
                        {
                            throw new ClientMessageException(
                                                              DrivePlugin.MSG_SERVER.getMsg( "drive.error.notAFolder" ) );
                        }

                        currentSourceId = DriveIDUtils.getSourceID( folderEntry );
                        if( !DriveEntryUtils.isAccessible( folderEntry ) )
                        {
                            throw new ClientMessageException(
                                                              DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ) );
                        }
                        // "ROOT" is always in the visible path so changes to it reach every
                        // listing.
                        visibleIds.put( "ROOT", "ROOT" );
                        canShare = folderEntry.hasFeature( LinkFeature.class );
                        canSync = folderEntry.hasFeature( Synchronization.class );
                        canEdit = ( (DriveServer)DriveGuiServer.getDrive() ).getPermissionChecker()
                                                                         .hasPermission( targetId, false,
                                                                                         "EDITOR" );
                        folderEntry.runFeature( Capabilities.class, capabilities -> {
                            canEdit &= capabilities.canAddChildren() && capabilities.canDeleteChildren();
                        } );
                        // Records the listed folder and every ancestor, so a permission change on
                        // any of them is recognised in the observer.
                        DriveEntry parent = folderEntry;
                        while( parent != null )
                        {
                            String id = parent.getID();
                            visibleIds.put( id, id );
                            // An id containing '_' is also registered under the part after its
                            // last '_', mapped to the full id; for "a_b" the key "b" maps to
                            // "a_b".
                            int linkId = id.lastIndexOf( '_' );
                            if( linkId >= 0 )
                            {
                                visibleIds.put( id.substring( linkId + 1 ), id );
                            }
                            parent = parent.getParent();
                        }
                    }
                    else
                    {
                        throw new ClientMessageException(
                                                          DrivePlugin.MSG_SERVER.getMsg( "drive.error.notaccessible" ) );
                    }
                }
                else
                {
                    canShare = false;
                    canEdit = false;
                }
                this.sortBy = sorting;
                this.ascending = ascending;
                // hasMore is read after get(), because the supplier sets it while fetching.
                List<DriveEntry> newEntries = supplier.get();
                hasMore = supplier.hasMore();
                // The supplier returns null when the folder can no longer be listed; that is
                // treated like an empty folder.
                if( newEntries == null || newEntries.isEmpty() )
                {
                    this.entries = new ArrayList<>();
                    this.windowSize = limit;
                    return new ListResult( entries, 0, false, false, true, canEdit, canShare, canSync );
                }
                try( Scope scope = ClientLocale.scope( locale ) )
                {
                    this.entries = new ArrayList<>( newEntries.size() );
                    EntryProperty<?, ?> model = getSortModel();
                    List<EntryProperty> models = ServerPluginManager.getInstance().get( EntryProperty.class );
                    // Search results also show the field extension columns, so those models are
                    // added only in search mode.
                    if( searching )
                    {
                        models.addAll( ServerPluginManager.getInstance().get( DriveModelFieldExtension.class ) );
                    }

                    for( DriveEntry driveEntry : newEntries )
                    {
                        // Null children are skipped rather than cached.
                        if( driveEntry == null )
                        {
                            continue;
                        }
                        this.entries.add( new CachedDriveEntry( driveEntry, models, searching ) );
                    }
                    Collections.sort( this.entries, new EntryPropertyComparator( model, ascending ) );
                }
                saveSorting();
            }
            this.windowSize = limit;
            // lastEntryIndex never exceeds the list size, so subList stays in range even when
            // limit is larger than the list.
            int lastEntryIndex = Math.min( limit, entries.size() );
            boolean hasMore = lastEntryIndex < entries.size();
            // The whole list is returned only when it fits the window and the window starts at 0;
            // otherwise a sublist view is taken.
            List<CachedDriveEntry> result = !hasMore && firstEntryIndex <= 0 ? entries
                            : entries.subList( firstEntryIndex, lastEntryIndex );
            // The index is rebuilt from all cached entries, not just the window, so events for
            // entries beyond it still match.
            entriesById.clear();
            for( CachedDriveEntry entry : entries )
            {
                putEntryIndex( entry );
            }

            // The sublist is copied because it is a view of entries, which upsertEntry later
            // changes structurally. this.hasMore is the supplier's partial flag, e.g. the search
            // limit was hit; the local hasMore says more cached entries lie beyond the window.
            return new ListResult( new ArrayList<>( result ), entries.size(), this.hasMore, hasMore, replace,
                                   canEdit, canShare, canSync );
        }

        /**
         * Remember the entry in the index
         * 
         * @param driveEntry the entry to store in the index
         */
        public void putEntryIndex( @Nonnull CachedDriveEntry driveEntry )
        {
            // Entries without a source id are not indexed at all; others are indexed under both
            // their id and source id, so events carrying either find them.
            String sourceId = driveEntry.getSourceId();
            if( sourceId == null )
            {
                return;
            }
            String id = driveEntry.getID();
            entriesById.put( id, driveEntry );
            entriesById.put( sourceId, driveEntry );
        }

        /**
         * Remember the conflicts for the session
         * 
         * @param conflictEvent the conflict event
         */
        @SuppressWarnings("null")
        public void rememberConflicts( @Nonnull ConflictEvent conflictEvent )
        {
            List<ConflictEvent.ConflictedEntry> conflicts = conflictEvent.getConflicts();
            if( conflicts == null )
            {
                return;
            }
            for( ConflictEvent.ConflictedEntry conflict : conflicts )
            {
                DriveGuiEntry entryParent = conflict.getExisting();
                if( entryParent != null )
                {
                    conflictIds.put( entryParent.getId(), entryParent.getId() );
                }
                entryParent = conflict.getExisting();
                if( entryParent != null )
                {
                    conflictIds.put( entryParent.getId(), entryParent.getId() );
                }
            }
        }

        /**
         * Remove an entry from the index
         * 
         * @param id the id of the entry to remove
         */
        public void removeEntry( String id )
        {
            // Removes both keys; the sorted list is not changed.
            CachedDriveEntry driveEntry = entriesById.get( id );
            if( driveEntry != null )
            {
                entriesById.remove( driveEntry.getID() );
                entriesById.remove( driveEntry.getSourceId() );
            }
        }

        @SuppressWarnings("null")
        private void saveSorting()
        {
            // The sorting is stored as user data of the current thread's account, not of userID.
            MutableUserData mutableUserData = new MutableUserData();
            mutableUserData.put( DriveGuiConstants.USER_DATA_LIST_SORTING,
                                 new Json().toJson( new ListSortingData( sortBy, ascending ) ) );
            UserManager.getInstance()
                       .updateUserData( UserManager.getInstance().getCurrentUserAccountID(), mutableUserData );
        }

        /**
         * Creates the drive change for the removed entry.
         * 
         * @param id the id of the removed entry
         * @return the drive change event
         */
        @SuppressWarnings("null")
        public synchronized DriveListChanged removeEntryChange( String id )
        {
            // Only entries in the index can be removed from the list; null means the client needs
            // no event.
            CachedDriveEntry driveEntry = entriesById.get( id );
            if( driveEntry == null )
            {
                // not cached
                return null;
            }
            int index = entries.indexOf( driveEntry );
            if( index < 0 || index >= windowSize )
            {
                // not visible
                return null;
            }

            // Removes from the sorted list only; the id index keeps the entry.
            entries.remove( index );
            DriveGuiEntry nextEntry = null;
            // If the list still holds at least windowSize entries after removal, the one now at
            // windowSize - 1 moves into the last visible slot: with window 50 and 80 entries,
            // removing index 10 leaves 79 and the entry at 49 is sent for slot 49.
            if( windowSize <= entries.size() )
            {
                // the entry that moves into the last visible position
                nextEntry = entries.get( windowSize - 1 ).createGuiEntry();
            }

            return nextEntry != null ? new DriveListChanged( driveEntry.getID(), nextEntry, windowSize - 1 )
                            : new DriveListChanged( driveEntry.getID() );
        }

        /**
         * Get the active model used to sort the list
         * 
         * @return the current model
         */
        protected EntryProperty<?, ?> getSortModel()
        {
            EntryProperty singleInstanceByName;
            try
            {
                singleInstanceByName = ServerPluginManager.getInstance()
                                                                         .getSingleInstanceByName( EntryProperty.class,
                                                                                                   sortBy, false );
            }
            catch( IllegalStateException e )
            {
                // fall back to the default sorting if the sorter can not be found
                singleInstanceByName = new DriveEntryFieldFormatter();
            }
            return singleInstanceByName;
        }

        /**
         * Set the watched id to track.
         * 
         * @param id the id of the watched entry
         * @param lastChanged the last change timestamp on the client side
         */
        public void setWatchedId( String id, long lastChanged )
        {
            watchedId = id;
        }

        private Map<String, CachedNode> buildTree( CachedNode parent, List<DriveTree.DriveTreeNode> treeNodes )
        {
            // Returns null for an empty or missing list, so a children map is never empty after
            // building.
            Map<String, CachedNode> children = new HashMap<>();
            if( treeNodes == null || treeNodes.isEmpty() )
            {
                return null;
            }
            for( DriveTree.DriveTreeNode node : treeNodes )
            {
                CachedNode treeNode = new CachedNode( parent, node.getId(), node.getSourceId() );
                registerNode( treeNode );
                treeNode.children = buildTree( treeNode, node.getChildren() );
                children.put( node.getId(), treeNode );
            }
            return children;
        }

        /**
         * @param node the node to register
         */
        public void registerNode( CachedNode node )
        {
            // Placeholder nodes are not indexed, so they are never reported as known.
            if( "LOADING_ID".equals( node.id ) )
            {
                // placeholder nodes are not registered
                return;
            }
            // Each node is indexed twice: in the map under its source id, which can hold several
            // nodes showing the same source, and in the map under its own id.
            Map<String, CachedNode> map = nodesByKey.get( node.sourceId );
            if( map == null )
            {
                map = new HashMap<>();
                nodesByKey.put( node.sourceId, map );
            }
            map.put( node.id, node );
            Map<String, CachedNode> map2 = nodesByKey.get( node.id );
            if( map2 == null )
            {
                map2 = new HashMap<>();
                nodesByKey.put( node.id, map2 );
            }
            map2.put( node.id, node );
        }

        /**
         * @param node the node to unregister
         */
        public void unregisterNode( CachedNode node )
        {
            // Both index maps are cleaned and dropped when empty, so hasNodesFor turns false once
            // the last node for an id is gone.
            Map<String, CachedNode> byId = nodesByKey.get( node.sourceId );
            if( byId != null )
            {
                byId.remove( node.id );
                if( byId.isEmpty() )
                {
                    nodesByKey.remove( node.sourceId );
                }
            }
            byId = nodesByKey.get( node.id );
            if( byId != null )
            {
                byId.remove( node.id );
                if( byId.isEmpty() )
                {
                    nodesByKey.remove( node.id );
                }
            }
        }

        /**
         * @param filter the filter for the nodes to collect
         * @param recursive if the children of a matching node should also be searched. Children of not matching
         *            nodes are always searched.
         * @return list of nodes
         */
        public List<CachedNode> findNodes( Predicate<CachedNode> filter, boolean recursive )
        {
            List<CachedNode> resultNodes = new ArrayList<>();
            collectNodes( filter, rootNode, recursive, resultNodes );
            return resultNodes;
        }

        private void collectNodes( Predicate<CachedNode> filter, CachedNode rootNode2, boolean recursive,
                                   List<CachedNode> resultNodes )
        {
            // Only recurses into nodes that have children, so the start node itself must have a
            // children map.
            for( CachedNode cachedNode : rootNode2.children.values() )
            {
                if( filter.test( cachedNode ) )
                {
                    resultNodes.add( cachedNode );
                    // Non-recursive mode stops at the first matching node per branch.
                    if( !recursive )
                    {
                        // do not search below a matching node
                        continue;
                    }
                }
                if( cachedNode.children == null || cachedNode.children.isEmpty() )
                {
                    continue;
                }
                collectNodes( filter, cachedNode, recursive, resultNodes );
            }
        }

        /**
         * Get a cached node by id
         * 
         * @param nodeId the unique node id
         * @return the node or null
         */
        public CachedNode getNode( String nodeId )
        {
            Map<String, CachedNode> map = nodesByKey.get( nodeId );
            return map != null ? map.get( nodeId ) : null;
        }

        /**
         * Get the nodes for the given id
         * 
         * @param id the id of the node
         * @return the nodes or null
         */
        public Map<String, CachedNode> getNodesFor( String id )
        {
            return nodesByKey.get( id );
        }

        /**
         * Stop observing the drive and remove the session from the event queue.
         */
        public void close()
        {
            observer.unregister();
            // Drops the session's pending events as well as the drive observer.
            PollingEventQueue.getInstance().removeSession( pollingID );
        }

        /**
         * Get the entry for the given id.<br>
         * If the entry is not cached, it is resolved from the drive.
         * 
         * @param id the id
         * @return the cached entry
         */
        public CachedDriveEntry getEntry( String id )
        {
            // A cache miss resolves the entry again but does not add it to the index.
            CachedDriveEntry entry = entriesById.get( id );
            if( entry == null )
            {
                DriveEntry resolve = DriveGuiServer.getDrive().resolve( id );
                if( resolve != null )
                {
                    entry = new CachedDriveEntry( resolve, searching );
                }
            }
            return entry;
        }

        /**
         * Refresh the permissions of the cached entries and the edit state of the current folder.
         */
        public synchronized void refreshEditable()
        {
            // Cached entries refresh their own permissions; canEdit is only recomputed for folder
            // listings, never during search.
            entries.forEach( ( CachedDriveEntry entry ) -> {
                entry.updatePermissions();
            } );
            if( !isSearching() )
            {
                canEdit = currentFolderId != null && ( (DriveServer)DriveGuiServer.getDrive() )
                                                                                 .getPermissionChecker()
                                                                                 .hasPermission( currentFolderId, false,
                                                                                                 "EDITOR" );
            }
        }

        /**
         * @param <T> the value type
         * @param type the type of change
         * @param value the changed value
         */
        public <T> void notifyChanged( DriveObserver.EventType<T> type, T value )
        {
            observer.changed( type, value );
        }

    }

    /**
     * The result of a list operation.
     */
    public static class ListResult
    {
        private List<CachedDriveEntry> entries;

        private boolean hasMore;

        private boolean replace;

        private boolean canEdit;

        private boolean canShare;

        private int total;

        private boolean searching = false;

        private boolean canSync;

        /**
         * @param entries entries
         * @param total total
         * @param searching true if the result of the supplier is partial
         * @param hasMore hasMore
         * @param replace replace
         * @param canEdit canEdit
         * @param canShare canShare
         * @param canSync canSync
         */
        public ListResult( List<CachedDriveEntry> entries, int total, boolean searching, boolean hasMore,
                           boolean replace, boolean canEdit, boolean canShare, boolean canSync )
        {
            super();
            this.entries = entries;
            this.total = total;
            this.searching = searching;
            this.hasMore = hasMore;
            this.replace = replace;
            this.canEdit = canEdit;
            this.canShare = canShare;
            this.canSync = canSync;
        }

        /**
         * Check if the result of the supplier is partial, e.g. the search result limit was reached.
         * 
         * @return true if the result is partial
         */
        public boolean isSearching()
        {
            return searching;
        }

        /**
         * The entries to display
         * 
         * @return the entries
         */
        public List<CachedDriveEntry> getEntries()
        {
            return entries;
        }

        /**
         * True when more entries are available on the server.
         * 
         * @return true when more entries are available
         */
        public boolean hasMore()
        {
            return hasMore;
        }

        /**
         * True to replace the grid, otherwise add to existing
         * 
         * @return true to replace
         */
        public boolean isReplace()
        {
            return replace;
        }

        /**
         * @return canEdit true if the user can edit this folder
         */
        public boolean canEdit()
        {
            return canEdit;
        }

        /**
         * @return canShare
         */
        public boolean canShare()
        {
            return canShare;
        }

        /**
         * @return canSync
         */
        public boolean canSync()
        {
            return canSync;
        }

        /**
         * @return total
         */
        public int getTotal()
        {
            return total;
        }
    }

    private static class DriveChangeObserver implements DriveObserver
    {
        private ListState session;

        /**
         * @param session the session to observe
         */
        public DriveChangeObserver( ListState session )
        {
            this.session = session;
        }

        /**
         * watch the drive
         */
        public void register()
        {
            DriveGuiServer.getDrive().addObserver( this );
        }

        /**
         * remove observation
         */
        public void unregister()
        {
            DriveGuiServer.getDrive().removeObserver( this );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid()
        {
            // Always valid; the observer stays registered until close() unregisters it.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void changed( EventType<T> type, T value )
        {
            // Events are ignored until the first listing sets currentFolderId, since there is no
            // view to update.
            if( session.currentFolderId == null )
            {
                // not yet initialized, ignore events
                return;
            }
            // Drive events arrive on threads that are not the session's request, so the session's
            // user account and locale are set for permission checks, resolves and formatting.
            try (UserAccountScope accountScope = UserAccountScope.create( session.userID );
                            Scope scope = ClientLocale.scope( session.locale ))
            {
                // Only evaluated when assertions are enabled, so the message is built only then.
                assert DriveEventType.logDebug( UserManager.getInstance()
                                                                       .getCurrentUserAccount()
                                                                       .getDisplayName()
                                                                       + ": Event " + type.getKey() + " -> "
                                                                       + ( value instanceof DriveEntry
                                                                                       ? ( (DriveEntry)value )
                                                                                                              .getName()
                                                                                       : value.toString() ) );

                // A created folder is added to the cached tree before the list is updated.
                if( type == EventType.CREATED )
                {
                    refreshAncestors( (DriveEntry)value );
                }

                if( type == EventType.REMOVED )
                {
                    // Nothing else is done for this event once the client has been redirected.
                    if( removeSubtree( ( (EventType.RemoveEvent)value ).getId() ) )
                    {
                        // the client was redirected because the current folder is no longer accessible
                        return;
                    }
                }

                // REFRESH carries the mount GUID; the mount entry id is "m_" followed by that
                // GUID.
                if( type == EventType.REFRESH )
                {
                    // in this case the value only contains the mount ID
                    String mountId = "m_" + (GUID)value;
                    DriveEntry mount = Drive.getInstance().resolve( mountId );
                    if( mount == null )
                    {
                        return;
                    }
                    // Prefix match: the listed folder lies inside the refreshed mount, so the
                    // whole list is requested again or the client is redirected.
                    if( session.currentSourceId.startsWith( mountId ) )
                    {
                        @SuppressWarnings("null")
                        @Nullable
                        DriveEntry resolve = Drive.getInstance().resolve( session.currentFolderId );

                        // refresh the list if the current folder still exists, otherwise redirect
                        if( resolve != null && resolve.exists() )
                        {
                            // if the current folder is inside the mount, we refresh the complete list
                            ListFolderRequest listFolderRequest = new ListFolderRequest( session.currentFolderId,
                                                                                         session.windowSize,
                                                                                         session.sortBy,
                                                                                         session.ascending, true );
                            PollingEventQueue.getInstance()
                                    .send( session.pollingID, DriveEventType.LIST_FOLDER, listFolderRequest );
                        }
                        else
                        {
                            PollingEventQueue.getInstance()
                                    .send( session.pollingID, DriveEventType.REDIRECT,
                                        new RedirectEvent( mountId, null ) );
                        }
                    }
                    // Non-recursive, so only the topmost tree nodes inside the mount are refreshed
                    // or removed; their descendants go with them.
                    List<CachedNode> nodes = session.findNodes( cachedNode -> cachedNode.sourceId.startsWith( mountId ), false );
                    for( CachedNode node : nodes )
                    {
                        DriveEntry resolve = Drive.getInstance().resolve( node.id );
                        if( resolve != null )
                        {
                            PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_NODE_UPDATED, resolve );
                        }
                        else
                        {
                            removeSubtree( node.id );
                        }
                    }
                    return;
                }
                @Nullable
                DriveEntry entry = null;
                String id;
                if( type == EventType.MODIFIED && value instanceof EventType.MetaDataChange )
                {
                    EventType.MetaDataChange metaDataChange = (EventType.MetaDataChange)value;
                    // Metadata changes that leave the value unchanged are dropped, as are PATH
                    // changes.
                    if( Objects.equals( metaDataChange.getOldValue(), metaDataChange.getNewValue() ) )
                    {
                        return;
                    }
                    if( metaDataChange.getMetaKey() == MetaData.PATH )
                    {
                        return;
                    }

                    id = metaDataChange.getID();
                    // The changed id can be registered under several node ids when the same folder
                    // appears more than once in the tree.
                    Map<String, CachedNode> nodesByKey = session.nodesByKey.get( id );
                    if( nodesByKey != null )
                    {
                        for( String nodeId : nodesByKey.keySet() )
                        {
                            entry = DriveGuiServer.getDrive().resolve( nodeId );
                            // A PARENT_ID change is a move: the old tree nodes are removed, the
                            // new position is announced, the entry leaves the old listing and
                            // enters the new one. Only the first matching node is handled before
                            // returning.
                            if( metaDataChange.getMetaKey() == MetaData.PARENT_ID )
                            {
                                removeSubtree( nodeId );
                                if( entry != null )
                                {
                                    refreshAncestors( entry );
                                }
                                String oldParentId = (String)metaDataChange.getOldValue();
                                String newParentId = (String)metaDataChange.getNewValue();
                                if( Objects.equals( oldParentId, session.currentFolderId )
                                                || Objects.equals( oldParentId, session.currentSourceId ) )
                                {
                                    sendRemoved( nodeId );
                                }
                                if( entry != null && ( Objects.equals( newParentId, session.currentFolderId )
                                                || Objects.equals( newParentId, session.currentSourceId ) ) )
                                {
                                    upsertEntry( entry, null );
                                }
                                return;
                            }
                            if( entry == null )
                            {
                                // we never knew about this
                                return;
                            }
                            // Any other metadata change on a known folder refreshes its children
                            // in the tree.
                            notifyChildrenChanged( entry );
                        }
                    }
                }
                else
                {
                    // The event id is the source id for entries, the value itself for strings and
                    // the removed id for remove events; other value types are ignored.
                    if( value instanceof DriveEntry )
                    {
                        entry = (DriveEntry)value;
                        id = DriveIDUtils.getSourceID( entry );
                    }
                    else if( value instanceof String )
                    {
                        id = (String)value;
                    }
                    else if( value instanceof EventType.RemoveEvent )
                    {
                        id = ( (EventType.RemoveEvent)value ).getId();
                    }
                    else
                    {
                        return;
                    }
                }

                if( id.equals( session.watchedId ) )
                {
                    if( entry != null )
                    {
                        // notify the client about the watched entry
                        PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.WATCHED_ENTRY_CHANGED,
                                                  entry );
                    }
                }

                boolean isVisible = true;

                if( type == EventType.PERMISSION )
                {
                    DriveEntry permissionEntry = DriveGuiServer.getDrive().resolve( id );
                    // isVisible is false when the entry no longer resolves for this user after
                    // the permission change.
                    isVisible = permissionEntry != null;
                    // The permission change hit the listed folder or one of its ancestors.
                    if( session.visibleIds.containsKey( id ) )
                    {
                        // the permission of the current folder or one of its parents has changed
                        if( permissionEntry == null )
                        {
                            // we lost the viewer permission on our current root or the current folder or parent
                            // nodes.
                            if( removeSubtree( id ) )
                            {
                                // the client was redirected because the current folder is no longer accessible
                                return;
                            }
                        }

                        // For non-administrators a permission change on "RootID" also updates the
                        // root node of the tree.
                        if( "RootID".equals( id )
                                        && !SystemPermissionChecker.isAdministrator() )
                        {
                            // update the root node
                            PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_NODE_UPDATED,
                                                      permissionEntry );
                        }
                        // Walks up from the listed folder to the changed entry; an entry on the
                        // way with its own permissions shields the listed folder, so the event
                        // does not affect it.
                        DriveEntry parent = DriveGuiServer.getDrive().resolve( session.currentFolderId );
                        while( parent != null )
                        {
                            if( parent.getID().equals( id ) )
                            {
                                break;
                            }
                            if( !hasNoPermissions( parent ) )
                            {
                                // an entry below the changed one has its own permissions, so we can ignore
                                // the permission change event
                                return;
                            }
                            parent = parent.getParent();
                        }
                        if( !session.isSearching()
                                        && DriveGuiServer.getDrive().resolve( session.currentFolderId ) == null )
                        {
                            // we lost the viewer permission for the current folder, we have to redirect to home
                            DriveEntry home = DriveGuiServer.getDrive().resolve( "/Home" );
                            PollingEventQueue.getInstance()
                                    .send( session.pollingID, DriveEventType.REDIRECT,
                                                              new RedirectEvent(
                                                                                 home != null ? home.getID()
                                                                                                 : "RootID",
                                                                                 DrivePlugin.MSG_SERVER.getMsg( "drive.error.nolongeraccessible" ) ) );
                            return;
                        }
                        // The listed folder is still readable, so edit flags are recomputed and
                        // the client is asked to list it again in full.
                        session.refreshEditable();
                        ListFolderRequest listFolderRequest = new ListFolderRequest( session.currentFolderId,
                                                                                     session.windowSize,
                                                                                     session.sortBy, session.ascending,
                                                                                     true );
                        PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.LIST_FOLDER,
                                                  listFolderRequest );
                        return;
                    }
                    else
                    {
                        // The changed entry lies outside the visible path.
                        if( permissionEntry != null )
                        {
                            // new permissions, we have refresh the parents for this entry as well
                            refreshAncestors( permissionEntry );
                            // Not yet cached: it is only dispatched if it lives directly in the
                            // listed folder.
                            CachedDriveEntry cachedEntry = session.entriesById.get( id );
                            if( cachedEntry == null )
                            {
                                @SuppressWarnings("null")
                                @Nonnull
                                String parentId = DriveEntryUtils.getParentId( entry );
                                if( !parentId.equals( session.currentFolderId )
                                                && !parentId.equals( session.currentSourceId ) )
                                {
                                    // not in the current folder
                                    return;
                                }
                                dispatchChange( type, id, entry, isVisible, cachedEntry );
                                return;
                            }
                        }
                        else
                        {
                            removeSubtree( id );
                        }
                    }
                }

                // CREATED never uses the cache, since a new entry has nothing cached to update.
                CachedDriveEntry currentCachedEntry = type != EventType.CREATED ? session.entriesById.get( id ) : null;
                if( currentCachedEntry != null )
                {
                    String driveEntryId = currentCachedEntry.getID();
                    // The cache was found by source id but holds the entry under another id, so
                    // the entry is resolved again by the cached id; if that fails, the entry is
                    // removed.
                    if( entry == null || !driveEntryId.equals( entry.getID() ) )
                    {
                        // the cached entry has another id, we have to restore the DriveEntry
                        if( type == EventType.REMOVED )
                        {
                            dispatchChange( EventType.REMOVED, driveEntryId, entry, isVisible,
                                            currentCachedEntry );
                            return;
                        }
                        entry = DriveGuiServer.getDrive().resolve( driveEntryId );
                        if( entry == null )
                        {
                            dispatchChange( EventType.REMOVED, driveEntryId, entry, isVisible,
                                            currentCachedEntry );
                            return;
                        }
                    }
                    dispatchChange( type, driveEntryId, entry, isVisible, currentCachedEntry );
                }
                else if( type == EventType.CREATED )
                {
                    // A new entry is added under the id it has in the listed folder's mount or
                    // link, or ignored if its parent is not on view.
                    @SuppressWarnings("null")
                    String windowId = mapToWindowId( entry );
                    if( windowId != null && entry != null )
                    {
                        if( !windowId.equals( entry.getID() ) )
                        {
                            entry = DriveGuiServer.getDrive().resolve( windowId );
                        }
                        if( entry != null )
                        {
                            dispatchChange( type, windowId, entry, isVisible, currentCachedEntry );
                        }
                    }
                }
                // conflicts are not related to the folder, so we have to check if the entry is in conflict
                if( type == EventType.THUMBNAIL )
                {
                    if( !session.conflictIds.isEmpty() && session.conflictIds.containsKey( id ) )
                    {
                        DriveGuiEntry guiEntry = currentCachedEntry != null ? currentCachedEntry.createGuiEntry()
                                                                            : new CachedDriveEntry( entry, session.searching ).createGuiEntry();
                        PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.CONFLICT_ENTRY_CHANGED,
                                                  guiEntry );
                    }
                }
            }
            catch( Exception e )
            {
                // log and do not propagate to the notifying drive
                DrivePlugin.LOGGER.warn( e.toString(), e );
            }
        }

        /**
         * Announces each folder that the entry, or its counterpart under another node, adds to the
         * cached tree.
         */
        private void refreshAncestors( @Nonnull DriveEntry newEntry )
        {
            Set<String> ids = collectRelatedIds( newEntry );
            for( String currentId : ids )
            {
                DriveEntry entry;
                // The entry itself is only announced if the user can view it; the other ids are
                // resolved, which yields null for entries the user cannot see.
                if( currentId.equals( newEntry.getID() ) )
                {
                    if( !DriveGuiServer.getDrive()
                                                    .getPermissionChecker()
                                                    .hasPermission( currentId, false, "VIEWER" ) )
                    {
                        // the entry itself is not visible
                        continue;
                    }
                    entry = newEntry;
                }
                else
                {
                    entry = DriveGuiServer.getDrive().resolve( currentId );
                }

                if( entry == null )
                {
                    continue;
                }

                if( entry.hasFeature( Folder.class ) )
                {
                    notifyFolderAdded( entry );
                }

            }
        }

        /**
         * Collect the ids under which the given entry appears in the cached tree.
         * 
         * @param driveEntry the entry
         * @return the ids of the entries that have to be notified, can be empty, can not be null
         */
        public Set<String> collectRelatedIds( DriveEntry driveEntry )
        {
            Set<String> nodeIds = new HashSet<>();
            @SuppressWarnings("null")
            @Nonnull
            String sourceId = DriveEntryUtils.getParentId( driveEntry );
            // Looks up every tree node that shows the new entry's parent, by the parent's source
            // id.
            Map<String, CachedNode> map = session.nodesByKey.get( sourceId );
            if( map != null )
            {
                String inMountID = DriveIDUtils.getInMountID( driveEntry.getID() );
                for( Map.Entry<String, CachedNode> entry : map.entrySet() )
                {
                    String key = entry.getKey();
                    String nodeId;
                    // For each such node the new entry's in-mount id is merged into that node's
                    // mount, link base or link, giving the id the entry has under that node in the
                    // tree.
                    if( DriveIDUtils.isIDinMount( key ) )
                    {
                        nodeId = DriveIDUtils.mergeID( "m_" + DriveIDUtils.getMountRootID( key ), inMountID );
                    }
                    else if( DriveIDUtils.isIDinLink( key ) )
                    {
                        nodeId = DriveIDUtils.mergeID( DriveIDUtils.getLinkBaseID( key ), inMountID );
                    }
                    else if( DriveIDUtils.isLink( key ) )
                    {
                        nodeId = DriveIDUtils.mergeID( key, inMountID );
                    }
                    else
                    {
                        // A plain node uses the entry's own id unchanged.
                        nodeId = driveEntry.getID();
                    }
                    nodeIds.add( nodeId );
                }
            }
            return nodeIds;
        }

        /**
         * Map an entry to the id in the current view.
         * 
         * @param entry the entry
         * @return the mapped id, can be the input id mapped to the observed id, can be
         *         the input id, when it is already observed, can be null when the id path is currently not observed.
         */
        @Nullable
        public String mapToWindowId( @Nullable DriveEntry entry )
        {
            // Translates an entry into the id space of the listed folder, so an entry reached
            // through a mount or link gets the id the client already uses for that folder.
            if( session.currentFolderId != null && entry != null )
            {
                @SuppressWarnings("null")
                @Nonnull String id = DriveEntryUtils.getParentId( entry );

                // The parent is the listed folder under its own id, so the entry id already
                // matches.
                if( session.currentFolderId.equals( id ) )
                {
                    return entry.getID();
                }
                Map<String, CachedNode> nodesByKey = session.nodesByKey.get( id );
                // Returns null when the parent is neither registered in the tree nor the listed
                // folder's source.
                if( nodesByKey == null && !session.currentSourceId.equals( id ) )
                {
                    return null;
                }
                String inMountID = DriveIDUtils.getInMountID( entry.getID() );
                String ID = inMountID;
                if( DriveIDUtils.isIDinMount( session.currentFolderId ) )
                {
                    ID = DriveIDUtils.mergeID( "m_"
                                    + DriveIDUtils.getMountRootID( session.currentFolderId ), inMountID );
                }
                else if( DriveIDUtils.isIDinLink( session.currentFolderId ) )
                {
                    ID = DriveIDUtils.mergeID( DriveIDUtils.getLinkBaseID( session.currentFolderId ),
                                               inMountID );
                }
                else if( DriveIDUtils.isLink( session.currentFolderId ) )
                {
                    ID = DriveIDUtils.mergeID( session.currentFolderId, inMountID );
                }
                return ID;
            }
            return null;
        }

        @SuppressWarnings("null")
        private <T> void dispatchChange( EventType<T> type, String driveEntryId, DriveEntry entry, boolean isVisible,
                                         CachedDriveEntry currentCachedEntry )
        {
            // REMOVED hides the entry; PERMISSION hides it when the user lost access and otherwise
            // updates its permissions before repositioning.
            if( type == EventType.REMOVED )
            {
                sendRemoved( driveEntryId );
            }
            else if( type == EventType.PERMISSION )
            {
                if( currentCachedEntry != null && !isVisible )
                {
                    // hide the entry
                    sendRemoved( driveEntryId );
                }
                else
                {
                    if( currentCachedEntry != null )
                    {
                        currentCachedEntry.updatePermissions();
                    }
                    upsertEntry( entry, currentCachedEntry );
                }
            }
            else if( type == EventType.LOCK )
            {
                // lock changes are ignored
            }
            else
            {
                // MODIFIED and THUMBNAIL refresh the cached data first, so the new sort position
                // is computed from current values.
                if( type == EventType.MODIFIED )
                {
                    if( currentCachedEntry != null )
                    {
                        currentCachedEntry.updateEntry( entry );
                    }
                }
                if( type == EventType.THUMBNAIL )
                {
                    if( currentCachedEntry != null )
                    {
                        currentCachedEntry.updateEntry( entry );
                    }
                }
                upsertEntry( entry, currentCachedEntry );
            }
        }

        private void upsertEntry( @Nullable DriveEntry driveEntry, CachedDriveEntry currentCachedEntry )
        {
            if( driveEntry == null )
            {
                return;
            }
            // Locks the session itself, the same monitor held by the synchronized ListState
            // methods fetchWindow, removeEntryChange and refreshEditable, so a listing request and
            // a drive event never reorder entries at the same time.
            synchronized( session )
            {
                String id = driveEntry.getID();
                CachedDriveEntry cachedDriveEntry = session.entriesById.get( id );
                @SuppressWarnings("null")
                @Nonnull
                String parentId = DriveEntryUtils.getParentId( driveEntry );
                // Entries without a parent are treated as children of "ROOT".
                if( parentId == null )
                {
                    parentId = "ROOT";
                }
                // Outside search an entry belongs to the list only if its parent is the listed
                // folder under either its folder id or its source id. In search mode only entries
                // already in the result are updated; new ones are never added.
                if( !session.searching && !Objects.equals( session.currentFolderId, parentId )
                                && !Objects.equals( session.currentSourceId, parentId )
                                || ( session.searching && cachedDriveEntry == null ) )
                {
                    // hide the entry
                    sendRemoved( id );
                    return;
                }
                // we must remove the entry first before binarySearch, otherwise it will be off, since it no longer sorts
                // correctly
                int oldPos = cachedDriveEntry != null ? session.entries.indexOf( cachedDriveEntry ) : -1;
                if( oldPos < 0 )
                {
                    oldPos = Integer.MAX_VALUE;
                }
                EntryPropertyComparator comparator = new EntryPropertyComparator( session.getSortModel(),
                                                                                  session.ascending );

                CachedDriveEntry entry;
                if( cachedDriveEntry == null )
                {
                    try( Scope scope = ClientLocale.scope( session.locale ) )
                    {
                        entry = new CachedDriveEntry( driveEntry, session.searching );
                    }
                }
                else
                {
                    entry = cachedDriveEntry;
                }
                if( oldPos != Integer.MAX_VALUE )
                {
                    session.entries.remove( oldPos );
                }

                // The comparator must be the one the list was last sorted with, otherwise the
                // binary search position is meaningless.
                int newPos = Collections.binarySearch( session.entries, entry, comparator );
                if( newPos < 0 )
                {
                    // binarySearch returns -(insertion point) - 1 for a missing key, so -4 becomes
                    // position 3.
                    newPos = -( newPos + 1 );
                }
                // Equal positions mean the entry sorts back into its old slot, so the client only
                // gets an in-place update at that index.
                if( newPos == oldPos )
                {
                    if( oldPos >= session.windowSize )
                    {
                        // outside the window, the client is not told
                        session.entries.add( newPos, entry );
                        return;
                    }
                    // update
                    session.entries.add( newPos, entry );
                    // send index event
                    PollingEventQueue.getInstance()
                            .send( session.pollingID, DriveEventType.LIST_ENTRY_CHANGED,
                                                      new DriveListChanged( id, entry.createGuiEntry(),
                                                                            oldPos ) );
                    return;
                }
                // we have a change to the current folder
                session.putEntryIndex( entry );

                if( oldPos >= session.windowSize && newPos >= session.windowSize )
                {
                    // goes from invisible to invisible, no real change
                    session.entries.add( newPos, entry );
                    return;
                }
                session.entries.add( newPos, entry );

                // An entry that was already inside the window is either moved within it or pushed
                // past its end; a new or previously hidden entry takes the else branch.
                if( oldPos < session.windowSize )
                {
                    if( newPos < session.windowSize )
                    {
                        // move left or right inside window
                        PollingEventQueue.getInstance()
                                .send( session.pollingID, DriveEventType.LIST_ENTRY_CHANGED,
                                                          new DriveListChanged( id, entry.createGuiEntry(), newPos ) );
                    }
                    else
                    {
                        // replace the last visible with new entry, it left the visible window
                        PollingEventQueue.getInstance()
                                .send( session.pollingID, DriveEventType.LIST_ENTRY_CHANGED,
                                                          new DriveListChanged( id,
                                                                                session.entries.get(
                                                                                                     session.windowSize
                                                                                                                     - 1 ).createGuiEntry(),
                                                                                session.windowSize - 1 ) );
                    }
                }
                else
                {
                    // new entry is moved into window
                    String removedId = null;
                    // Only when the list is longer than the window does an entry fall out of it;
                    // that entry is dropped from the index and its slot is reused for the new one.
                    if( session.windowSize < session.entries.size() )
                    {
                        removedId = session.entries.get( session.windowSize ).getID();
                        session.removeEntry( removedId );
                    }
                    if( removedId != null )
                    {
                        // replace the last visible with new entry, it left the visible window
                        PollingEventQueue.getInstance()
                                .send( session.pollingID, DriveEventType.LIST_ENTRY_CHANGED,
                                                          new DriveListChanged( removedId, entry.createGuiEntry(),
                                                                                newPos ) );
                    }
                    else
                    {
                        // The list still fits in the window, so nothing is displaced and the
                        // client simply inserts at newPos.
                        PollingEventQueue.getInstance()
                                .send( session.pollingID, DriveEventType.LIST_ENTRY_ADDED,
                                                          new DriveListChanged( entry.createGuiEntry(), newPos ) );

                    }
                }
            }

        }

        private void sendRemoved( String id )
        {
            // hide the entry
            DriveListChanged remove = session.removeEntryChange( id );
            if( remove != null )
            {
                PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.LIST_ENTRY_REMOVED, remove );
            }
        }

        private void notifyFolderAdded( DriveEntry entry )
        {
            if( !entry.hasFeature( Folder.class ) )
            {
                // new entries without a folder feature can be ignored
                return;
            }

            // Locks the observer, not the session, so it only orders tree notifications from this
            // observer.
            synchronized( this )
            {
                String id = entry.getID();
                entry.getMetaData( MetaData.PARENT_ID );

                @SuppressWarnings("null")
                @Nonnull
                String parentId = DriveEntryUtils.getParentId( entry );
                // A folder is only announced under a parent the client has loaded, and never
                // twice.
                if( !session.isNodeKnown( parentId ) )
                {
                    // the parent is not known to the client
                    return;
                }

                if( session.isNodeKnown( id ) )
                {
                    // already known skip it
                    return;
                }

                PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_FOLDER_ADDED, entry );

            }
        }

        private void notifyChildrenChanged( DriveEntry entry )
        {
            if( !entry.hasFeature( Folder.class ) )
            {
                // new entries without a folder feature can be ignored
                return;
            }
            String id = entry.getID();
            if( session.hasNodesFor( id ) )
            {
                Map<String, CachedNode> nodesByKey = session.getNodesFor( id );
                // Zero registered nodes, or exactly one registered under the entry's own id, means
                // the folder appears once in the tree, so a single event for the entry suffices.
                // Otherwise the folder appears under several ids, each resolved and notified.
                if( nodesByKey == null
                                || nodesByKey.size() <= 1 && ( nodesByKey.size() != 1 || nodesByKey.containsKey( id ) ) )
                {
                    PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_CHILDREN_CHANGED, entry );
                    return;
                }

                for( String nodeId : nodesByKey.keySet() )
                {
                    DriveEntry cid = DriveGuiServer.getDrive().resolve( nodeId );
                    if( cid != null )
                    {
                        PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_CHILDREN_CHANGED,
                                                  cid );
                    }
                }
            }
        }

        private boolean removeSubtree( String id )
        {
            if( !session.hasNodesFor( id ) )
            {
                // node was never loaded
                return false;
            }

            // Returns true only if a redirect was sent because the listed folder or one of its
            // ancestors is gone.
            List<String> removedIds = new ArrayList<>();
            Map<String, CachedNode> removedNodes = session.nodesByKey.get( id );
            if( removedNodes == null )
            {
                // nothing to remove
                return false;
            }

            synchronized( this )
            {
                // Iterates a copy because unregisterNode removes from the same map that is being
                // walked, which would otherwise throw ConcurrentModificationException.
                for( CachedNode node : new ArrayList<>( removedNodes.values() ) )
                {
                    List<CachedNode> ids = new ArrayList<>();
                    collectDescendants( node, ids );
                    for( CachedNode subNode : ids )
                    {
                        // Descendants are unregistered before the node itself so none of them
                        // stays reachable by id.
                        session.unregisterNode( subNode );
                    }
                    session.unregisterNode( node );
                    if( node.parent != null )
                    {
                        node.parent.children.remove( node.id );
                        if( node.parent.children.isEmpty() )
                        {
                            // An empty children map is reset to null, matching buildTree, where
                            // null means no children.
                            node.parent.children = null;
                        }
                    }
                    removedIds.add( node.id );
                }
            }
            boolean changed = false;
            // Events are sent after leaving the lock, one removal per node that showed the id.
            for( String nodeId : removedIds )
            {
                PollingEventQueue.getInstance().send( session.pollingID, DriveEventType.TREE_NODE_REMOVED, nodeId );
                // Only a visible node whose listed folder no longer resolves triggers the
                // redirect; search mode never redirects.
                if( !session.isSearching() && session.visibleIds.containsKey( nodeId )
                                && DriveGuiServer.getDrive().resolve( session.currentFolderId ) == null )
                {
                    // we lost the viewer permission on the current folder
                    DriveEntry home = DriveGuiServer.getDrive().resolve( "/Home" );
                    PollingEventQueue.getInstance()
                            .send( session.pollingID, DriveEventType.REDIRECT,
                                                      new RedirectEvent(
                                                                         home != null ? home.getID()
                                                                                      : "RootID",
                                                                         DrivePlugin.MSG_SERVER.getMsg( "drive.error.nolongeraccessible" ) ) );
                    changed = true;
                }
            }
            return changed;
        }

        private boolean hasNoPermissions( DriveEntry entry )
        {
            Permissions data = entry.getFeature( Permissions.class );
            // True only if both permission lists of the entry are empty.
            return data.getPermissions( false ).isEmpty() && data.getPermissions( true ).isEmpty();
        }

        private void collectDescendants( CachedNode node, List<CachedNode> ids )
        {
            // Depth first: each child is added before its own descendants.
            if( node.children == null || node.children.isEmpty() )
            {
                return;
            }
            for( CachedNode subNode : node.children.values() )
            {
                ids.add( subNode );
                collectDescendants( subNode, ids );
            }
        }
    }

    private static class CachedNode
    {
        private CachedNode parent;

        private String id;

        private String sourceId;

        private Map<String, CachedNode> children;

        /**
         * @param cachedNode the parent node, null for the root
         * @param id the node id
         * @param sourceId the source id of the node
         */
        public CachedNode( CachedNode cachedNode, String id, String sourceId )
        {
            this.parent = cachedNode;
            this.id = id;
            this.sourceId = sourceId;
        }

    }

    /**
     * hasMore is only meaningful after get() has been called.
     */
    private static abstract class EntrySupplier implements Supplier<List<DriveEntry>>
    {
        private boolean hasMore = false;

        /**
         * @return hasMore
         */
        boolean hasMore()
        {
            return hasMore;
        }

        /**
         * @param hasMore true if the supplied list is partial
         */
        void setHasMore( boolean hasMore )
        {
            this.hasMore = hasMore;
        }
    }

    private static class SearchEntrySupplier extends EntrySupplier
    {
        private String query;

        /**
         * @param query the query
         */
        public SearchEntrySupplier( String query )
        {
            this.query = query;
        }

        /**
         * @return list
         */
        public List<DriveEntry> fetch()
        {
            IndexSearchEngine indexSearchEngine = ( (DriveServer)DriveGuiServer.getDrive() ).getSearchIndex().getSearchEngine();
            SearchCommand searchCommand = new TextSearchCommandBuilder( indexSearchEngine, query ).build();
            // Search results are limited to 250 hits; a cut-off result is reported as partial
            // through hasMore.
            searchCommand.setResultLimit( 250 );
            SearchResult<String> result = DriveGuiServer.getDrive().search( searchCommand );

            List<DriveEntry> list = new ArrayList<>();
            Drive drive = DriveGuiServer.getDrive();
            for( SearchResultEntry<String> entry : result.getEntries() )
            {
                // The drive root is never listed as a search hit, and hits that no longer resolve
                // are dropped.
                if( "RootID".equals( entry.getId() ) )
                {
                    continue;
                }
                DriveEntry resolved = drive.resolve( entry.getId() );
                if( resolved != null )
                {
                    list.add( resolved );
                }
            }
            setHasMore( result.isPartialResult() );

            return list;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<DriveEntry> get()
        {
            return fetch();
        }
    }

    private static class FolderEntrySupplier extends EntrySupplier
    {
        private String id;

        private Locale locale;

        /**
         * @param id the id
         * @param locale the locale used while listing the children
         */
        public FolderEntrySupplier( String id, Locale locale )
        {
            this.id = id;
            this.locale = locale;
        }

        /**
         * @return list
         */
        public List<DriveEntry> fetch()
        {
            @SuppressWarnings("null")
            DriveEntry folderEntry = DriveGuiServer.getDrive().resolve( id );
            // Returns null when the folder is missing, no longer exists or is not a folder;
            // fetchWindow treats null like an empty folder.
            if( folderEntry != null && folderEntry.exists() && folderEntry.hasFeature( DriveEntry.FOLDER ) )
            {
                // Children are produced under the client's locale.
                try( Scope scope = ClientLocale.scope( locale ) )
                {
                    return folderEntry.getFeature( DriveEntry.FOLDER ).getChildren();
                }
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<DriveEntry> get()
        {
            return fetch();
        }
    }

    private static class UserConnections
    {
        /**
         * Copy-on-write so sendAll iterates a snapshot without locking while polling ids are added
         * or removed.
         */
        private List<String> pollingIds = new CopyOnWriteArrayList<>();

        private GUID userID;

        /**
         * @param user the user of the connections
         */
        public UserConnections( GUID user )
        {
            this.userID = user;
        }

        /**
         * @param pollingID the polling id to add
         */
        @SuppressWarnings("null")
        public synchronized void addPolling( String pollingID )
        {
            if( pollingIds.contains( pollingID ) )
            {
                return;
            }
            pollingIds.add( pollingID );
        }

        /**
         * @param pollingId the polling id to remove
         */
        public synchronized void removePolling( String pollingId )
        {
            pollingIds.remove( pollingId );
        }

        /**
         * @param <Req> request type
         * @param <Resp> response type
         * @param event the event to send
         * @param message the message to send
         */
        public <Req, Resp> void sendAll( DriveEventType.ClientEvent<Req, Resp> event, Req message )
        {
            for( String pollingId : pollingIds )
            {
                PollingEventQueue.getInstance().send( pollingId, event, message );
            }
        }

        /**
         * @return true if there are no pollings
         */
        public boolean hasNoPollings()
        {
            return pollingIds.isEmpty();
        }
    }

}
