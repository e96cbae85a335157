package com.inet.drive.webgui.server.events;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.utils.LimitedCapabilities;
import com.inet.drive.webgui.DriveModule;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.ConnectData;
import com.inet.drive.webgui.server.data.ContextMenuExtensionData;
import com.inet.drive.webgui.server.data.DetailsPanelExtensionDescription;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.data.DriveListChanged;
import com.inet.drive.webgui.server.data.DriveTree;
import com.inet.drive.webgui.server.data.DriveTree.DriveTreeNode;
import com.inet.drive.webgui.server.data.DriveTreeEntryCreated;
import com.inet.drive.webgui.server.data.DriveTreeEntryDelete;
import com.inet.drive.webgui.server.data.DriveTreeEntryModified;
import com.inet.drive.webgui.server.data.FolderListData;
import com.inet.drive.webgui.server.data.FolderListRequest;
import com.inet.drive.webgui.server.data.GetEntryDetailsResponse;
import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.data.ListFolderResponse;
import com.inet.drive.webgui.server.data.ListLayoutData;
import com.inet.drive.webgui.server.data.ListSortingData;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.data.UserOrGroupNameResponse;
import com.inet.drive.webgui.server.data.ViewSettings;
import com.inet.drive.webgui.server.details.DetailsPanelExtension;
import com.inet.drive.webgui.server.details.DetailsPanelExtension.SelectionMode;
import com.inet.drive.webgui.server.details.SelectedEntriesExtension.SelectedEntry;
import com.inet.drive.webgui.server.handler.ListMountConnectionsMethod;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.EntryField;
import com.inet.drive.webgui.server.model.EntryField2;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.state.SessionRegistry.ClientSession;
import com.inet.drive.webgui.server.state.SessionRegistry.ListResult;
import com.inet.drive.webgui.server.utils.ContextMenuRegistry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.SharePasswordCheck;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event sending utility. Composes and sends events via {@link WebSocketEventHandler}
 */
public class DriveEventSender
{


    private static final BooleanSupplier ALWAYS_TRUE = () -> true;

    /**
     * Sent when a client connects. Contains the list layout, the sorting, the view settings, the context menus
     * and the available fields
     */
    public static final EventDefinition<Void, ConnectData> CONNECT = new EventDefinition<>("drive.connect", true, (pollingID, p) -> {
        // Collect information required on client before any action is executed
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        // load the saved list layout
        ListLayoutData layout = null;
        String viewSettings = currentUserAccount.getValue(DriveModule.listLayoutField);
        if (viewSettings != null) {
            try {
                layout = new Json().fromJson(viewSettings, ListLayoutData.class, new HashMap<>());
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
            }
        }
        // Reached with a null layout when nothing is stored or parsing failed, and also when the
        // stored JSON has no field list. The default columns are then name, size and lastmodified.
        if (layout == null || layout.getFields() == null) {
            List<String> layouts = new ArrayList<>();
            layouts.add("name");
            layouts.add("size");
            layouts.add("lastmodified");
            layout = new ListLayoutData(layouts);
        }

        // second layout with the parent path, then the saved sorting
        List<String> fieldList = new ArrayList<>();
        fieldList.add("name");
        fieldList.add("size");
        fieldList.add("lastmodified");
        fieldList.add("parentpath");
        // This layout always adds parentpath to the three default columns and ignores the stored
        // layout.
        ListLayoutData searchResultLayout = new ListLayoutData(fieldList);
        // Without stored sorting, or when it fails to parse, the default-constructed
        // ListSortingData is sent. Parse failures here and below are logged at debug level only.
        String value = currentUserAccount.getValue(DriveModule.listSortingField);
        ListSortingData data = new ListSortingData();
        if (value != null) {
            try {
                data = new Json().fromJson(value, ListSortingData.class);
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
            }
        }

        // set the last saved view settings
        String vsObject = currentUserAccount.getValue(DriveModule.clientSettingsField);
        ViewSettings vs = new ViewSettings();
        if (vsObject != null) {
            try {
                vs = new Json().fromJson(vsObject, ViewSettings.class, new HashMap<>());
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
            }
        }

        ConnectData connectData =
            new ConnectData(layout, searchResultLayout, data, vs, ContextMenuRegistry.getContextMenus().stream().map(c -> new ContextMenuExtensionData(c)).collect(Collectors.toList()));

        // fields sent to the client
        connectData.addField(pluginManager.getSingleInstanceByName(EntryField.class, "name", false));
        connectData.addField(pluginManager.getSingleInstanceByName(EntryField.class, "size", false));
        connectData.addField(pluginManager.getSingleInstanceByName(EntryField.class, "lastmodified", false));
        connectData.addField(pluginManager.getSingleInstanceByName(EntryField2.class, "parentpath", false));
        connectData.addField(pluginManager.getSingleInstanceByName(EntryField2.class, "parentid", false));
        connectData.setMountsActive(ListMountConnectionsMethod.hasMountsAvailable());
        return connectData;

    });


