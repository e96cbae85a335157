/*
 * Keeps the server-side state of each drive web client connection and turns drive and share events
 * into client updates. Each polling ID gets a ClientSession. The session holds the sorted listing
 * of the current folder or search, of which only the first windowSize entries are shown. It also
 * holds a cache of folder tree nodes indexed by view ID and by source ID. A ChangeListener per
 * session observes the drive and the share manager, maps each event's source ID to the IDs this
 * client sees, patches the cached list and tree, and enqueues list, tree, detail, redirect and
 * size messages in RequestQueue under the session's polling ID. Drive and share events are dropped
 * until loadFolder or startSearch has set a folder, and size changes are buffered and flushed as
 * one batch by a timer; openSession creates, starts and groups sessions per user, and
 * connectionClosed detaches and drops them.
 */
package com.inet.drive.webgui.server.state;

import static com.inet.drive.api.DriveObserver.EventType.CONTENT_CHANGE;
import static com.inet.drive.api.DriveObserver.EventType.CREATED;
import static com.inet.drive.api.DriveObserver.EventType.LOCK;
import static com.inet.drive.api.DriveObserver.EventType.MODIFIED;
import static com.inet.drive.api.DriveObserver.EventType.MOVE;
import static com.inet.drive.api.DriveObserver.EventType.PERMISSION;
import static com.inet.drive.api.DriveObserver.EventType.REMOVED;
import static com.inet.drive.api.DriveObserver.EventType.SHARE;
import static com.inet.drive.api.DriveObserver.EventType.THUMBNAIL;
import static com.inet.drive.api.DriveObserver.EventType.ShareEvent.ShareOperation.ADD;
import static com.inet.drive.api.DriveObserver.EventType.ShareEvent.ShareOperation.REMOVE;
import static com.inet.drive.api.DriveObserver.EventType.ShareEvent.ShareOperation.UPDATE;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveObserver.EventType.MetaDataChange;
import com.inet.drive.api.DriveObserver.EventType.MoveEvent;
import com.inet.drive.api.DriveObserver.EventType.RemoveEvent;
import com.inet.drive.api.DriveObserver.EventType.ShareEvent;
import com.inet.drive.api.DriveObserver.EventType.ThumbnailEvent;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.drive.server.utils.CombinedCapabilities;
import com.inet.drive.server.utils.FlagCapabilities;
import com.inet.drive.server.utils.LimitedCapabilities;
import com.inet.drive.webgui.DriveModule;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveListChanged;
import com.inet.drive.webgui.server.data.DriveTree.DriveTreeNode;
import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.data.ListSortingData;
import com.inet.drive.webgui.server.events.ConflictEvent;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.events.RedirectEvent;
import com.inet.drive.webgui.server.events.SizeUpdateEntry;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.drive.webgui.server.model.EntryField2;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.SharePasswordCheck;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

/**
 * Single-instance factory for accessing a state instance.
 */
public class SessionRegistry implements WebSocketConnectionListener {

    /**
     * Read-only answer to a list request: the entries to send, the folder they belong to, the size
     * of the whole cached list, and flags telling the client whether to replace its rows, whether
     * more exist and what it may do in the folder.
     */
    public static class ListResult {
        @Nonnull
        private List<@Nonnull CachedDriveEntry> entries;
        private boolean hasMore;
        /**
         * True when the client must drop its current rows and show these; false when they extend
         * the rows already shown.
         */
        private boolean replace;
        @Nonnull
        private Capabilities capabilities;
        /**
         * True when the listed folder has the LinkFeature; always false for a search.
         */
        private boolean hasExtraFeature;
        /**
         * Size of the full cached list held by the session, not of the returned window;
         * fetchWindow passes this.entries.size().
         */
        private int total;
        private boolean partial = false;
        private boolean synchronizable;
        /**
         * For a request on a plain file this names the parent folder; otherwise it holds the
         * listed folder ID or the search text.
         */
        private String parentId;

        /**
         * Arguments are matched only by position and several are booleans, so each caller must
         * follow this parameter order, which differs from the field order above.
         */
        public ListResult(
                @Nonnull List<@Nonnull CachedDriveEntry> entries,
                @Nullable String parentId,
                int total,
                boolean partial,
                boolean hasMore,
                boolean replace,
                @Nonnull Capabilities capabilities,
                boolean hasExtraFeature,
                boolean synchronizable) {
            super();
            this.entries = entries;
            this.parentId = parentId;
            this.total = total;
            this.partial = partial;
            this.hasMore = hasMore;
            this.replace = replace;
            this.capabilities = capabilities;
            this.hasExtraFeature = hasExtraFeature;
            this.synchronizable = synchronizable;
        }

        public boolean isPartial() {
            return partial;
        }

        @Nonnull
        public List<@Nonnull CachedDriveEntry> getEntries() {
            return entries;
        }

        public boolean hasMore() {
            return hasMore;
        }

        public boolean isReplace() {
            return replace;
        }

        @Nonnull
        public Capabilities getCapabilities() {
            return this.capabilities;
        }

        public boolean hasExtraFeature() {
            return this.hasExtraFeature;
        }

        public boolean isSynchronizable() {
            return synchronizable;
        }

        public int getTotal() {
            return total;
        }

        @Nullable
        public String getParentId() {
            return parentId;
        }
    }

    /**
     * State for a specific client
     */
    public static class ClientSession {
        /**
         * Key under which RequestQueue delivers messages to this client and under which the
         * registry stores the session.
         */
        private String pollingID;

        /**
         * Captured from the thread that creates the session, because events and timer flushes run
         * on other threads and must still sort and format in the client's locale.
         */
        private Locale locale;

        /**
         * Created with the session but not registered with the drive or the share manager until
         * start() runs.
         */
        private ChangeListener observer = new ChangeListener(this);
        /**
         * Root of the cached folder tree; set by setChildren("ROOT") or by addNode with a null or
         * "Drive" parent, and walked by findNodes.
         */
        private CachedNode rootNode;

        /**
         * Each node is registered twice, under its source ID and under its own view ID, so one
         * source ID can map to several view nodes; the inner map goes from view ID to node.
         */
        @Nonnull
        private Map<@Nonnull String, Map<String, CachedNode>> nodesBySource = new ConcurrentHashMap<>();

        /** View folder ID (user-specific, for navigation) */
        private String folderId;

        /** Source folder ID (absolute, for event matching and update propagation) */
        private String sourceFolderId;

        /**
         * All source IDs that must receive updates (full path fallback).
         */
        private Map<String, String> pathIds = new ConcurrentHashMap<>();

        /**
         * Capabilities reported with each list result; on reload they come from the EDITOR
         * permission on the folder, combined with the folder's own Capabilities feature when it
         * has one.
         */
        private Capabilities capabilities;

        /** Whether this entry has a LinkFeature. */
        private boolean hasExtraFeature = false;

        /**
         * True when the listed folder has the Synchronization feature; search mode leaves the last
         * value in place.
         */
        private boolean synchronizable = false;

        /**
         * Full sorted listing of the current folder or search. The client shows only indices below
         * windowSize, and events keep this list sorted by reinserting entries at a binary-search
         * position.
         */
        @Nonnull
        private List<@Nonnull CachedDriveEntry> entries = new ArrayList<>();
        /**
         * Lookup by both view ID and source ID, as built by indexEntry; rebuilt from entries on
         * every fetchWindow.
         */
        private Map<String, CachedDriveEntry> entriesById = new ConcurrentHashMap<>(50);
        /** Reverse index: source ID → set of entry IDs that map to this source. */
        private Map<String, java.util.Set<String>> idsBySource = new ConcurrentHashMap<>(50);

        /**
         * Number of leading entries the client currently shows; entries at or past this index stay
         * cached, but their changes are not pushed.
         */
        private int windowSize = 50;

        /**
         * Name of the EntryField plugin used for sorting, resolved by getSortingField.
         */
        private String sortBy;
        private boolean ascending;

        /**
         * Decides whether fetchWindow resolves a folder or runs a text search, and which entry
         * fields and capabilities apply.
         */
        private boolean searchMode = false;

        /**
         * Currently selected ID in the client (ID of entry whose details are displayed).
         * Used by event dispatchers to push entry detail updates when the selected entry changes.
         */
        private String selectedId;

        /**
         * Copied from the EntrySource after loading; for a search it mirrors whether the engine
         * returned a partial result.
         */
        private boolean hasMoreEntries;

        /** Owning user – used for scope validation in event handlers and listeners. */
        private GUID userID;

        /** Last observed {@link DrivePermission#DRIVE_MOUNT_PERMISSION} for this session. */
        private boolean mountPermission;

        /** Entry IDs with current conflicts */
        private MemoryStoreMap<String, String> conflictIds = new MemoryStoreMap<>(600, false);

        /**
         * @param pollingID the polling ID
         */
        public ClientSession(String pollingID, GUID userID) {
            // The locale is read from the thread that opens the session, so construction must run
            // on the request thread of that client.
            this.userID = userID;
            this.locale = ClientLocale.getThreadLocale();
            this.pollingID = pollingID;
            // The mount permission is checked inside the user's scope, so checkAccess evaluates
            // this user and not the calling thread's account; checkPermissionChange later compares
            // against this value.
            try (var scope = UserAccountScope.create(userID)) {
                this.mountPermission = SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_MOUNT_PERMISSION);
            }
        }

        /**
         * Attach the event listener and start tracking drive changes.
         */
        public void start() {
            // Events start arriving after this call, but changed() drops them until a folder has
            // been loaded.
            this.observer.attach();
        }

        /**
         * Checks whether a folder was loaded.
         *
         * @param id the id of the folder to check. May be null
         * @return true if the folder was loaded
         */
        public boolean isLoadedFolder(String id) {
            if (id == null) {
                return false;
            }
            // ROOT counts as loaded even without a registered node.
            if ("ROOT".equals(id)) {
                return true;
            }
            // A view ID counts as loaded only when registerNode stored a node under that same ID.
            // A source-ID key whose map holds only other view IDs does not count.
            Map<String, CachedNode> nodes = nodesBySource.get(id);
            if (nodes == null) {
                return false;
            }
            return nodes.containsKey(id);
        }

        /**
         * Checks whether the folder is loaded
         *
         * @param id the folder to check
         * @return true if loaded
         */
        public boolean hasNodes(String id) {
            // Unlike isLoadedFolder, this also answers true for a source ID whose nodes all carry
            // other view IDs.
            return this.nodesBySource.containsKey(id);
        }
        public boolean isSearchMode() {
            return searchMode;
        }

        /**
         * Checks whether the children of the folder are loaded.
         *
         * @param id the id of the folder
         * @return true if the folder is loaded
         */
        public boolean isListed(String id) {
            // A node with a children map counts as listed. Without a node, or with null children,
            // the ID counts as listed only when it is the folder shown in the list view.
            CachedNode node = getNode(id);
            if ((node == null) || (node.children == null)) {
                return folderId != null && folderId.equals(id);
            } else {
                return node.children != null;
            }
        }