    /**
     * Triggers the initial tree setup in a client GUI, loads the children of root node and saves them to session
     */
    public static final EventDefinition<Void, DriveTree> TREE = new EventDefinition<>("drive.tree", true, (pollingID, p) -> {
        // A null parent lists the top level. These nodes are stored under "ROOT", the same key
        // TREE_CREATE uses for entries without a parent.
        List<DriveTreeNode> children = DriveTree.getChildren(null, true);
        DriveTree tree = new DriveTree(children);
        SessionRegistry.getInstance().withSession(pollingID, session -> session.setChildren("ROOT", children));
        return tree;
    });


    /**
     * Sends the details panel contents for a single selected entry
     */
    public static final EventDefinition<DriveEntry, GetEntryDetailsResponse> ENTRY_DETAILS = new EventDefinition<>("drive.sendentrydetails", true,
        (pollingID, entry) -> {
            if (entry == null) {
                return null;
            }
            List<DetailsPanelExtensionDescription> panelExtension = new ArrayList<>();
            Map<String, Object> values = new HashMap<>();
            collectDetailsPanels(entry, panelExtension, values, (e, b) -> e.getEntryData(entry, b, SelectionMode.singleEntry));
            // Records which entry, at which modification time, the client shows details for.
            // SELECTION_DETAILS does not update this.
            SessionRegistry.getInstance().withSession(pollingID, session -> session.setSelectedId(entry.getID(), entry.getLastModified()));
            return new GetEntryDetailsResponse(new CachedDriveEntry(entry, false).toGuiEntry(), entry.getLastModified(), panelExtension, values);
        });

    /**
     * Similar to {@link #ENTRY_DETAILS}, but for search results.
     */
    public static final EventDefinition<DriveEntry, GetEntryDetailsResponse> ENTRY_DETAILS_SEARCH = new EventDefinition<>("drive.sendentrydetails", true,
        (pollingID, entry) -> {
            // Shares its event name with ENTRY_DETAILS. Only the selection mode and the second
            // CachedDriveEntry flag differ.
            if (entry == null) {
                return null;
            }
            List<DetailsPanelExtensionDescription> panelExtension = new ArrayList<>();
            Map<String, Object> values = new HashMap<>();
            collectDetailsPanels(entry, panelExtension, values, (e, b) -> e.getEntryData(entry, b, SelectionMode.singleEntrySearch));
            SessionRegistry.getInstance().withSession(pollingID, session -> session.setSelectedId(entry.getID(), entry.getLastModified()));
            return new GetEntryDetailsResponse(new CachedDriveEntry(entry, true).toGuiEntry(), entry.getLastModified(), panelExtension, values);
        });

    /**
     * Sends progress states to a client
     */
    public static final EventDefinition<ProgressEvent, ProgressEvent> PROGRESS = new EventDefinition<>("drive.progress", true, (pollingID, event) -> event);

    /**
     * Informs a client about a new transfer
     */
    public static final EventDefinition<ProgressStartEvent, ProgressStartEvent> PROGRESS_START =
        new EventDefinition<>("drive.progress.start", true, (pollingID, event) -> event);

    /**
     * Notifies a client about conflicts
     */
    public static final EventDefinition<ConflictEvent, ConflictEvent> CONFLICTS = new EventDefinition<>("drive.conflicts", true, (pollingID, event) -> event);

    /**
     * Fills panelExtension with one description per extension that applies to the entry and
     * returned its data without throwing. Each non-null result is stored in values under the
     * extension name. Panels keep the order given by the plugin manager.
     */
    private static void collectDetailsPanels(@Nonnull DriveEntry entry, @Nonnull List<DetailsPanelExtensionDescription> panelExtension,
                                             @Nonnull Map<String, Object> values, @Nonnull BiFunction<DetailsPanelExtension, List<String>, Object> getEntryData)
    {
        List<DetailsPanelExtension> extensions = ServerPluginManager.getInstance().get(DetailsPanelExtension.class);

        // Ensure panels are added only when populated correctly
        List<String> errors = new ArrayList<>();
        // Extensions append messages to errors during getEntryData, and thrown exceptions go to
        // errorSet. Merging both into a set drops duplicate messages, so the reported order does
        // not follow the extensions.
        Set<String> errorSet = new HashSet<>();
        extensionLoop: for (DetailsPanelExtension extension : extensions) {
            try {
                // An extension that does not apply adds neither a panel nor an error.
                if (!extension.appliesTo(entry)) {
                    continue extensionLoop;
                }
            } catch (Exception ex) {
                // a failing check skips the panel and reports its error
                errorSet.add(ex.getMessage());
                continue extensionLoop;
            }
            Object data;
            try {
                data = getEntryData.apply(extension, errors);
                if (data != null) {
                    // add data only when it is not null, else skip it
                    values.put(extension.getExtensionName(), data);
                }
            } catch (Exception ex) {
                errorSet.add(ex.getMessage());
                continue extensionLoop;
            }
            // Reached only when both calls succeeded. A null result still adds the panel, just
            // without an entry in values.
            panelExtension.add(new DetailsPanelExtensionDescription(extension.getExtensionName(), extension.getDisplayName(), extension.getDescription()));
        }
        errorSet.addAll(errors);
        // The error key is present only when at least one message was collected, each wrapped as
        // SingleStringData.
        if (!errorSet.isEmpty()) {
            values.put("detailspanel.error", errorSet.stream().map(SingleStringData::new).collect(Collectors.toList()));
        }
    }

    /**
     * Sends details about entries, selected in a folder view
     */
    public static final EventDefinition<List<DriveEntry>, GetEntryDetailsResponse> SELECTION_DETAILS =
        new EventDefinition<>("drive.sendeselectiondetails", true, (pollingID, selected) -> {
            if (selected == null || selected.isEmpty()) {
                return null;
            }
            // The parent of the first selected entry is taken as the parent of the whole
            // selection.
            DriveEntry parent = selected.get(0).getParent();
            // A selection whose parent lies outside the drive gets no details.
            if (!DriveEntryHelper.isInDrive(parent)) {
                return null;
            }
            DriveEntry entry = new SelectedEntry(parent, selected);
            List<DetailsPanelExtensionDescription> panelExtension = new ArrayList<>();
            Map<String, Object> values = new HashMap<>();
            collectDetailsPanels(entry, panelExtension, values, (e, b) -> e.getEntryData(entry, b, SelectionMode.multiSelection));
            return new GetEntryDetailsResponse(new CachedDriveEntry(entry, false).toGuiEntry(), entry.getLastModified(), panelExtension, values);
        });