        /**
         * Set the child nodes of a loaded node. The ROOT node is created anew.
         *
         * @param id    the id of the node
         * @param nodes a list
         */
        public void setChildren(@Nonnull String id, @Nullable List<DriveTreeNode> nodes) {
            CachedNode parentNode;
            // Listing ROOT always creates a fresh root node, which is registered only under its
            // own ID since its source ID is the same.
            if (id.equals("ROOT")) {
                parentNode = new CachedNode(null, id, id);
                this.rootNode = parentNode;
                Map<String, CachedNode> nodesMap = new HashMap<>();
                nodesMap.put(id, parentNode);
                this.nodesBySource.put(id, nodesMap);
            } else {
                // Children of a folder that is not yet in the tree are ignored, so the tree only
                // grows below nodes already registered.
                Map<String, CachedNode> nodesMap = this.nodesBySource.get(id);
                if (nodesMap == null) {
                    return;
                }
                parentNode = nodesMap.get(id);
            }
            // buildNodes returns null for an empty list, which leaves children null, the same as
            // for a folder that was never listed.
            parentNode.children = buildNodes(parentNode, nodes);
        }

        /**
         * Add a node to the tree. The parent has to exist.
         *
         * @param parentId the parent id. If null or "Drive", a new root node is created
         * @param node     the node to add
         */
        public void addNode(@Nullable String parentId, DriveTreeNode node) {
            CachedNode parentNode;
            // Any parent other than null or "Drive" must already be registered, because the two
            // map lookups are chained without a null check.
            if ((parentId != null) && !parentId.equals("Drive")) {
                parentNode = this.nodesBySource.get(parentId).get(parentId);
            } else {
                // A null or "Drive" parent starts a new tree and replaces the previous root node.
                this.rootNode = new CachedNode(null, parentId, parentId);
                parentNode = this.rootNode;
                Map<String, CachedNode> nodesMap = new HashMap<>();
                nodesMap.put(parentId, parentNode);
                this.nodesBySource.put(parentId, nodesMap);
            }
            if (parentNode.children == null) {
                parentNode.children = new HashMap<>();
            }
            CachedNode cachedNode = new CachedNode(parentNode, node.getId(), node.getSourceId());
            parentNode.children.put(node.getId(), cachedNode);
            // Registered under both its source ID and its view ID, so events naming either one
            // reach it.
            registerNode(cachedNode);
        }

        /**
         * Search mode must be set before fetchWindow, which picks capabilities and entry fields
         * from it. The search text fills the folderId slot, so a new text triggers a full reload,
         * while the same text only pages or re-sorts.
         */
        public ListResult startSearch(@Nonnull String searchText, int windowSize, String sortBy, boolean ascending) {
            searchMode = true;
            return this.fetchWindow(new SearchEntrySource(searchText), searchText, windowSize, sortBy, ascending, false);
        }

        /**
         * Clears search mode first, so a folder load after a search again resolves the folder,
         * builds pathIds and checks permissions.
         */
        public ListResult loadFolder(@Nonnull String folderId, int take, String sortBy, boolean ascending, boolean resetResult) {
            searchMode = false;
            return this.fetchWindow(new FolderEntrySource(folderId, this.locale), folderId, take, sortBy, ascending, resetResult);
        }

        /**
         * Synchronized on the session, the same monitor that updateListEntry and removeEntryChange
         * use, so event patches never interleave with a reload. A new folder or a reset reloads
         * everything, a new sort field re-sorts, a flipped direction reverses, and anything else
         * extends the window. Example: 120 cached entries, window 50, take 100, same sorting: from
         * is 50 and to is 100, so entries 50 to 99 are returned with replace false, and the window
         * counts as partial since 20 entries remain.
         */
        private synchronized ListResult fetchWindow(
                EntrySource entriesLoader,
                @Nonnull String folderId,
                int take,
                String sortBy,
                boolean ascending,
                boolean resetResult) throws IllegalArgumentException {

            int newWindowSize = take;
            int from = 0;
            int to = 0;

            boolean replace;
            // Switching folders clears pathIds and drops any buffered size updates of the previous
            // folder before they can be flushed against the new one.
            if (!Objects.equals(folderId, this.folderId) || resetResult) {
                this.folderId = folderId;
                this.pathIds.clear();
                this.observer.cancelFlush();

                // Resolve source folder ID and build pathIds for all ancestors (fallback matching)
                if (!searchMode) {
                    // A missing or non-existing folder ends in a client message instead of a
                    // listing.
                    DriveEntry folderEntry = DriveHolder.getDrive().resolve(folderId);
                    if ((folderEntry == null) || !folderEntry.exists()) {
                        throw new ClientMessageException(DrivePlugin.MSG_SERVER.getMsg("drive.error.notaccessible"));
                    }
                    SharePasswordCheck.checkSharePassword(folderEntry);
                    if (!folderEntry.hasFeature(Folder.class)) {
                        // A link root mount without content cannot be listed: report its connection status
                        if (!folderEntry.hasFeature(Content.class) && folderEntry.executeFeature(Mount.class,
                                Mount::isLinkRoot, false)) {
                            String error = folderEntry.getMetaData(MetaData.MOUNT_CONNECTION_STATUS);
                            throw new ClientMessageException(error);
                        }
                        // A plain file is not listed: the result is empty with replace true, and
                        // it carries the parent folder's ID as parentId.
                        DriveEntry parent = folderEntry.getParent();
                        if ((parent == null) || !parent.hasFeature(Folder.class)) {
                            throw new ClientMessageException(DrivePlugin.MSG_SERVER.getMsg("drive.error.notAFolder"));
                        }
                        return new ListResult(new ArrayList<>(), parent.getID(), 0, false, false, true, new FlagCapabilities(false),
                                hasExtraFeature, synchronizable);
                    }
                    // The listener uses the source ID to match events that name the underlying
                    // entry instead of the view ID.
                    this.sourceFolderId = DriveIDUtils.getSourceID(folderEntry);
                    if (!DriveEntryHelper.isInDrive(folderEntry)) {
                        throw new ClientMessageException(DrivePlugin.MSG_SERVER.getMsg("drive.error.notaccessible"));
                    }

                    // Register ROOT and all ancestors so updates for any level in the path reach this client
                    this.pathIds.put("ROOT", "ROOT");
                    DriveEntry ancestor = folderEntry;
                    hasExtraFeature = ancestor.hasFeature(LinkFeature.class);
                    synchronizable = ancestor.hasFeature(Synchronization.class);
                    // The SharedWithMe list gets fixed limited capabilities instead of a
                    // permission check.
                    if ("SharedWithMe".equals(folderId)) {
                        capabilities = new LimitedCapabilities();
                    } else {
                        // Navigated folder itself drives create/modify capabilities
                        this.capabilities = new FlagCapabilities(((ServerDrive) DriveHolder.getDrive()).getPermissionChecker()
                                .hasPermission(folderId, false, "EDITOR"));
                        // Optional capabilities feature of the entry is combined with the permission based ones
                        ancestor.runFeature(
                                Capabilities.class, capabilities -> this.capabilities = new CombinedCapabilities(capabilities, this.capabilities));
                    }

                    // The connection check runs only for provider mounts; mounts of the
                    // persistence provider and of sharing are skipped.
                    if (ancestor.hasFeature(DriveEntry.MOUNT)) {
                        // check whether the mount is still connected
                        Mount mount = ancestor.getFeature(Mount.class);
                        if ((mount != null) && !"PERSISTENCE_PROVIDER".equals(mount.getProviderKey()) && !"sharing".equals(mount.getProviderKey())) {
                            // check mount
                            boolean mountBroken = false;
                            // A privileged scope is used so the mount root can be resolved
                            // regardless of the user's own rights; a null root or a
                            // BrokenMountDriveEntry counts as broken.
                            try (var scope = UserAccountScope.createPrivileged()) {
                                DriveEntry entry = mount.getDescription().resolve(null, "/");
                                if ((entry == null) || (entry instanceof BrokenMountDriveEntry)) {
                                    mountBroken = true;
                                }
                            }
                            // A broken mount is reported only when it has a connection status
                            // message; without one, listing goes on.
                            if (mountBroken) {
                                // check for broken mount
                                String error = ancestor.getMetaData(MetaData.MOUNT_CONNECTION_STATUS);
                                if (error != null) {
                                    throw new ClientMessageException(error, true);
                                }
                            }
                        }
                    }

                    // Every ancestor up to the top is added, so permission and size events on any
                    // level of the path reach this session. Example: an ancestor ID a_b_c also
                    // adds key c mapped to a_b_c, since lastIndexOf picks the last underscore.
                    while (ancestor != null) {
                        String ancestorId = ancestor.getID();
                        pathIds.put(ancestorId, ancestorId);
                        // When the entry is below link, store entry name, so updates for the link folder will reach the clients
                        int linkPosition = ancestorId.lastIndexOf('_');
                        if (linkPosition >= 0) {
                            pathIds.put(ancestorId.substring(linkPosition + 1), ancestorId);
                        }
                        ancestor = ancestor.getParent();
                    }
                } else {
                    // Search results have no folder, so there is no link feature and no create or
                    // modify capability.
                    hasExtraFeature = false;
                    this.capabilities = new FlagCapabilities(false);
                }

                this.sortBy = sortBy;
                this.ascending = ascending;
                replace = true;
                // reload data
                List<DriveEntry> entries = entriesLoader.get();
                // Read only after get(), because the source sets this flag while it loads.
                this.hasMoreEntries = entriesLoader.hasMore();

                // A null result, as for a missing folder, and an empty folder both give an empty
                // result with replace true; windowSize still takes the requested size.
                if ((entries == null) || entries.isEmpty()) {
                    this.entries = new ArrayList<>();
                    this.windowSize = take;
                    return new ListResult(this.entries, folderId, 0, false, false, replace, this.capabilities, hasExtraFeature, synchronizable);
                }

                // Sort and take window while holding locale so sorted order matches client sort order
                try (var l = ClientLocale.scope(locale)) {
                    this.entries = new ArrayList<>(entries.size());
                    EntryField<?, ?> field = getSortingField();
                    // Raw list of all EntryField plugins; in search mode the EntryField2 plugins
                    // are added, so search rows carry their extra fields.
                    List entryFields = ServerPluginManager.getInstance().get(EntryField.class);

                    if (searchMode) {
                        entryFields.addAll(ServerPluginManager.getInstance().get(EntryField2.class));
                    }

                    for (DriveEntry e : entries) {
                        if (e == null) {
                            // providers can return null values
                            continue;
                        }
                        this.entries.add(new CachedDriveEntry(e, entryFields, searchMode));
                    }
                    // The comparator uses the same field and direction that updateListEntry later
                    // uses for its binary search, which keeps both in agreement.
                    Collections.sort(this.entries, new EntryField.EntryComparator(field, ascending));
                }
                // Each reload also writes the sorting to the user's data, which happens in the
                // account of the calling thread.
                saveSorting();
            } else if (!Objects.equals(this.sortBy,  sortBy)) {
                // Only the sort field changed: the cached entries are re-sorted in place, without
                // loading from the drive again.
                this.sortBy = sortBy;
                this.ascending = ascending;
                replace = true;
                // get fields
                EntryField<?, ?> field;
                try (var l = ClientLocale.scope(locale)) {
                    field = getSortingField();
                    // sort entries with new field
                    Collections.sort(this.entries, new EntryField.EntryComparator(field, ascending));
                }
                saveSorting();
            } else if (this.ascending != ascending) {
                // Only the direction changed: reversing the already sorted list gives the new
                // order without comparing entries.
                Collections.reverse(this.entries);
                this.ascending = ascending;
                replace = true;
                saveSorting();
            } else {
                // Same folder and same sorting: the window grows from the old window end, so only
                // entries not yet sent are returned. Example: window 50 and 30 cached entries give
                // from 30, and to becomes min(take, 30), an empty page.
                replace = resetResult;
                from = resetResult ? 0 : Math.min(this.entries.size(), this.windowSize);
                if (resetResult) {
                    // refresh capabilities
                    this.capabilities = new FlagCapabilities(!this.searchMode && ((ServerDrive) DriveHolder.getDrive()).getPermissionChecker().hasPermission(folderId, false, "EDITOR"));
                    DriveEntry folderEntry = DriveHolder.getDrive().resolve(folderId);
                    if (folderEntry != null) {
                        if ("SharedWithMe".equals(folderId)) {
                            capabilities = new LimitedCapabilities();
                        } else {
                            folderEntry.runFeature(
                                    Capabilities.class, capabilities -> this.capabilities = new CombinedCapabilities(capabilities, this.capabilities));
                        }
                        hasExtraFeature = folderEntry.hasFeature(LinkFeature.class);
                    } else {
                        hasExtraFeature = false;
                    }
                }
            }

            // calculate window
            this.windowSize = newWindowSize;
            // The requested size becomes the session's window, which later events use to decide
            // which rows the client sees.
            to = Math.min(newWindowSize, this.entries.size());
            boolean partial = to < this.entries.size();
            List<CachedDriveEntry> resultEntries;
            // A sublist is taken only when the window is shorter than the list or starts past
            // zero; it is copied into the result below because events later change the list.
            if (partial || (from > 0)) {
                resultEntries = this.entries.subList(from, to);
            } else {
                resultEntries = this.entries;
            }

            // rebuild the lookup maps
            entriesById.clear();
            // The lookups cover all cached entries, not only the window, because events for
            // entries below the window still have to move them.
            idsBySource.clear();
            for (CachedDriveEntry e : this.entries) {
                indexEntry(e);
            }

            // ensure that permissions are set
            Capabilities capabilities = this.capabilities;
            // Fallback for when no branch above has set capabilities yet.
            if (capabilities == null) {
                capabilities = new FlagCapabilities(((ServerDrive) DriveHolder.getDrive()).getPermissionChecker().hasPermission(folderId, false, "EDITOR"));
            }
            // produce result
            return new ListResult(new ArrayList<>(resultEntries), folderId, this.entries.size(), this.hasMoreEntries, partial, replace, capabilities, hasExtraFeature, synchronizable);
        }