    /**
     * Sends the tree nodes from the first folder already loaded in the session down to the given entry
     */
    public static final EventDefinition<DriveEntry, DriveTree> TREE_FOR_ENTRY = new EventDefinition<>("drive.tree", (pollingID, p) -> {
        // Without a session there are no loaded folders to stop at, so nothing is sent.
        ClientSession session = SessionRegistry.getInstance().getSession(pollingID);
        if (!DriveEntryHelper.isInDrive(p) || session == null) {
            return null;
        }
        String rootNode = p.getID();
        // entry to  select
        DriveEntry origin = p;

        // set the root node for nodes to be sent to client
        List<DriveTreeNode> children = DriveTree.getChildren(origin, true);

        // up-populate tree to parent until entry as root is found
        while (!session.isLoadedFolder(rootNode)) {
            // go one layer up
            origin = origin.getParent();

            // if origin is null, nothing else to do
            if (origin == null) {
                // Past the top, the last level fetched becomes the root even though the session
                // has not loaded it.
                break;
            } else {
                // Each pass replaces children with the parent's children and grafts the subtree
                // built so far onto the matching node. For example, with entry C in B in A and
                // only A loaded, the walk starts with C's children, then lists B with C expanded,
                // then lists A with B expanded. The tree is sent rooted at A. If no sibling
                // matches, the subtree built so far is dropped, but the walk still moves up.
                List<DriveTreeNode> siblings = DriveTree.getChildren(origin, true);
                // find the node with expanded id and add to its children
                for (DriveTreeNode child : siblings) {
                    if (child.getId().equals(rootNode)) {
                        child.setChildren(children);
                        break;
                    }
                }
                rootNode = origin.getID();
                children = siblings;

            }
        }
        DriveTree tree;
        // The tree carries the folder it starts at and the id of the entry to select. The session
        // records the sent children under that same folder id.
        tree = new DriveTree(rootNode, p.getID(), children);
        session.setChildren(rootNode, children);
        return tree;
    });

    /**
     * Sends the contents of a folder
     */
    public static final EventDefinition<ListFolderRequest, ListFolderResponse> FOLDER_CONTENTS_UPDATE =
        new EventDefinition<>("drive.folderContents", (pollingID, p) -> {

            ClientSession session = SessionRegistry.getInstance().getSession(pollingID);
            if (session == null) {
                return null;
            }
            String id = p.getId();
            ListResult result;
            // Each failure becomes an error response for the requested id rather than an
            // exception. Only the share password case sets the flag for a password request, and
            // only unexpected exceptions are logged.
            try {
                result = session.loadFolder(id, p.getWindowSize(), p.getSortBy(), p.isAscending(), p.isReload());
            } catch (SharePasswordCheck.SharePasswordRequiredException e) {
                return new ListFolderResponse(e.getMessage(), id, true);
            } catch (ClientMessageException e) {
                return new ListFolderResponse(e.getMessage(), id);
            } catch (DriveIOException e) {
                return new ListFolderResponse(e.getMessage(), id);
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
                return new ListFolderResponse(e.getMessage(), id);
            }

            List<DriveGuiEntry> entries = result.getEntries().stream().map(CachedDriveEntry::toGuiEntry).collect(Collectors.toList());
            List<ContextMenuExtension> contextMenus = ContextMenuRegistry.getContextMenus();
            List<Integer> showForMultiSelect = new ArrayList<>();
            // The multi-selection checks below are asked with the listed folder.
            DriveEntry entry = DriveHolder.getDrive().resolve(result.getParentId());

            // determine indices of those context menus, that
            // can be used in a multi selection for the client to show them in the context menu
            int index = 0;
            for (ContextMenuExtension contextMenuExtension : contextMenus) {
                try {
                    if (contextMenuExtension.addForMultiSelection(entry)) {
                        showForMultiSelect.add(index);
                    }
                } catch (Throwable e) {
                    if (DrivePlugin.LOGGER.isDebug()) {
                        DrivePlugin.LOGGER.debug(e);
                    }
                }
                index++;
            }

            // The filter given below returns true when two requests differ in id, sort field or
            // sort direction. Requests that differ only in window size or reload flag compare as
            // false. This response passes -1 where FOLDER_CONTENTS_PAGE passes result.getTotal().
            return new ListFolderResponse(entries, id, result.getParentId(), result.hasMore(), -1, result.getCapabilities(), result.hasExtraFeature(),
                result.isSynchronizable(), result.isReplace(), showForMultiSelect);
        }, (a, b) -> !Objects.equals(a.getId(), b.getId()) || !Objects.equals(a.getSortBy(), b.getSortBy()) || a.isAscending() != b.isAscending());