        /**
         * Index an entry in the lookup maps.
         */
        public void indexEntry(@Nonnull CachedDriveEntry e) {
            // Example: an entry with ID x_y and source ID y gives entriesById keys x_y and y, and
            // idsBySource maps both x_y and y to the set {x_y}. An entry without a source ID is
            // indexed under its own ID only.
            String id = e.getID();
            entriesById.put(id, e);
            idsBySource.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(id);
            String sourceId = e.getSourceId();
            if (sourceId != null) {
                entriesById.put(sourceId, e);
                idsBySource.computeIfAbsent(sourceId, k -> ConcurrentHashMap.newKeySet()).add(id);
            }
        }

        public void onConflict(@Nullable ConflictEvent conflictEvent) {
            // A null event clears all recorded conflicts.
            if (conflictEvent == null) {
                conflictIds.clear();
                return;
            }
            List<ConflictEvent.ConflictedEntry> conflicts = conflictEvent.getConflicts();
            if (conflicts == null) {
                return;
            }
            // Both the existing and the replacement entry are recorded, so a later THUMBNAIL event
            // for either one is pushed to the client.
            for (ConflictEvent.ConflictedEntry conflict : conflicts) {
                var conflictEntry = conflict.getExisting();
                if (conflictEntry != null) {
                    conflictIds.put(conflictEntry.getId(), conflictEntry.getId());
                }
                conflictEntry = conflict.getReplacement();
                if (conflictEntry != null) {
                    conflictIds.put(conflictEntry.getId(), conflictEntry.getId());
                }
            }
        }
        public void removeEntry(String id) {
            // The ID may be a view or a source ID. Both keys and their reverse-index entries are
            // dropped, but the entry stays in the entries list, which callers handle themselves.
            CachedDriveEntry cachedDriveEntry = entriesById.get(id);
            if (cachedDriveEntry != null) {
                entriesById.remove(cachedDriveEntry.getID());
                removeIndex(cachedDriveEntry.getID(), cachedDriveEntry.getID());
                String sourceId = cachedDriveEntry.getSourceId();
                if (sourceId != null) {
                    entriesById.remove(sourceId);
                    removeIndex(sourceId, cachedDriveEntry.getID());
                }
            }
        }

        /**
         * Remove an id from the reverse index for a given key. Cleans up empty sets.
         */
        private void removeIndex(@Nonnull String key, @Nonnull String idValue) {
            // Empty sets are removed, so the reverse index never keeps a key with no IDs.
            java.util.Set<String> ids = idsBySource.get(key);
            if (ids != null) {
                ids.remove(idValue);
                if (ids.isEmpty()) {
                    idsBySource.remove(key);
                }
            }
        }

        private void saveSorting() {
            // store the sorting in the configuration
            MutableUserData userData = new MutableUserData();
            // Stored as JSON of the field and the direction under the current user account of the
            // calling thread.
            userData.put(DriveModule.listSortingField, new Json().toJson(new ListSortingData(sortBy, ascending)));
            UserManager.getInstance().updateUserData(UserManager.getInstance().getCurrentUserAccountID(), userData);
        }

        /**
         * Build and remove the current entry to match the selection logic on the client.
         *
         * @param id the ID of the entry to remove
         * @return a new {@link DriveListChanged} object
         */
        public synchronized @Nullable DriveListChanged removeEntryChange(String id) {
            // Only entries inside the visible window produce a change; an unknown ID, or one at or
            // past windowSize, returns null and leaves the list untouched.
            CachedDriveEntry oldEntry = entriesById.get(id);
            if (oldEntry == null) {
                return null;
            }
            int oldIndex = entries.indexOf(oldEntry);
            if ((oldIndex < 0) || (oldIndex >= windowSize)) {
                return null;
            }
            entries.remove(oldIndex);
            CachedDriveEntry addEntry = null;
            // When enough entries remain, the one that slides into the last visible row is sent
            // along. Example: window 50 and 80 entries; removing index 10 leaves 79, and entry 49
            // is sent at index 49.
            if (this.windowSize <= this.entries.size()) {
                addEntry = this.entries.get(this.windowSize - 1);
                return new DriveListChanged(this.folderId, oldEntry.getID(), addEntry.toGuiEntry(), this.windowSize - 1);
            }
            // Fewer entries than the window: only the removal is reported.
            return new DriveListChanged(this.folderId, oldEntry.getID());
        }

        protected EntryField<?, ?> getSortingField() {
            EntryField<?, ?> field;
            try {
                // Looked up by plugin name; a name with no matching plugin throws
                // IllegalStateException and falls back to NameField.
                field = ServerPluginManager.getInstance().getSingleInstanceByName(EntryField.class, this.sortBy, false);
            } catch (IllegalStateException ex) {
                //Fallback to sort by Name if the extension for sorting no longer exists
                field = new NameField();
            }
            return field;
        }

        /**
         * Only the ID is stored; changed() compares it with an event's source ID to decide whether
         * to push entry details.
         */
        public void setSelectedId(String selectedId, long lastChangedAt) {
            this.selectedId = selectedId;
        }

        /**
         * Add nodes to a parent nodes.
         *
         * @param parent the parent node
         * @param nodes  a list
         * @return null for an empty list
         */
        private @Nonnull Map<String, CachedNode> buildNodes(CachedNode parent, List<DriveTreeNode> nodes) {
            // Recurses through the children of each DriveTreeNode and registers every node, so a
            // whole subtree sent by the client is mirrored at once.
            Map<String, CachedNode> nodeMap = new HashMap<>();
            if (nodes != null && !nodes.isEmpty()) {
                for (DriveTreeNode node : nodes) {
                    CachedNode cachedNode = new CachedNode(parent, node.getId(), node.getSourceId());
                    registerNode(cachedNode);
                    cachedNode.children = buildNodes(cachedNode, node.getChildren());
                    nodeMap.put(node.getId(), cachedNode);
                }
            } else {
                return null;
            }
            return nodeMap;
        }

        public void registerNode(CachedNode cachedNode) {
            // Placeholder nodes with the ID LOADING_ID stay in the tree but are never indexed.
            // Example: a node with ID v and source s is stored in nodesBySource[s][v] and in
            // nodesBySource[v][v].
            if ("LOADING_ID".equals(cachedNode.id)) {
                return;
            }
            Map<String, CachedNode> map = this.nodesBySource.get(cachedNode.sourceId);
            if (map == null) {
                map = new HashMap<>();
                this.nodesBySource.put(cachedNode.sourceId, map);
            }
            map.put(cachedNode.id, cachedNode);
            map = this.nodesBySource.get(cachedNode.id);
            if (map == null) {
                map = new HashMap<>();
                this.nodesBySource.put(cachedNode.id, map);
            }
            map.put(cachedNode.id, cachedNode);
        }

        public void unregisterNode(CachedNode cachedNode) {
            // Removes both registrations made by registerNode and drops maps that become empty, so
            // hasNodes turns false once no node is left for an ID.
            Map<String, CachedNode> map = this.nodesBySource.get(cachedNode.sourceId);
            if (map != null) {
                map.remove(cachedNode.id);
                if (map.isEmpty()) {
                    this.nodesBySource.remove(cachedNode.sourceId);
                }
            }
            map = this.nodesBySource.get(cachedNode.id);
            if (map != null) {
                map.remove(cachedNode.id);
                if (map.isEmpty()) {
                    this.nodesBySource.remove(cachedNode.id);
                }
            }
        }

        /**
         * Search for nodes that match a condition.
         *
         * @param condition   the condition to search for
         * @param breadthSearch if false, do not descend into a node that matched
         * @return all node that are selected
         */
        public @Nonnull List<CachedNode> findNodes(Predicate<CachedNode> condition, boolean breadthSearch) {
            // The walk starts at the children of rootNode, so the root itself is never tested.
            List<CachedNode> result = new ArrayList<>();
            collectNodes(condition, this.rootNode, breadthSearch, result);
            return result;
        }

        /**
         * Depth-first over the children maps; with breadthSearch false, a matching node is
         * collected and its descendants are skipped.
         */
        private void collectNodes(
                Predicate<CachedNode> condition, CachedNode node,
                boolean breadthSearch,
                List<CachedNode> result) {
            for (CachedNode cached : node.children.values()) {
                if (condition.test(cached)) {
                    result.add(cached);
                    if (!breadthSearch) {
                        continue;
                    }
                }
                if ((cached.children != null) && !cached.children.isEmpty()) {
                    collectNodes(condition, cached, breadthSearch, result);
                }
            }
        }