    /**
     * Sends a list of entries together with their total count
     */
    public static final EventDefinition<ListFolderRequest, ListFolderResponse> FOLDER_CONTENTS_PAGE =
        new EventDefinition<>("drive.folderContents", (pollingID, data) -> {
            ClientSession session = SessionRegistry.getInstance().getSession(pollingID);
            if (session == null) {
                return null;
            }
            String id = data.getId();

            // Unlike FOLDER_CONTENTS_UPDATE, failures here are not caught. sendEvent turns them
            // into an error event.
            ListResult result =
                session.startSearch(id, data.getWindowSize(), data.getSortBy(), data.isAscending());
            List<DriveGuiEntry> entries = result.getEntries().stream().map(CachedDriveEntry::toGuiEntry).collect(Collectors.toList());

            List<ContextMenuExtension> contextMenus = ContextMenuRegistry.getContextMenus();

            List<Integer> showForMultiSelect = new ArrayList<>();
            // determine indices of those context menus, that
            // can be used in a multi selection for the client to show them in the context menu
            for (int i = 0; i < contextMenus.size(); i++) {
                try {
                    // A search result has no single parent folder, so each menu is asked with
                    // null.
                    if (contextMenus.get(i).addForMultiSelection(null)) {
                        showForMultiSelect.add(i);
                    }
                } catch (Throwable e) {
                    DrivePlugin.LOGGER.debug(e);
                }
            }
            // no folder capabilities for this list
            LimitedCapabilities capabilities = new LimitedCapabilities();
            // The requested id is also given as the parent id, and LimitedCapabilities takes the
            // place of folder capabilities.
            ListFolderResponse folderContents =
                new ListFolderResponse(entries, id, id, result.hasMore(), result.getTotal(), capabilities, result.hasExtraFeature(), result.isSynchronizable(),
                    result.isReplace(), showForMultiSelect);
            // Marks the total as truncated when the result is only partial.
            folderContents.setTotalTruncated(result.isPartial());
            return folderContents;
        });

    /**
     * Sends a single entry resolved from the session
     */
    public static final EventDefinition<SingleIDData, DriveGuiEntry> SINGLE_ENTRY = new EventDefinition<>("drive.singleentry", true, (pollingID, p) -> {
        ClientSession session = SessionRegistry.getInstance().getSession(pollingID);

        if (session == null) {
            return null;
        }
        // Only entries already cached in the session are found. Anything else sends nothing.
        CachedDriveEntry entry = session.resolveEntry(p.getId());
        return entry != null ? entry.toGuiEntry() : null;
    });

    /**
     * Sends the display name of a group
     */
    public static final EventDefinition<String, UserOrGroupNameResponse> GROUP_NAME = new EventDefinition<>("drive.userorgroupname", true, (pollingID, g) -> {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup(GUID.valueOf(g));
        String name;
        // A missing group still gets a response with the fixed text below, so the request is
        // always answered.
        if (group != null) {
            name = UsersAndGroups.getFullGroupDisplayName(group);
        } else {
            // the group does not exist
            name = "<deleted group>";
        }
        // USER_NAME uses the same event name, and the type string tells the two apart.
        return new UserOrGroupNameResponse(g, "group", name);
    });

    /**
     * Sends the display name of a user
     */
    public static final EventDefinition<String, UserOrGroupNameResponse> USER_NAME = new EventDefinition<>("drive.userorgroupname", true, (pollingID, g) -> {
        UserAccount userAccount = UserManager.getInstance().getUserAccount(GUID.valueOf(g));
        String name;
        if (userAccount != null) {
            name = userAccount.getDisplayName();
        } else {
            // the user does not exist
            name = "<deleted user>";
        }
        return new UserOrGroupNameResponse(g, "user", name);
    });

    /**
     * This event is called when a parent id needs to be resolved to its details
     */
    public static final EventDefinition<SingleIDData, DriveGuiEntry> PARENT_ENTRY = new EventDefinition<>("drive.parententry", true, (pollingID, data) -> {
        ClientSession session = SessionRegistry.getInstance().getSession(pollingID);
        final DriveEntry entry = Drive.getInstance().resolve(data.getId());
        if (session == null || entry == null || !entry.exists()) {
            return null;
        }
        // resolve actual folder entry
        DriveEntry parent = entry.getParent();
        if (parent == null || !parent.exists()) {
            return null;
        }

        // The session's cached copy of the parent is preferred. Otherwise a new one is built with
        // the same false flag as ENTRY_DETAILS.
        CachedDriveEntry cachedDriveEntry = session.resolveEntry(parent.getID());
        if (cachedDriveEntry == null) {
            cachedDriveEntry = new CachedDriveEntry(parent, false);
        }
        return cachedDriveEntry.toGuiEntry();
    });
    /**
     * This event is called when a tree node needs to be modified
     */
    public static final EventDefinition<DriveEntry, DriveTreeEntryModified> TREE_MODIFY = new EventDefinition<>("drive.tree.modify", (pollingID, entry) -> {
        DriveEntry parent = entry.getParent();
        String id = entry.getID();

        // The sibling order decides previousId. It is the id of the node just before the entry, or
        // null when the entry comes first.
        List<DriveTreeNode> siblings = DriveTree.getChildren(parent, false);

        String previousId = null;
        DriveTreeNode current = null;

        // find node to be modified and its previous sibling
        for (DriveTreeNode c : siblings) {
            if (c.getId().equals(id)) {
                current = c;
                break;
            }
            previousId = c.getId();
        }

        // An entry that is not among the tree nodes sends nothing.
        if (current == null) {
            return null;
        }

        return new DriveTreeEntryModified(current, DriveEntryHelper.getParentId(entry), previousId);
    });

    /**
     * This event is called when a tree node needs to be deleted
     */
    public static final EventDefinition<String, DriveTreeEntryDelete> TREE_DELETE = new EventDefinition<>("drive.tree.deleted", (pollingID, id) ->
        new DriveTreeEntryDelete(id));

    /**
     * This event is called when a tree node needs to be added
     */
    public static final EventDefinition<DriveEntry, DriveTreeEntryCreated> TREE_CREATE = new EventDefinition<>("drive.tree.created", (pollingID, entry) -> {
        DriveEntry parent = entry.getParent();
        ClientSession session = SessionRegistry.getInstance().getSession(pollingID);
        if (session == null) {
            return null;
        }
        // Entries without a parent are filed under "ROOT", the key TREE uses for the top level.
        String expandedId = parent != null ? parent.getID() : "ROOT";
        // Top-level entries always count as visible.
        boolean isVisible = parent == null || session.isListed(expandedId);
        List<DriveTreeNode> siblings = DriveTree.getChildren(parent, isVisible);

        // Only folders appear in the tree, so other entries send nothing.
        if (!entry.hasFeature(Folder.class)) {
            return null;
        }

        // placeholder node while the parent is not listed
        if (!isVisible) {
            // The placeholder is sent under the parent id with no previous sibling, and the
            // session is left unchanged.
            DriveTreeNode loading =
                new DriveTreeNode(DrivePlugin.MSG_SERVER.getMsg("drive.tree.loading"), "LOADING_ID", "LOADING_ID", DriveGuiEntry.EntryType.FOLDER, null);
            return new DriveTreeEntryCreated(loading, expandedId, null);
        }

        String previousId = null;
        DriveTreeNode current = null;

        // find node to be added and its previous sibling
        for (DriveTreeNode c : siblings) {
            if (c.getId().equals(entry.getID())) {
                current = c;
                break;
            }
            previousId = c.getId();
        }

        if (current == null) {
            return null;
        }
        // The node is recorded in the session only after it was found among the siblings.
        session.addNode(expandedId, current);
        return new DriveTreeEntryCreated(current, expandedId, previousId);
    });
    /**
     * Sends a change of entries in a shown folder
     */
    public static final EventDefinition<DriveListChanged, DriveListChanged> LIST_UPDATE_FIRST = new EventDefinition<>("drive.list.updateentry", (pollingID, p) -> p);

    /**
     * Sends a change of entries in a shown folder
     */
    public static final EventDefinition<DriveListChanged, DriveListChanged> LIST_UPDATE_SECOND = new EventDefinition<>("drive.list.updateentry", (pollingID, p) -> p);

    /**
     * Sends a change of entries in a shown folder
     */
    public static final EventDefinition<DriveListChanged, DriveListChanged> LIST_UPDATE_THIRD = new EventDefinition<>("drive.list.updateentry", (pollingID, p) -> p);