        /**
         * Finds the node whose view ID equals id; a source-ID key whose nodes all have other view
         * IDs gives null.
         */
        public @Nullable CachedNode getNode(String id) {
            Map<String, CachedNode> map = this.nodesBySource.get(id);
            return (map != null) ? map.get(id) : null;
        }

        public @Nullable Map<String, CachedNode> getNodeMap(String id) {
            return this.nodesBySource.get(id);
        }

        /**
         * Detaching stops drive and share events and drops buffered size updates; messages still
         * queued for this polling ID are cancelled.
         */
        public void close() {
            this.observer.detach();
            RequestQueue.getInstance().cancelPending(this.pollingID);
        }

        /**
         * Resolve an ID – uses cached entries when possible.
         *
         * @param id the ID to resolve
         * @return the corresponding entry or null if not found
         */
        public CachedDriveEntry resolveEntry(String id) {
            // A hit by view or source ID returns the cached instance; a miss resolves a fresh
            // entry that is not added to the cache.
            CachedDriveEntry cached = entriesById.get(id);
            if (cached != null) {
                return cached;
            }
            DriveEntry entry = DriveHolder.getDrive().resolve(id);
            return entry != null ? new CachedDriveEntry(entry, searchMode) : null;
        }

        /**
         * Reload metadata for all cached entries.
         */
        public synchronized void refreshEntries() {
            // Reloads each cached entry's metadata; in folder mode it also recomputes capabilities
            // from the EDITOR permission on the folder.
            this.entries.forEach(entry -> entry.reload());
            if(!isSearchMode()) {
                capabilities = new FlagCapabilities(folderId != null && ((ServerDrive) DriveHolder.getDrive()).getPermissionChecker()
                        .hasPermission(folderId, false, "EDITOR"));
            }

        }
        /**
         * Sends the event through the same listener path as drive events, under the session's user
         * and locale.
         */
        public <T> void fireEvent(EventType<T> eventType, T eventData) {
            this.observer.changed(eventType, eventData);
        }

        /**
         * Detect a change of the {@link DrivePermission#DRIVE_MOUNT_PERMISSION} and fire synthetic events
         * so the mount nodes are added or removed. A lost drive permission triggers a reload of the client.
         */
        public void checkPermissionChange() {
            // Runs in the session user's scope, because the calling thread may belong to another
            // account.
            try (var scope = UserAccountScope.create(userID)) {
                if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_PERMISSION)) {
                    // client has no access to drive and will not get a reload via a drive event
                    // send an reload event to enforce a reloading
                    if (WebSocketEventHandler.getInstance().getConnection(pollingID) != null) {
                        // Only a live connection gets the reload event; without one, the mount
                        // check below still runs.
                        mountPermission = false;
                        RequestQueue.getInstance().enqueue(this.pollingID, DriveEventSender.RELOAD,
                                new RedirectEvent("", DrivePlugin.MSG_CLIENT.getMsg("drive.gui.warning.nopermission")));
                        return;
                    }
                }

                // Only a change against the stored value has an effect. Gaining the permission
                // replays every mount root as CREATED; losing it replays REMOVED for each mount ID
                // below the tree root.
                boolean current = SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_MOUNT_PERMISSION);
                if (current != mountPermission) {
                    mountPermission = current;
                    if (current) {
                        List<DriveEntry> mounts = Drive.getInstance().getRoots().get(Drive.ROOT_TYPES.MOUNTS);
                        if (mounts != null) {
                            for (DriveEntry mount : mounts) {
                                observer.changed(CREATED, mount);
                            }
                        }
                    } else {
                        // The keys are copied first, because REMOVED handling removes children
                        // from this root map during the loop.
                        for (String id : new ArrayList<>(rootNode.children.keySet())) {
                            if (DriveIDUtils.isMountID(id)) {
                                observer.changed(REMOVED, new RemoveEvent(id, id, null));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-session observer of the drive and the share manager. It turns share events into drive
     * events, patches the session's tree and list, and buffers size-relevant IDs in pendingUpdates
     * and pendingParents until a timer flushes them as one batch.
     */
    private static class ChangeListener implements DriveObserver, ShareManager.ShareListener {
        private ClientSession session;

        /** Event-specific entity IDs, coalesced per entity ID. */
        @Nonnull
        private final Map<String, String> pendingUpdates = new ConcurrentHashMap<>(50);

        /** Parent IDs whose changes must be propagated up to the current folder. */
        @Nonnull
        private final java.util.Set<String> pendingParents = new ConcurrentHashMap<String, Boolean>().keySet(Boolean.TRUE);

        /**
         * Guards pendingUpdates, pendingParents, flushTask and flushScheduled together, so a flush
         * cannot lose an ID that is added between its snapshot and its clear.
         */
        @Nonnull
        private final Object lock = new Object();

        @Nullable
        private DefaultTimerTask flushTask;
        /**
         * True from scheduling until the flush starts or is cancelled, which keeps one timer per
         * batch.
         */
        private boolean flushScheduled;

        /**
         * @param session the session that receives the events
         */
        public ChangeListener(ClientSession session) {
            this.session = session;
        }

        /**
         * Register as drive and share listener.
         */
        public void attach() {
            Drive drive = DriveHolder.getDrive();
            drive.addObserver(this);
            ShareManager.getInstance().addListener(this);
        }

        public void detach() {
            // Buffered sizes are dropped before unregistering, so no flush fires for a closed
            // session.
            cancelFlush();
            Drive drive = DriveHolder.getDrive();
            drive.removeObserver(this);
            ShareManager.getInstance().removeListener(this);
        }

        @Override
        public void onShareAdded(@Nonnull String shareId) {
            // The share event carries no entry: changed() resolves the share ID and turns the
            // event into CREATED.
            changed(SHARE, new ShareEvent(null, ADD, shareId));
        }

        @Override
        public @Nonnull GUID getUserID() {
            // The session owner, which is also the account every scope of this listener runs in.
            return session.userID;
        }

        @Override
        public void onShareRemoved(@Nonnull String shareId) {
            // changed() turns this into a REMOVED event below SharedWithMe.
            changed(SHARE, new ShareEvent(null, REMOVE, shareId));
        }


        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public <T> void changed(@Nonnull EventType<T> eventType, @Nonnull T eventData) {
            // Nothing is shown before the first loadFolder or startSearch, so events are dropped.
            if (session.folderId == null) {
                return;
            }
            // Events arrive on other threads. The user scope makes permission checks and resolves
            // run as this session's user, and the locale scope keeps sorting and texts in the
            // client's language.
            try (var scope = UserAccountScope.create(session.userID);
                 var l = ClientLocale.scope(session.locale)) {
                // Placed inside an assert, so the debug line and the work of building its string
                // happen only with assertions enabled.
                assert DriveEventSender.logDebug(UserManager.getInstance().getCurrentUserAccount().getDisplayName() + ": Event " + eventType.getKey() + " -> " + (eventData instanceof DriveEntry
                        ? ((DriveEntry) eventData).getName()
                        : eventData.toString()));
                if (eventType == SHARE) {
                    ShareEvent shareEvent = (ShareEvent) eventData;
                    // A share event with an entry first refreshes that entry's content; only an
                    // UPDATE then goes on to the conversion below.
                    if (shareEvent.getEntry() != null) {
                        // as long as the entry is set we have valid content
                        changed(CONTENT_CHANGE, shareEvent.getEntry());
                        if (shareEvent.getType() != UPDATE) {
                            return;
                        }
                    }

                    switch (shareEvent.getType()) {
                        case UPDATE :
                        case ADD : {
                            // ADD and UPDATE resolve the share ID: a missing share drops the
                            // event, ADD becomes CREATED and UPDATE becomes PERMISSION, with the
                            // resolved entry as data.
                            eventData = (T)Drive.getInstance().resolve(shareEvent.getShareID());
                            if (eventData == null) {
                                return;
                            }
                            eventType = shareEvent.getType() == ADD ? (EventType<T>) CREATED : (EventType<T>) PERMISSION;
                            break;
                        }
                        case REMOVE : {
                            // REMOVE becomes a REMOVED event whose parent is SharedWithMe and
                            // whose ID is the share ID.
                            eventData = (T)new RemoveEvent(shareEvent.getShareID(), "SharedWithMe", shareEvent.getShareID());
                            eventType = (EventType<T>) REMOVED;
                            break;
                        }
                        default :
                            throw new IllegalArgumentException("Unexpected value: " + shareEvent.getType());
                    }
                }

                // Size tracking is fed before any early return below, so every tracked event
                // counts toward the folder sizes.
                dispatchToPending(eventType, eventData);

                if (eventType == CREATED) {
                    DriveEntry entrydata = (DriveEntry) eventData;
                    // New folders are added below every tree node that shows their parent.
                    notifyFolderEntries(entrydata);
                }

                // A removal that took the current folder away has already queued a redirect, so
                // nothing more is needed.
                if ((eventType == REMOVED) && removeSubtree(((RemoveEvent) eventData).getId())) {
                    // everything updated already
                    return;
                }
                if (eventType == EventType.REFRESH) {
                    // REFRESH carries a mount GUID; the mount's entry ID is m_ followed by it, and
                    // IDs starting with that prefix are treated as inside the mount.
                    String id = "m_" + ((GUID) eventData).toString();
                    // if this id is already removed, then reload is not possible
                    if (Drive.getInstance().resolve(id) == null) {
                        return;
                    }
                    // If the list shows a folder of that mount, the list is reloaded with the same
                    // window and sorting, or the client is redirected when the folder no longer
                    // exists.
                    if (session.sourceFolderId.startsWith(id)) {
                        DriveEntry folderEntry = Drive.getInstance().resolve(session.folderId);
                        if ((folderEntry != null) && folderEntry.exists()) {
                            ListFolderRequest folderData = new ListFolderRequest(
                                    session.folderId, session.windowSize, session.sortBy, session.ascending,
                                    true);
                            RequestQueue.getInstance()
                                    .enqueue(this.session.pollingID, DriveEventSender.FOLDER_CONTENTS_UPDATE, folderData);
                        } else {
                            RequestQueue.getInstance()
                                    .enqueue(this.session.pollingID, DriveEventSender.REDIRECT, new RedirectEvent(id, null));
                        }
                    }
                    // Each outermost tree node of the mount gets its tree sent again. Descendants
                    // are skipped because false stops the descent at a match, and nodes that no
                    // longer resolve are removed.
                    List<CachedNode> nodes = session.findNodes(node -> node.sourceId.startsWith(id), false);
                    for (CachedNode node : nodes) {
                        DriveEntry entry = Drive.getInstance().resolve(node.id);
                        if (entry != null) {
                            RequestQueue.getInstance()
                                    .enqueue(this.session.pollingID, DriveEventSender.TREE_FOR_ENTRY, entry);
                        } else {
                            removeSubtree(node.id);
                        }
                    }
                    return;
                }
                // The branches below derive the source ID from the event data, either directly or
                // through its entry; data of any other type ends the event.
                DriveEntry entry = null;
                String sourceId;
                Map<String, CachedNode> sourceNodes;
                if ((eventType == MODIFIED) && (eventData instanceof MetaDataChange)) {
                    MetaDataChange metaData = (MetaDataChange) eventData;
                    // Unchanged values and PATH changes are ignored.
                    if (Objects.equals(metaData.getOldValue(), metaData.getNewValue())) {
                        return;
                    }
                    if (metaData.getMetaKey() == MetaData.PATH) {
                        // can be too expensive for some providers and path is seldom used
                        return;
                    }
                    sourceId = metaData.getID();
                    sourceNodes = this.session.nodesBySource.get(sourceId);
                    if (sourceNodes != null) {
                        // Each view node registered for the changed source is resolved by its view
                        // ID and handled on its own.
                        for (String id : sourceNodes.keySet()) {
                            entry = DriveHolder.getDrive().resolve(id);
                            if (metaData.getMetaKey() == MetaData.PARENT_ID) {
                                // Path changed. The path can be used in the tree and unfortunately also in several
                                // entries since a root node of an shared folder list does not have its own id.
                                // The only robust way to handle it, is to rebuild the whole subtree
                                removeSubtree(id);
                                if (entry != null) {
                                    notifyFolderEntries(entry);
                                }

                                // The entry left the listed folder if the old parent is that
                                // folder's view or source ID, and entered it if the new parent is;
                                // both checks run for the same event.
                                String oldParent = (String)metaData.getOldValue();
                                String newParent = (String)metaData.getNewValue();
                                if (  Objects.equals(oldParent, this.session.folderId)
                                    ||Objects.equals(oldParent, this.session.sourceFolderId)) {
                                    sendListChange(id);
                                }
                                if ( (entry != null)
                                     && (Objects.equals(newParent, this.session.folderId)
                                         || Objects.equals(newParent, this.session.sourceFolderId))) {
                                    updateListEntry(entry, null);
                                }
                                // The move is handled with the first node, and the event ends
                                // here.
                                return;
                            }
                            // A view node that no longer resolves ends the event.
                            if (entry == null) {
                                return;
                            }
                            notifyFolderModified(entry);
                        }
                    }
                } else if (eventData instanceof DriveEntry) {
                    entry = (DriveEntry) eventData;
                    sourceId = DriveIDUtils.getSourceID(entry);
                } else if (eventData instanceof String) {
                    sourceId = (String) eventData;
                } else if (eventData instanceof EventType.RemoveEvent) {
                    sourceId = ((RemoveEvent)eventData).getId();
                } else if (eventData instanceof EventType.ThumbnailEvent) {
                    entry = ((ThumbnailEvent)eventData).getEntry();
                    sourceId = DriveIDUtils.getSourceID(entry);
                } else if (eventData instanceof ShareEvent) {
                    entry = ((ShareEvent)eventData).getEntry();
                    sourceId = DriveIDUtils.getSourceID(entry);
                } else {
                    return;
                }

                // Details are pushed only when the selected ID equals the event's source ID and
                // the entry's own ID, so an entry seen under a different view ID gets none.
                if (sourceId.equals(session.selectedId) && (entry != null) && Objects.equals(sourceId, entry.getID())) {
                    RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.ENTRY_DETAILS, entry);
                }

                boolean isVisible = true;
                // Visibility is decided by whether the entry still resolves for this user after
                // the permission change.
                if (eventType == EventType.PERMISSION) {
                    // no longer visible ids
                    DriveEntry entryWithPermission = DriveHolder.getDrive().resolve(sourceId);
                    if ((entry!=null) && !sourceId.equals(entry.getID())) {
                        // resolve by id since this entry can differ from source
                        entryWithPermission = DriveHolder.getDrive().resolve(entry.getID());
                    }
                    isVisible = (entryWithPermission != null);

                    // A change on the current folder or one of its ancestors can affect the whole
                    // view, so it is handled here, and every path through this block returns
                    // before the list patching below.
                    if (session.pathIds.containsKey(sourceId)) {
                        // The permissions on a ancestor folder of the current folder changed.
                        if ((entryWithPermission == null) && removeSubtree(sourceId)) {
                            return;
                        }
                        // For non-administrators the top folder is a special case: its tree is
                        // sent again, and the client is redirected to the current folder's
                        // resolved ID.
                        if ("Drive".equals(sourceId) && !SystemPermissionChecker.isAdministrator()) {

                            RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.TREE_FOR_ENTRY, entryWithPermission);
                            // redirect to the first folder where the user has some permissions
                            if (!session.isSearchMode()) {
                                entryWithPermission = DriveHolder.getDrive().resolve(session.folderId);
                                if (entryWithPermission != null) {
                                    RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.REDIRECT,
                                            new RedirectEvent(entryWithPermission.getID(), null));
                                }
                            }
                        }

                        // Walks from the current folder up to the changed ancestor; the first
                        // folder on the way that has permission entries of its own ends the
                        // handling.
                        entry = DriveHolder.getDrive().resolve(session.folderId);
                        while (entry != null) {
                            if (entry.getID().equals(sourceId)) {
                                // break on search parent that has the permission
                                break;
                            }
                            if (!hasNoPermissions(entry)) {
                                // still permission on the path
                                return;
                            }
                            entry = entry.getParent();
                        }

                        // no more permissions remaining
                        // either navigate up to first folder with permissions or show an error
                        // remove the last folder, eventType does not provide the current folder
                        if (!session.isSearchMode() && (DriveHolder.getDrive().resolve(session.folderId) == null)) {
                            //relocate to home
                            DriveEntry home = DriveHolder.getDrive().resolve("/Home");
                            // The current folder no longer resolves, so the client is sent to the
                            // /Home entry, or to Drive when /Home is missing.
                            RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.REDIRECT,
                                    new RedirectEvent((home != null) ? home.getID() : "Drive", DrivePlugin.MSG_SERVER.getMsg("drive.error.nolongeraccessible")));
                            return;
                        }

                        // The folder is still accessible: cached entries reload, and the whole
                        // folder is sent again with the current window and sorting.
                        session.refreshEntries();

                        // reload the folder to ensure that all permissions are still correct
                        ListFolderRequest folderData = new ListFolderRequest(
                                session.folderId, session.windowSize, session.sortBy, session.ascending, true);
                        RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.FOLDER_CONTENTS_UPDATE, folderData);
                        return;
                    }

                    // The entry still resolves: its tree nodes are refreshed. An entry not cached
                    // yet is added to the list only when its parent is the shown folder, and a
                    // cached one goes on to the list patching below.
                    if (entryWithPermission != null) {
                        notifyFolderEntries(entryWithPermission);
                        CachedDriveEntry cachedEntry = this.session.entriesById.get(sourceId);
                        if (cachedEntry == null) {
                            // newly visible entry: only of interest if it is inside the current folder
                            String parentId = DriveEntryHelper.getParentId(entry);
                            if (!parentId.equals(session.folderId) && !parentId.equals(session.sourceFolderId)) {
                                return;
                            }
                            dispatchEntryEvent(eventType, sourceId, entry, isVisible, cachedEntry);
                            return;
                        }
                    } else {
                        // The entry is no longer visible: its tree nodes go away, and its list row
                        // is removed through dispatchEntryEvent below.
                        removeSubtree(sourceId);
                    }
                }
                // CREATED skips the cache, so a new entry is always placed through getViewId.
                CachedDriveEntry sourceCachedDriveEntry = (eventType == CREATED) ? null : this.session.entriesById.get(sourceId);
                if (sourceCachedDriveEntry != null) {
                    // When the cached view ID differs from the event entry's ID, a removal uses
                    // the cached ID; any other event resolves the entry again by view ID, and a
                    // failed resolve counts as a removal.
                    String id = sourceCachedDriveEntry.getID();
                    // cached entries have precedence
                    // only valid for moved
                    if ((entry == null) || !id.equals(entry.getID())) {
                        if (eventType == REMOVED) {
                            dispatchEntryEvent(REMOVED, id, entry, isVisible, sourceCachedDriveEntry);
                            return;
                        }
                        entry = DriveHolder.getDrive().resolve(id);
                        if (entry == null) {
                            // moved outside of this folder
                            dispatchEntryEvent(REMOVED, id, entry, isVisible, sourceCachedDriveEntry);
                            return;
                        }
                    }
                    dispatchEntryEvent(eventType, id, entry, isVisible, sourceCachedDriveEntry);
                } else if (eventType == CREATED) {
                    // A new entry is mapped to the view ID the client uses and, if needed,
                    // resolved through that view before it is inserted.
                    String viewID = getViewId(entry);
                    if (viewID != null && entry != null) {
                        entry = viewID.equals(entry.getID()) ? entry : DriveHolder.getDrive().resolve(viewID);
                        if (entry != null) {
                            dispatchEntryEvent(eventType, viewID, entry, isVisible, sourceCachedDriveEntry);
                        }
                    }
                }

                // Thumbnail changes are pushed separately only for entries with a recorded
                // conflict.
                if ((eventType == THUMBNAIL) && !session.conflictIds.isEmpty()) {
                    if (session.conflictIds.containsKey(sourceId)) {
                        var guiEntry = (sourceCachedDriveEntry != null) ? sourceCachedDriveEntry.toGuiEntry() :
                                new CachedDriveEntry(entry, session.searchMode).toGuiEntry();
                        RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.THUMBNAIL_UPDATE, guiEntry);
                    }
                }
            } catch (Exception ex) {
                // Exceptions are logged here and do not propagate out of changed().
                DrivePlugin.LOGGER.warn(ex.toString(), ex);
            }
        }

        /**
         * Buffer an event for coalesced processing.
         *
         * @param eventType the event type
         * @param eventData the event data
         * @param <T>       type of the event data
         */
        private <T> void dispatchToPending(@Nonnull EventType<T> eventType, @Nonnull T eventData) {
            // Only structure and content events can change folder sizes. Example: a REMOVED event
            // with parent p puts p into pendingUpdates and pendingParents, then starts the flush
            // timer.
            if (!isTrackedEvent(eventType)) {
                return;
            }
            synchronized (lock) {
                // Track parent IDs: mark parents for removed entries
                if ((eventType == REMOVED) && (eventData instanceof RemoveEvent)) {
                    addChangedId( ((RemoveEvent) eventData).getParentID());
                    addPendingParent(((RemoveEvent) eventData).getParentID());
                }
                else if (eventType == MOVE && eventData instanceof MoveEvent) {
                    // Items have been moved -> changed badge on source and target parent
                    var moveEvent = (MoveEvent)eventData;
                    addChangedId(moveEvent.getOldParentID());
                    addChangedId(moveEvent.getNewParentID());
                    addPendingParent(moveEvent.getOldParentID());
                    addPendingParent(moveEvent.getNewParentID());
                }
                else if ((eventType == MODIFIED) && (eventData instanceof MetaDataChange)) {
                    MetaDataChange metaDataChange = (MetaDataChange) eventData;
                    if (metaDataChange.getMetaKey() == MetaData.PARENT_ID) {
                        addPendingParent(metaDataChange.getOldValue() instanceof String ? (String) metaDataChange.getOldValue() : null);
                        addPendingParent(metaDataChange.getNewValue() instanceof String ? (String) metaDataChange.getNewValue() : null);
                    }
                }
                else if (eventData instanceof DriveEntry) {
                    // For all other entry events: mark the parent for propagation
                    addParentOf((DriveEntry) eventData);
                }
                // Runs under the lock, so the flag check in scheduleFlush cannot race with flush
                // or cancelFlush.
                if (!pendingParents.isEmpty() || !pendingUpdates.isEmpty()) {
                    scheduleFlush();
                }
            }
        }

        /**
         * CREATED, CONTENT_CHANGE, REMOVED, MOVE and MODIFIED are buffered; SHARE, PERMISSION,
         * LOCK, THUMBNAIL and REFRESH are not.
         */
        private static boolean isTrackedEvent(@Nonnull EventType<?> type) {
            return type == EventType.CREATED || type == EventType.CONTENT_CHANGE
                    || type == EventType.REMOVED || type == EventType.MOVE
                    || type == EventType.MODIFIED;
        }

        /**
         * Mark the parent of an entry for getting an update.
         *
         * @param entry the entry that has been changed
         */
        private void addParentOf(@Nonnull DriveEntry entry) {
            // The parent comes from metadata, so an entry without a PARENT_ID value adds nothing.
            addPendingParent(entry.getMetaData(MetaData.PARENT_ID));
        }

        private void addPendingParent(@Nullable String parentId) {
            // Null parents, such as a missing old or new value of a PARENT_ID change, are skipped.
            if (parentId == null) {
                return;
            }
            pendingParents.add(parentId);
            // Matched right away against the current lookups, and again up the parent chain when
            // the flush runs.
            markAffected(parentId);
        }

        private void addChangedId(@Nullable String id) {
            // Keyed by itself, so repeated changes of the same ID collapse into one update.
            if (id == null) {
                return;
            }
            pendingUpdates.put(id, id);
        }

        private void propagateToParents(@Nullable String id) {
            if (id == null) {
                return;
            }
            // Walks up by the size service's parent IDs and marks each level, until it reaches the
            // shown folder or an ID with no parent. Example: a change in c below b below the shown
            // folder a marks c, b and a.
            String parentId = id;
            while (parentId != null) {
                markAffected(parentId);
                if (parentId.equals(session.folderId)) {
                    break;
                }
                DriveEntryInfo parentInfo = StorageUsageService.getInstance().getEntryInfo(parentId);
                parentId = parentInfo.getParentID();
            }
        }

        private void markAffected(@Nonnull String sourceId) {
            // An ID is recorded when it is the shown folder or on its path, a direct child of the
            // shown folder by view or source ID, or a listed entry whose view or source ID
            // matches. The value is always the source ID, which the size lookup uses.
            if (sourceId.equals(session.folderId) || session.pathIds.containsKey(sourceId)) {
                pendingUpdates.put(sourceId, sourceId);
            }
            DriveEntryInfo info = StorageUsageService.getInstance().getEntryInfo(sourceId);

            if ((Objects.equals(info.getParentID(), session.folderId) || (Objects.equals(info.getParentID(), session.sourceFolderId)))) {
                pendingUpdates.put(sourceId, sourceId);
            }
            CachedDriveEntry cached = session.entriesById.get(sourceId);
            if (cached != null) {
                pendingUpdates.put(cached.getID(), sourceId);
            }
            java.util.Set<String> entryIds = session.idsBySource.get(sourceId);
            if (entryIds != null) {
                for (String entryId : entryIds) {
                    pendingUpdates.put(entryId, sourceId);
                }
            }
            for (CachedDriveEntry listed : session.entries) {
                if (sourceId.equals(listed.getID()) || sourceId.equals(listed.getSourceId())) {
                    pendingUpdates.put(listed.getID(), sourceId);
                }
            }
        }

        /**
         * Start the coalesce timer if not already running.
         */
        private void scheduleFlush() {
            // One timer per batch; events that arrive before it fires only add IDs. The task
            // reopens the user and locale scopes, since it runs on the timer's thread.
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
            flushTask = new DefaultTimerTask() {
                @Override
                public void runImpl() {
                    try (var scope = UserAccountScope.create(session.userID);
                         var l = ClientLocale.scope(session.locale)) {
                        flush();
                    }
                }
            };
            // The delay forms the coalescing window, and everything buffered by then goes out
            // together.
            DefaultTimer.getInstance().schedule(flushTask, 2000);
        }

        /**
         * Process all buffered events as coalesced batch.
         *
         * <ol>
         *   <li>Propagate parent IDs to affected folders</li>
         *   <li>Send the folder sizes of the affected entries</li>
         * </ol>
         */
        private void flush() {
            Map<String, String> pUpdates;
            synchronized (lock) {
                // The set is copied and then cleared, so propagateToParents can add to
                // pendingUpdates without touching the set being iterated.
                java.util.Set<String> pParents = new LinkedHashSet<>(pendingParents);
                pendingParents.clear();
                // Propagate parent IDs up the folder chain
                for (String parentId : pParents) {
                    propagateToParents(parentId);
                }
                // The flag is reset before the empty check, so later events schedule a new timer
                // even when this flush sends nothing.
                flushScheduled = false;
                flushTask = null;
                if (pendingUpdates.isEmpty()) {
                    return;
                }
                pUpdates = new LinkedHashMap<>(pendingUpdates);
                pendingUpdates.clear();

            }
            // Size lookups and sending run outside the lock, so new events can buffer in the
            // meantime.
            updateFolderSizes(pUpdates, false);
        }

        /**
         * Cancel any scheduled coalesced flush.
         */
        void cancelFlush() {
            // Drops the timer and everything buffered; called when the list switches folders and
            // on detach.
            synchronized (lock) {
                if (flushTask != null) {
                    flushTask.cancel();
                    flushTask = null;
                }
                flushScheduled = false;
                pendingParents.clear();
                pendingUpdates.clear();
            }
        }

        /**
         * Send the folder nodes of an entry to the clients whose tree shows the parent.
         *
         * @param entry the folder entry
         */
        private void notifyFolderEntries(@Nonnull DriveEntry entry) {
            // The entry's own ID passes only with VIEWER permission; other view IDs are resolved,
            // and only folders are added to the tree.
            for (String id : getAffectedIds(entry)) {
                DriveEntry e;
                if (id.equals(entry.getID())) {
                    if(! DriveHolder.getDrive().getPermissionChecker().hasPermission(id, false, "VIEWER")) {
                        continue;
                    }
                    e = entry;
                } else {
                    e = DriveHolder.getDrive().resolve(id);
                }
                if ((e != null) && e.hasFeature(Folder.class)) {
                    notifyChildFolder(e);
                }
            }
        }

        public Set<String> getAffectedIds(@Nonnull DriveEntry entry) {
            Set<String> entryIds = new HashSet<>();

            // Gives one ID per tree node that shows the entry's parent, and an empty set when the
            // parent is not in the tree.
            @Nonnull String sourceParentId = DriveEntryHelper.getParentId(entry);
            Map<String, CachedNode> nodes = this.session.nodesBySource.get(sourceParentId);
            if (nodes != null) {
                // An entry can be visible inside multiple parent nodes.
                for (Map.Entry<String, CachedNode> parentNodes : nodes.entrySet()) {
                    String viewParentId = parentNodes.getKey();
                    String entryId = mapToView(entry, viewParentId);
                    entryIds.add(entryId);
                }
            }
            return entryIds;
        }

        public @Nullable String getViewId(@Nullable DriveEntry entry) {
            // Null means the client has no row for the entry. If the parent is not the shown
            // folder, the entry is mapped into that folder's view only when its parent is in the
            // tree or is the folder's source ID.
            if (session.folderId == null || entry == null) {
                return null;
            }

            @Nonnull String sourceParentId = DriveEntryHelper.getParentId(entry);
            String viewId = session.folderId;
            if ((viewId != null) && !viewId.equals(sourceParentId)) {
                Map<String, CachedNode> nodes = this.session.nodesBySource.get(sourceParentId);
                if ((nodes != null) || session.sourceFolderId.equals(sourceParentId)) {
                    return mapToView(entry, viewId);
                }
                return null;
            }
            // the event is in the selected folder
            // filter client event for the folder that will be the home folder for all the users
            if ((entry.getMetaData(MetaData.HOMEFOLDER) != null)
                    && !DriveHolder.getDrive().getPermissionChecker().hasPermission(entry.getID(), false, "VIEWER") ) {
                return null;
            }
            return entry.getID();
        }

        /**
         * Builds the ID under which the client sees the entry below viewParentId. It joins the
         * entry's in-mount part with the view parent's mount, link or share base; any other view
         * keeps the entry's own ID.
         */
        private @Nonnull String mapToView(@Nonnull DriveEntry entry, @Nonnull String viewParentId) {
            String entryId;
            String mountIdInId = DriveIDUtils.getInMountID(entry.getID());
            if (DriveIDUtils.isIDinMount(viewParentId)) {
                // mount path from user view requires the mount prefix
                viewParentId = "m_" + DriveIDUtils.getMountRootID(viewParentId);
                entryId = DriveIDUtils.mergeID(viewParentId, mountIdInId);
            } else if (DriveIDUtils.isIDinLink(viewParentId)) {
                String linkRoot = DriveIDUtils.getLinkBaseID(viewParentId);
                entryId = DriveIDUtils.mergeID(linkRoot, mountIdInId);
            } else if (DriveIDUtils.isLink(viewParentId)) {
                // entries inside a link
                entryId = DriveIDUtils.mergeID(viewParentId, mountIdInId);
            } else if ( DriveIDUtils.isIDinShare(viewParentId) || DriveIDUtils.isShareID(viewParentId)) {
                // entries inside a share
                String shareRoot = DriveIDUtils.getShareBaseID(viewParentId);
                entryId = DriveIDUtils.mergeID(shareRoot, mountIdInId);
            } else {
                entryId = entry.getID();
            }
            return entryId;
        }

        /**
         * REMOVED removes the row. PERMISSION removes a cached entry that became invisible and
         * otherwise reloads and reinserts it. LOCK changes nothing. Every other type refreshes the
         * cached copy where its type needs it and then reinserts it.
         */
        private <T> void dispatchEntryEvent(EventType<T> eventType, String id, DriveEntry entry, boolean isVisible, CachedDriveEntry sourceCachedDriveEntry) {
            if (eventType == REMOVED) {
                sendListChange(id);
            } else if (eventType == PERMISSION) {
                if ((sourceCachedDriveEntry != null) && !isVisible) {
                     sendListChange(id);
                } else {
                    if (sourceCachedDriveEntry != null) {
                        // update capabilities
                        sourceCachedDriveEntry.reload();
                    }
                    updateListEntry(entry, sourceCachedDriveEntry);
                }
            } else if (eventType != LOCK) {
                // update or create
                if ((eventType == MODIFIED) && (sourceCachedDriveEntry != null)) {
                    sourceCachedDriveEntry.update(entry);
                }
                if ((eventType == THUMBNAIL) && (sourceCachedDriveEntry != null)) {
                    sourceCachedDriveEntry.loadThumbnails(entry);
                }
                updateListEntry(entry, sourceCachedDriveEntry);
            }
        }

        /**
         * Synchronized on the session, the monitor of fetchWindow and removeEntryChange. The entry
         * is taken out of the sorted list, its new index is found by binary search, and it is
         * reinserted; the client hears only about changes that touch the first windowSize rows.
         * Example: window 50 and 100 entries; an entry at 10 that now sorts to 70 leaves the view,
         * so the client drops it and gets entry 49 at index 49.
         */
        private void updateListEntry(DriveEntry entry, CachedDriveEntry cachedDriveEntry) {
            if (entry == null) {
                return;
            }
            synchronized (this.session) {
                // check whether the entry is part of the list view
                String folderId = this.session.folderId;
                // check if the entry is in the view
                String entryId = entry.getID();
                // The cached entry passed in is ignored and looked up again by the entry's own ID.
                cachedDriveEntry = this.session.entriesById.get(entryId);
                String parentId = DriveEntryHelper.getParentId(entry);
                // An entry without a parent sits at the top and is matched against ROOT.
                if (parentId == null) {
                    parentId = "ROOT";
                }
                // In folder mode an entry whose parent is not the shown folder, and in search mode
                // an entry the search did not find, is only removed from the list.
                if ( !this.session.searchMode && !Objects.equals(folderId, parentId) && !Objects.equals(this.session.sourceFolderId, parentId)
                     || this.session.searchMode && cachedDriveEntry == null) {
                    // Entry is already part of the drive, but not in the current list.
                    sendListChange(entry.getID());
                    return;
                }
                // Entries not in the list get Integer.MAX_VALUE and are treated as new.
                int cachedIndex = (cachedDriveEntry != null) ? this.session.entries.indexOf(cachedDriveEntry) : -1;
                if (cachedIndex < 0) {
                    // mark non existing entries to be added at the end
                    cachedIndex = Integer.MAX_VALUE;
                }
                EntryField.EntryComparator comparator = new EntryField.EntryComparator(this.session.getSortingField(), this.session.ascending);
                if (cachedDriveEntry == null) {
                    try (var l = ClientLocale.scope(session.locale)) {
                        cachedDriveEntry = new CachedDriveEntry(entry, this.session.searchMode);
                    }
                }
                // Removing first keeps the list free of duplicates and gives binarySearch a sorted
                // list.
                if (cachedIndex != Integer.MAX_VALUE) {
                    // remove entry before add again, make search much easier
                    this.session.entries.remove(cachedIndex);
                }
                // find new position for the entry
                @SuppressWarnings("unchecked")
                int newIndex = Collections.binarySearch(this.session.entries, cachedDriveEntry, comparator);
                // binarySearch returns minus the insertion point minus one when the entry is not
                // found; for example -4 becomes index 3.
                if (newIndex < 0)
                    newIndex = -newIndex - 1;
                // Same position: the row is replaced in place, and the client hears about it only
                // inside the window.
                if (newIndex == cachedIndex) {
                    if (cachedIndex >= this.session.windowSize) {
                        // outside the window, the client is not told
                        this.session.entries.add(newIndex, cachedDriveEntry);
                        return;
                    }
                    // replace content
                    this.session.entries.add(newIndex, cachedDriveEntry);
                    RequestQueue.getInstance()
                            .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_THIRD,
                                    new DriveListChanged(this.session.folderId, entry.getID(),
                                            cachedDriveEntry.toGuiEntry(), cachedIndex));
                    return;
                }
                // inside one request, the entry must be added and removed from the lookup map
                this.session.indexEntry(cachedDriveEntry);
                // Every move or insert is indexed just above, while an in-place replacement always
                // concerns an entry already cached. Old and new positions both at or past the
                // window mean nothing visible changes.
                if ((cachedIndex >= this.session.windowSize) && (newIndex >= this.session.windowSize)) {
                    // new window does not care for this entry
                    this.session.entries.add(newIndex, cachedDriveEntry);
                    return;
                }
                this.session.entries.add(newIndex, cachedDriveEntry);

                if (cachedIndex < this.session.windowSize) {
                    // update inside of a window
                    if (newIndex < this.session.windowSize) {
                        // new position inside the window
                        RequestQueue.getInstance()
                                .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_THIRD,
                                         new DriveListChanged(this.session.folderId, entry.getID(),
                                                              cachedDriveEntry.toGuiEntry(), newIndex));
                    } else {
                        // Moved out of the window: the client drops the entry and fills the last
                        // visible row with the entry that slid up.
                        RequestQueue.getInstance()
                                .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_THIRD,
                                        new DriveListChanged(this.session.folderId, entry.getID(),
                                                this.session.entries.get(this.session.windowSize - 1).toGuiEntry(), this.session.windowSize - 1));
                    }
                } else {
                    // update outside
                    String removedId = null;
                    // The entry is new to the window. When the list is longer than the window, the
                    // entry pushed past the last window slot leaves the lookups and its removal goes with
                    // the insert. Otherwise it is a plain add at newIndex.
                    if (this.session.windowSize < this.session.entries.size()) {
                        // Example: window 50 and 51 entries after the insert; entry 50 leaves the
                        // lookups and is sent as removed together with the new row.
                        CachedDriveEntry nextEntry = this.session.entries.get(this.session.windowSize);
                        this.session.removeEntry(nextEntry.getID());
                        removedId = nextEntry.getID();
                    }
                    if (removedId != null) {
                        RequestQueue.getInstance()
                                .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_THIRD,
                                        new DriveListChanged(this.session.folderId, removedId,
                                                cachedDriveEntry.toGuiEntry(), newIndex));
                    } else {
                        // The list fits in the window, so the row is simply added at newIndex.
                        RequestQueue.getInstance()
                                .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_FIRST,
                                        new DriveListChanged(this.session.folderId, cachedDriveEntry.toGuiEntry(), newIndex));
                    }
                }
            }
        }

        private void sendListChange(String id) {
            // Only rows inside the window produce a message.
            DriveListChanged listChangedData = session.removeEntryChange(id);
            if (listChangedData != null) {
                RequestQueue.getInstance()
                        .enqueue(this.session.pollingID, DriveEventSender.LIST_UPDATE_SECOND, listChangedData);
            }
        }

        private void notifyChildFolder(DriveEntry entry) {
            if (!entry.hasFeature(Folder.class)) {
                return;
            }
            // Synchronized on the listener, the same monitor removeSubtree uses.
            synchronized (this) {
                String id = entry.getID();
                String parentId = DriveEntryHelper.getParentId(entry);
                // A folder is sent only when its parent is loaded in the tree and the folder
                // itself is not yet.
                if (!session.isLoadedFolder(parentId) || session.isLoadedFolder(id)) {
                    return;
                }
                RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.TREE_CREATE, entry);
            }
        }

        /**
         * Send updated metadata for a folder to the client.
         *
         * @param entry the folder entry
         */
        private void notifyFolderModified(DriveEntry entry) {
            if (!entry.hasFeature(Folder.class)) {
                return;
            }
            String id = entry.getID();
            // Folders that are not in the tree are ignored.
            if (session.hasNodes(id)) {
                // The entry can have multiple nodes with different IDs
                Map<String, CachedNode> nodeMap = this.session.getNodeMap(id);
                // With several nodes, or a single node whose view ID differs from the source ID,
                // each node is resolved and sent under its own view ID.
                if ((nodeMap != null) && (nodeMap.size() > 1 || (nodeMap.size() == 1 && !nodeMap.containsKey(id)))) {
                    // instead of one update send all available nodes with the correct id
                    for (String nodeId : nodeMap.keySet()) {
                        DriveEntry metaDataEntry = DriveHolder.getDrive().resolve(nodeId);
                        if (metaDataEntry != null) {
                            RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.TREE_MODIFY, metaDataEntry);
                        }
                    }
                } else {
                    RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.TREE_MODIFY, entry);
                }
            }
        }

        /**
         * Remove a sub tree.
         *
         * @param id the id of a node of the subtree.
         * @return true if the removed subtree contains the current folder, the client needs to be rerouted
         */
        private boolean removeSubtree(String id) {
            // Each node registered under id loses its subtree and its link from the parent, and a
            // parent left empty gets null children, meaning not listed. Descendant IDs are sent as
            // deletions only when a single node matched; the matched nodes always are. Returns
            // true after queuing a redirect home when a deleted ID was on the shown folder's path
            // and that folder no longer resolves.
            if (!session.hasNodes(id)) {
                return false;
            }
            Set<String> changedIds = new LinkedHashSet<>();
            Map<String, CachedNode> cNodes = this.session.nodesBySource.get(id);
            if (cNodes != null) {
                synchronized (this) {
                    List<CachedNode> cachedNodes = new ArrayList<>(cNodes.values());
                    boolean broadcastChange = cachedNodes.size() == 1;
                    for (CachedNode cachedNode : cachedNodes) {
                        List<CachedNode> children = new ArrayList<>();
                        collectChildren(cachedNode, children);
                        for (CachedNode cached : children) {
                            if (broadcastChange) {
                                changedIds.add(cached.id);
                            }
                            session.unregisterNode(cached);
                        }
                        changedIds.add(cachedNode.id);
                        session.unregisterNode(cachedNode);
                        if (cachedNode.parent != null) {
                            cachedNode.parent.children.remove(cachedNode.id);
                            if (cachedNode.parent.children.isEmpty()) {
                                cachedNode.parent.children = null;
                            }
                        }
                    }
                }
            } else {
                return false;
            }

            // send changes depending on the locale for sorting reasons
            boolean redirect = false;
            for (String changedId : changedIds) {
                RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.TREE_DELETE, changedId);
                if (!session.isSearchMode() && session.pathIds.containsKey(changedId) && (DriveHolder.getDrive().resolve(session.folderId) == null)) {
                    //relocate to home
                    DriveEntry home = DriveHolder.getDrive().resolve("/Home");
                    RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.REDIRECT,
                            new RedirectEvent((home != null) ? home.getID() : "Drive", DrivePlugin.MSG_SERVER.getMsg("drive.error.nolongeraccessible")));
                    redirect = true;
                }
            }

            return redirect;
        }
        /**
         * True when the entry has no permission entries for either flag value of getPermissions.
         */
        private boolean hasNoPermissions(DriveEntry entry) {
            Permissions permissions = entry.getFeature(Permissions.class);
            return permissions.getPermissions(false).isEmpty() && permissions.getPermissions(true).isEmpty();
        }

        /**
         * Depth-first with parents before children; a null or empty children map ends the walk.
         */
        private void collectChildren(CachedNode node, List<CachedNode> result) {
            if ((node.children == null) || node.children.isEmpty()) {
                return;
            }
            for (CachedNode child : node.children.values()) {
                result.add(child);
                collectChildren(child, result);
            }
        }

        /**
         * Look up folder sizes from the projection and send them as {@link SizeUpdateEntry}.
         */
        private void computeSizes(Map<String, String> pUpdates, boolean retryOnError) {
            // Build sorted list of updates for the client
            Map<String, Long> updatesToSend = new LinkedHashMap<>();
            // Sizes come only from writable entries of known type, and any missing size makes the
            // whole batch retry once through updateFolderSizes; the retry sends the batch as it
            // is, with null for missing sizes. Example: three IDs, one of unknown type: the first
            // pass retries, the second sends two sizes and one null.
            boolean error = false;

            for (Map.Entry<String, String> entry : pUpdates.entrySet()) {
                Long folderSize = null;
                try {
                    // Looked up by the source ID and sent under the client ID that is the map key.
                    DriveEntryInfo fileInfo = StorageUsageService.getInstance().getEntryInfo(entry.getValue());
                    if (!fileInfo.isReadOnly() && (fileInfo.getType() != DriveEntryInfo.EntryType.UNKNOWN)) {
                        folderSize = fileInfo.getSize();
                    }
                } catch (RuntimeException ex) {
                    // Backend size lookup is best-effort; the update must continue without the size.
                    DrivePlugin.LOGGER.warn("Drive folder size is unavailable", ex);
                }
                error |= (folderSize == null);
                updatesToSend.put(entry.getKey(), folderSize);
            }
            if (error && !retryOnError) {
                // try again once
                updateFolderSizes(pUpdates, true);
            } else {
                // send folder sizes
                updatesToSend.forEach((id, size) ->
                        RequestQueue.getInstance().enqueue(this.session.pollingID, DriveEventSender.BATCH_SIZE_UPDATE,
                                new SizeUpdateEntry(id, size)));
            }
        }

        /**
         * Wait for pending folder size updates, then send the sizes.
         */
        private void updateFolderSizes(Map<String, String> pUpdates, boolean retryOnError) {
            // whenCompleteAsync runs the callback on another thread after pending size work
            // finishes, so the user and locale scopes are reopened there; a failed wait is logged
            // and sizes are computed anyway.
            StorageUsageService.getInstance().awaitPending().whenCompleteAsync((result, ex) -> {
                try (var scope = UserAccountScope.create(this.session.userID);
                     var l = ClientLocale.scope(this.session.locale)) {
                    if (ex != null) {
                        DrivePlugin.LOGGER.warn("Drive folder size projection update failed", ex);
                    }
                    computeSizes(pUpdates, retryOnError);
                }
            });
        }
    }

    /**
     * Node of the cached folder tree: id is the ID the client uses, sourceId the underlying entry,
     * and children stays null until listed or after its last child is removed.
     */
    private static class CachedNode {
        private CachedNode parent;

        private String id;

        private String sourceId;

        private Map<String, CachedNode> children;

        /**
         * @param parent    the parent node
         * @param id        the id of the entry
         * @param sourceId  the source id of the entry
         */
        public CachedNode(CachedNode parent, String id, String sourceId) {
            super();
            this.parent = parent;
            this.id = id;
            this.sourceId = sourceId;
        }
    }

    /**
     * Helper to either search or list children
     */
    private abstract static class EntrySource implements Supplier<List<DriveEntry>> {

        /**
         * Set by get() while loading, so it is valid only after get() has run.
         */
        private boolean hasMore = false;

        boolean hasMore() {
            return hasMore;
        }

        void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }
    }

    private static class SearchEntrySource extends EntrySource {

        private String searchText;

        public SearchEntrySource(String searchText) {
            this.searchText = searchText;
        }

        /**
         * At most 250 results are asked for. The Drive root and entries that no longer resolve are
         * left out, and hasMore reflects whether the engine cut the result short.
         */
        public List<DriveEntry> searchEntries() {
            IndexSearchEngine searchEngine = ((ServerDrive)DriveHolder.getDrive()).getSearchObserver().getSearchEngine();
            SearchCommand query = new TextSearchCommandBuilder(searchEngine, searchText).build();
            query.setResultLimit(250);
            SearchResult result = DriveHolder.getDrive().search(query);
            List<DriveEntry> entries = new ArrayList<>();
            Drive drive = DriveHolder.getDrive();
            for (SearchResultEntry searchResult : (List<SearchResultEntry>) (List) result.getEntries()) {
                if ("Drive".equals(searchResult.getId())) {
                    continue;
                }
                DriveEntry entry = drive.resolve((String) searchResult.getId());
                if (entry != null) {
                    entries.add(entry);
                }
            }

            setHasMore(result.isPartialResult());
            return entries;
        }

        public List<DriveEntry> get() {
            return searchEntries();
        }
    }

    private static class FolderEntrySource extends EntrySource {

        private String id;
        private Locale locale;

        public FolderEntrySource(String id, Locale locale) {
            this.id = id;
            this.locale = locale;
        }

        /**
         * Returns null for a missing entry. A non-folder that is not a link root lists its
         * parent's children instead, or returns null when the parent is not a folder; a link root
         * without the folder feature gives an empty list.
         */
        public List<DriveEntry> loadChildren() {
            DriveEntry entry = DriveHolder.getDrive().resolve(id);
            if ((entry == null) || !entry.exists()) {
                return null;
            }
            if (!entry.hasFeature(DriveEntry.FOLDER)) {
                if(!entry.executeFeature(Mount.class, Mount::isLinkRoot, false)) {
                    SharePasswordCheck.checkSharePassword(entry);
                    // no folder and no link root: load the parent folder
                    entry = entry.getParent();
                    if ((entry == null) || !entry.hasFeature(DriveEntry.FOLDER)) {
                        return null;
                    }
                }
            }

            // Children are fetched under the client's locale, like the rest of the list work.
            try (var l = ClientLocale.scope(locale)) {
                Folder folder = entry.getFeature(DriveEntry.FOLDER);
                if (folder == null) {
                    SharePasswordCheck.checkSharePassword(entry);
                    return new ArrayList<>();
                }
                return folder.getChildren();
            }
        }

        public List<DriveEntry> get() {
            return loadChildren();
        }
    }

    /**
     * Polling IDs of one user's open clients, used for broadcasts and for permission refresh; the
     * copy-on-write list lets iteration run without a lock.
     */
    private static class UserSessions {
        private List<String> sessionIds = new CopyOnWriteArrayList<>();

        private GUID userID;
        /**
         * @param userID the user id
         */
        public UserSessions(GUID userID) {
            this.userID = userID;
        }

        public synchronized void addSession(String pollingID) {
            // Duplicates are ignored, so repeated registration keeps a single copy.
            if (sessionIds.contains(pollingID)) {
                return;
            }
            sessionIds.add(pollingID);
        }

        public synchronized void removeSession(String pollingID) {
            sessionIds.remove(pollingID);
        }

        /**
         * helper method for sending some data to all client sessions for one user.
         *
         * @param eventType type of the event
         * @param eventData event parameter
         * @param <Req>                 type of the event parameter
         * @param <Resp>                type of the response data
         */
        public <Req, Resp> void broadcast(DriveEventSender.EventDefinition<Req, Resp> eventType, Req eventData) {
            // Each polling ID gets its own queued copy of the event.
            for (String id : sessionIds) {
                RequestQueue.getInstance().enqueue(id, eventType, eventData);
            }
        }

        public boolean hasNoSessions() {
            return sessionIds.isEmpty();
        }
    }

    /**
     * Created when the class loads; its constructor registers the registry for connection events.
     */
    private static final SessionRegistry INSTANCE = new SessionRegistry();

    /**
     * @return the instance
     */
    public static SessionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Maps each polling ID to its session.
     */
    private Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps each user to the polling IDs of that user's sessions; an entry is removed when its last
     * session closes.
     */
    private Map<GUID, UserSessions> userSessions = new ConcurrentHashMap<>();

    /**
     * internal.
     */
    private SessionRegistry() {
        WebSocketEventHandler.getInstance().addConnectionListener(this);
    }

    /**
     * Sessions are created by openSession once the user is known, not when the connection opens.
     */
    @Override
    public void connectionOpened(String pollingId) {
        // do nothing
    }

    /**
     * @param pollingId the polling id
     * @param userID    the user id
     */
    public void openSession(String pollingId, GUID userID) {
        // A session is created and started before putIfAbsent; if another thread won the race,
        // this one's observer is detached again and the existing session stays.
        if (!sessions.containsKey(pollingId)) {
            ClientSession session = new ClientSession(pollingId, userID);
            session.start();
            if (sessions.putIfAbsent(pollingId, session) != null) {
                session.observer.detach();
            }
        }

        UserSessions userSession = userSessions.get(userID);
        if (userSession == null) {
            synchronized (this) {
                // check for entry another thread added already
                userSession = this.userSessions.get(userID);
                if (userSession == null) {
                    userSession = new UserSessions(userID);
                    userSession.addSession(pollingId);
                }
                userSessions.put(userID, userSession);
            }
        }
        // This block always runs and makes sure the user's list holds the polling ID whatever
        // happened above; addSession ignores duplicates.
        synchronized (this) {
            userSession = userSessions.computeIfAbsent(userID, UserSessions::new);
            userSession.addSession(pollingId);
        }
    }

    @Override
    public void connectionClosed(String pollingId) {
        // Removing the session first means a concurrent openSession creates a new session instead
        // of finding the closing one.
        ClientSession session = sessions.remove(pollingId);
        if (session != null) {
            session.close();
            UserSessions userSession = userSessions.get(session.userID);
            if (userSession != null) {
                userSession.removeSession(pollingId);
                if (userSession.hasNoSessions()) {
                    // Checked again under the registry lock, which openSession also holds while
                    // adding, so a session added in between is not dropped with the user's entry.
                    synchronized (this) {
                        // check for entry another thread removed already
                        if (userSession.hasNoSessions()) {
                            userSessions.remove(session.userID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Run code inside the session scope.
     *
     * @param pollingId the pollingId. May be null
     * @param consumer  the code to run
     */
    public void withSession(@Nullable String pollingId, @Nonnull Consumer<ClientSession> consumer) {
        // A missing session raises the sessionLost client message instead of running the consumer.
        ClientSession session = getSession(pollingId);
        if (session != null) {
            consumer.accept(session);
        } else {
            throw new ClientMessageException(DrivePlugin.MSG_SERVER.getMsg("drive.error.sessionLost"));
        }
    }

    /**
     * @param pollingId the polling id
     * @return the ClientSession
     */
    public @Nullable ClientSession getSession(String pollingId) {
        // A null polling ID gives null, and the debug line runs only with assertions enabled.
        @Nullable ClientSession session = pollingId != null ? sessions.get(pollingId) : null;
        assert session != null || DriveEventSender.logDebug("State is null for pollingID " + pollingId);
        return session;
    }

    /**
     * @return the userIDs
     */
    public @Nonnull List<GUID> getUserIDs() {
        // Snapshot of the users that currently have at least one session.
        return userSessions.keySet().stream().collect(Collectors.toList());
    }

    /**
     * Force all clients of that user to check whether the permissions have been updated.
     *
     * @param userIDs the affected users.
     */
    public void refreshPermissions(@Nonnull List<GUID> userIDs) {
        // Users without sessions, and polling IDs whose session is already gone, are skipped.
        for (GUID userID : userIDs) {
            @Nullable UserSessions userSession = userSessions.get(userID);
            if (userSession == null) {
                continue;
            }
            for (String pollingID : userSession.sessionIds) {
                @Nullable ClientSession session = sessions.get(pollingID);
                if (session == null) {
                    continue;
                }
                session.checkPermissionChange();
            }
        }
    }

    /**
     * helper method for sending some data to all client sessions for one user.
     *
     * @param eventType type of the event
     * @param eventData event parameter
     * @param <Req>     type of the event parameter
     * @param <Resp>    type of the response data
     */
    public <Req, Resp> void sendToUser(GUID userID, DriveEventSender.EventDefinition<Req, Resp> eventType, Req eventData) {
        // A null user means the current account of the calling thread; when there is none, nothing
        // is sent.
        if (userID == null) {
            userID = UserManager.getInstance().getCurrentUserAccountID();
        }
        if (userID == null) {
            return;
        }
        UserSessions userSession = userSessions.get(userID);
        if (userSession != null) {
            userSession.broadcast(eventType, eventData);
        }
    }
}