    /**
     * This event is called when the location chooser is opened and loads all entries for the requested folder
     */
    public static final EventDefinition<FolderListRequest, FolderListData> LOCATION_CHOOSER_DATA =
        new EventDefinition<>("drive.locationchooser.data", true, (pollingID, p) -> {
            String id = p.getId();
            // Any exception from building the list becomes an error response for the requested id.
            // Only exceptions other than ClientMessageException are logged.
            DriveEntry entry = Drive.getInstance().resolve(id);

            try {
                return FolderListData.buildFromFolder(entry, id, p.isListRoots(), p.isListShares());
            } catch (ClientMessageException e) {
                return new FolderListData(e.getMessage(), id);
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug(e);
                return new FolderListData(e.getMessage(), id);
            }
        });

    /**
     * Sends a redirect to the client
     */
    public static final EventDefinition<RedirectEvent, RedirectEvent> REDIRECT = new EventDefinition<>("drive.redirect", true, (pollingID, p) -> p);

    /**
     * Sends a reload request to the client
     */
    public static final EventDefinition<RedirectEvent, RedirectEvent> RELOAD = new EventDefinition<>("drive.reload", true, (pollingID, p) -> p);

    /**
     * Sends a close message with the given text to the client
     */
    public static final EventDefinition<String, SingleStringData> RESOLVE_CLOSE = new EventDefinition<>("drive.resolve.close", true, (pollingID, s) -> new SingleStringData(s));

    /**
     * Sends an error message to the client
     */
    public static final EventDefinition<String, SingleStringData> ERROR = new EventDefinition<>("drive.error", true, (pollingID, s) -> new SingleStringData(s));

    /**
     * Sends an entry with an updated thumbnail to the client
     */
    public static final EventDefinition<DriveGuiEntry, DriveGuiEntry> THUMBNAIL_UPDATE = new EventDefinition<>("drive.thumbnailUpdate", true,
        (pollingID, s) -> s);

    /**
     * Sends size updates for several entries at once
     */
    public static final EventDefinition<SizeUpdateEntry, SizeUpdateEntry> BATCH_SIZE_UPDATE =
        new EventDefinition<>("drive.list.batchsizeupdate", false, (pollingID, p) -> p);

    /**
     * This event defines send methods and their signatures, as well as handling of the parameters to be sent
     *
     * @param <Parameters>
     * @param <Response>
     */
    public static class EventDefinition<Parameters, Response>
    {
        private String name;

        private BiFunction<String, Parameters, Response> handler;

        /**
         * Null means no filter, and filter() then returns false.
         */
        private BiFunction<Parameters, Parameters, Boolean> filter;

        /**
         * Creates a new event definition
         *
         * @param name    event name
         * @param handler handler invoked on server side to handle a preconfigured event
         */
        public EventDefinition(String name, BiFunction<String, Parameters, Response> handler)
        {
            this(name, handler, null);
        }

        /**
         * Creates a new event definition
         *
         * @param name        event name
         * @param noFiltering if true, a filter that always returns true is set; otherwise no filter is set
         * @param handler     handler invoked on server side to handle a preconfigured event
         */
        public EventDefinition(String name, boolean noFiltering, BiFunction<String, Parameters, Response> handler)
        {
            this.name = name;
            this.handler = handler;
            // With noFiltering true, the filter returns true for any two parameters. With false,
            // this behaves like the two-argument constructor.
            this.filter = noFiltering ? (pollingId, p) -> Boolean.TRUE : null;
        }

        /**
         * Creates a new event with a specified filter
         *
         * @param name    event name
         * @param handler handler invoked on server side to handle a preconfigured event
         * @param filter  filter comparing two parameter values
         */
        public EventDefinition(String name, BiFunction<String, Parameters, Response> handler, BiFunction<Parameters, Parameters, Boolean> filter)
        {
            this.name = name;
            this.handler = handler;
            this.filter = filter;
        }

        /**
         * Invokes the handler to process incoming data
         *
         * @param pollingId polling ID of connection this event was received via
         * @param request   to be processed
         * @return result
         */
        public Response invoke(String pollingId, Parameters request)
        {
            // A null result makes sendEvent send nothing.
            return handler.apply(pollingId, request);
        }

        /**
         * Provides the event name
         *
         * @return event name, never null.
         */
        public @Nonnull
        String getName()
        {
            return name;
        }

        /**
         * Check if this event has a filter
         *
         * @return true, if a filter is set
         */
        public boolean hasFilter()
        {
            return filter != null;
        }

        @Override
        public String toString()
        {
            return getName();
        }

        /**
         * Applies the filter of this event definition to two parameter values
         *
         * @param oldParam first parameter
         * @param newParam second parameter
         * @return false if no filter is set, else whether the filter returned true
         */
        public boolean filter(Parameters oldParam, Parameters newParam)
        {
            if (filter == null) {
                return false;
            }
            // Boolean.TRUE.equals also turns a null result from the filter into false.
            return Boolean.TRUE.equals(filter.apply(oldParam, newParam));
        }

    }

    private static WebSocketEventHandler DEFAULT_HANDLER;

    private WebSocketEventHandler eventHandler;

    private String pollingID;

    /**
     * Create a new event sender with a "default" {@link WebSocketEventHandler}.
     *
     * @param pollingID polling ID
     */
    public DriveEventSender(@Nonnull String pollingID)
    {
        this(null, pollingID);
    }

    /**
     * Create a new event sender with a custom {@link WebSocketEventHandler}
     *
     * @param eventHandlerCustom custom handler. May be null to treat it as a default handler
     * @param pollingID          polling ID
     */
    public DriveEventSender(@Nullable WebSocketEventHandler eventHandlerCustom, @Nonnull String pollingID)
    {
        // Checked only when assertions are enabled.
        assert pollingID != null : "Sending a message requires a polling ID";
        this.pollingID = pollingID;
        // A set DEFAULT_HANDLER takes precedence even over a custom handler passed in.
        if (DEFAULT_HANDLER != null) {
            eventHandler = DEFAULT_HANDLER;
        } else {
            if (eventHandlerCustom == null) {
                eventHandlerCustom = WebSocketEventHandler.getInstance();
            }
            eventHandler = eventHandlerCustom;
        }
    }

    /**
     * Composes a new event from given definition
     *
     * @param event         definition
     * @param p             event to be sent
     * @param hasConnection checked before the event is sent; nothing is sent if it returns false
     * @param <Parameters>  event data
     * @param <Response>    the data to be RETURNED to client. Might be different from sent
     */
    public <Parameters, Response> void sendEvent(EventDefinition<Parameters, Response> event, Parameters p, @Nonnull BooleanSupplier hasConnection)
    {
        String name = event.getName();
        @Nullable
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        eventHandler.sendEvent(pollingID, () -> {
            Object data;
            String eventName = name;
            try {
                // A null captured user skips the switch, so the handler runs as whichever user is
                // current.
                if (currentUserAccountID != null && !currentUserAccountID.equals(UserManager.getInstance().getCurrentUserAccountID())) {
                    // Try-with-resources closes the scope even when the handler throws.
                    try (UserAccountScope scope = UserAccountScope.create(currentUserAccountID)) {
                        data = event.invoke(pollingID, p);
                    }
                } else {
                    data = event.invoke(pollingID, p);
                }
            } catch (Throwable e) {
                if (e instanceof ClientMessageException) {
                    // a ClientMessageException is logged at debug level only; its message is sent with the error event
                    DrivePlugin.LOGGER.debug(e);
                } else {
                    DrivePlugin.LOGGER.warn(e);
                }
                // Any failure is sent as an error event instead. Its name replaces the original
                // event name, and its data carry a user-friendly message.
                data = ERROR.invoke(pollingID, StringFunctions.getUserFriendlyErrorMessage(e));
                eventName = ERROR.getName();
            }
            // hasConnection is asked only after the handler ran. Handler side effects such as
            // session updates happen even when nothing is sent, and a null result from any handler
            // also sends nothing.
            if (data != null && hasConnection.getAsBoolean()) {
                // logDebug always returns true, so this assert never fails. The message is built
                // and logged only when assertions are enabled.
                assert logDebug("Send: " + eventName + ", " + data);
                return new WebSocketEventData(eventName, data);
            }
            return null;
        });
    }

    /**
     * Returns true so it can be called inside an assert statement.
     */
    public static boolean logDebug(String message)
    {
        if (DrivePlugin.LOGGER.isDebug()) {
            DrivePlugin.LOGGER.debug(message);
        }
        return true;
    }

}
