/*
 * Dashboard widget that lists broken mounts and broken drive links, shown as a table, a count, a
 * traffic light or a grouped chart. A scan runs under a privileged account scope: it checks every
 * displayable mount and every link entry found in the search index, and caches the result in a
 * snapshot. While at least one widget instance is registered, the class observes the drive, and
 * removal events filter the cached snapshot and push the new result without rescanning. Per-widget
 * timers can rescan periodically. Results go to each connection's registration with that
 * registration's own settings. Lock order is widgets, then lock2 or refreshers.
 */
package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.dashboard.DriveWidgetUtils.MountStatus;
import com.inet.drive.server.dashboard.DriveWidgetUtils.MountStatusLevel;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides dashboard values for broken mounts and links.
 */
public class BrokenLinksWidget extends AbstractDriveWidget implements DriveObserver {

    /**
     * Monitor guarding snapshot, pendingIds and runningScans; it is taken inside the widgets lock
     * (register, unregister) but never the other way round.
     */
    private final Object lock2 = new Object();
    /**
     * One periodic refresher per widget id, shared by all connections showing that widget; guarded
     * by its own monitor.
     */
    private final Map<GUID, WidgetRefresher> refreshers = new HashMap<>();

    /**
     * One entry per connection and widget, holding a copy of the definition. Compound checks such
     * as isEmpty followed by put are done while synchronized on the map.
     */
    private final Map<ClientWidgetKey, DashboardWidgetDefinition> widgets = new ConcurrentHashMap<>();

    /** Cached result of the last scan; {@code null} until the first scan. */
    @Nullable
    private BrokenLinkList snapshot;

    /**
     * Ids of entries that were removed since the last scan. A removed entry can never become valid
     * again, so it is filtered out of {@link #snapshot} incrementally instead of re-running the
     * whole scan (see {@link #onEntryRemoved}). Guarded by {@link #lock2} together with
     * {@link #snapshot}.
     */
    private final Set<String> pendingIds = new LinkedHashSet<>();

    /** Number of scans currently running in {@link #snapshotLinks}. Guarded by {@link #lock2}. */
    private int runningScans;

    /**
     * Passes the widget's message key and icon to the shared drive widget base.
     */
    public BrokenLinksWidget() {
        super("drive.dashboard.widget.brokenlinks", "diskspace_broken.svg");
    }

    /**
     * Only users with the configuration permission can add this widget.
     */
    @Override
    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    @Override
    public void register(@Nonnull String userConnectionID, @Nonnull DashboardWidgetDefinition widget) {
        // The same widget id can be registered by several connections, so the key combines
        // connection and widget id.
        ClientWidgetKey key = new ClientWidgetKey(userConnectionID, widget.getID());
        synchronized (widgets) {
            boolean firstInstance = widgets.isEmpty();
            widgets.put(key, widget.copy());
            // Clearing the snapshot before observing means the first client never sees a result
            // from an earlier observation period, which may have missed removals.
            if (firstInstance) {
                // first visible instance: start on a fresh scan and observe entries removed from now on
                clearState();
                Drive.getInstance().addObserver(this);
            }
        }
        // Refresher handling runs outside the widgets lock; it only needs the refreshers monitor.
        updateRefresher(widget);
        // The initial send runs asynchronously and triggers a full scan. Its result goes only to
        // this connection.
        scheduleSend(key, widget.getSettings());
    }

    @Override
    public void unregister(@Nonnull String userConnectionID, @Nonnull DashboardWidgetDefinition widget) {
        GUID widgetID = widget.getID();
        synchronized (widgets) {
            widgets.remove(new ClientWidgetKey(userConnectionID, widgetID));
            // The refresher is shared per widget id, so it is cancelled only when no other
            // connection still shows this widget.
            if (widgets.keySet().stream().noneMatch(key -> widgetID.equals(key.widgetID()))) {
                removeRefresher(widgetID);
            }
            // When the last instance goes away, observing stops and the cache is dropped, so no
            // stale snapshot survives until the next register.
            if (widgets.isEmpty()) {
                Drive.getInstance().removeObserver(this);
                clearState();
            }
        }
    }

    /**
     * Reports whether any connection still has an instance registered.
     */
    @Override
    public boolean isValid() {
        synchronized (widgets) {
            return !widgets.isEmpty();
        }
    }

    /**
     * Keep {@link #snapshot} up to date: a removed entry can never become valid again, so drop it
     * from the cached result instead of rescanning. Added entries are only counted on the next scan.
     */
    @Override
    public <T> void changed(@Nonnull EventType<T> event, @Nonnull T data) {
        // Only removals are handled. The event data is cast to RemoveEvent, so this relies on
        // REMOVED events carrying that type.
        if (event == EventType.REMOVED) {
            onEntryRemoved(((EventType.RemoveEvent)data).getId());
        }
    }

    private void onEntryRemoved(@Nonnull String id) {
        BrokenLinkList updated;
        synchronized (lock2) {
            // The id is recorded even when a snapshot exists, because a scan already running has
            // read the drive before this removal and must filter it out when it finishes.
            pendingIds.add(id);
            if (snapshot == null) {
                return; // next scan picks the change up
            }
            // withoutId returns the same instance when no row matched, so the identity check below
            // detects "nothing to update" without comparing lists.
            BrokenLinkList filtered = withoutId(snapshot, id);
            if (filtered == snapshot) {
                return; // was not a broken entry
            }
            snapshot = filtered;
            updated = filtered;
        }
        // Pushed after leaving lock2, because copyWidgets takes the widgets lock and register
        // takes widgets before lock2; taking them here in the opposite order would reverse that.
        pushLinkSummary(updated);
    }

    /**
     * Resets the cache and recorded removals together under lock2, so a later scan starts from an
     * empty removal set.
     */
    private void clearState() {
        synchronized (lock2) {
            snapshot = null;
            pendingIds.clear();
        }
    }

    /**
     * Sends an already computed list to every registered instance, each rendered with its own
     * settings; the work runs on the common pool so the observer callback returns quickly.
     */
    private void pushLinkSummary(@Nonnull BrokenLinkList links) {
        // A copy is taken so sending does not hold the widgets lock; instances registered after
        // the copy get their data from their own initial send.
        Map<ClientWidgetKey, DashboardWidgetDefinition> targets = copyWidgets();
        if (targets.isEmpty()) {
            return;
        }
        ForkJoinPool.commonPool().execute(() -> {
            for (var entry : targets.entrySet()) {
                sendWidget(entry.getKey(), entry.getValue().getSettings(), links);
            }
        });
    }

    /**
     * Snapshot of all registrations, taken under the lock so iteration is not affected by
     * concurrent register or unregister.
     */
    private @Nonnull Map<ClientWidgetKey, DashboardWidgetDefinition> copyWidgets() {
        synchronized (widgets) {
            return new HashMap<>(widgets);
        }
    }

    /**
     * Collects every connection's registration of one widget id; used by the refresher timer to
     * send one scan result to all of them.
     */
    private @Nonnull Map<ClientWidgetKey, DashboardWidgetDefinition> widgetsFor(@Nonnull GUID widgetID) {
        Map<ClientWidgetKey, DashboardWidgetDefinition> matching = new HashMap<>();
        synchronized (widgets) {
            for (var entry : widgets.entrySet()) {
                if (widgetID.equals(entry.getKey().widgetID())) {
                    matching.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return matching;
    }

    private boolean hasWidget(@Nonnull GUID widgetID) {
        synchronized (widgets) {
            return widgets.keySet().stream().anyMatch(key -> widgetID.equals(key.widgetID()));
        }
    }

    /**
     * Cancels the refresher only if no connection shows this widget any more; the timer task calls
     * this when it finds no matching registration.
     */
    private void removeIfUnused(@Nonnull GUID widgetID) {
        if (!hasWidget(widgetID)) {
            removeRefresher(widgetID);
        }
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder uiBuilder) {
        // Defaults are table view, traffic light thresholds of 1, grouping by provider and no
        // automatic refresh.
        uiBuilder.defaultValue("representation", "table");
        uiBuilder.defaultValue("table_transpose", false);
        uiBuilder.defaultValue("trafficlight_range", Map.of("lower", 1, "upper", 1));
        uiBuilder.defaultValue("drive.dashboard.widget.brokenlinks.groupBy",
                               "provider");
        uiBuilder.defaultValue("interval",
                               "never");

        uiBuilder.defaultValue("table_transpose", true);

        // The refresh interval select offers "never" plus numeric keys; a numeric key is parsed as
        // the timer delay in WidgetRefresher.
        uiBuilder.defaultValue(uiBuilder.group("refreshGroup").select()
                                        .optionsFromKeys("interval",
                                                         List.of("never", "300000", "900000", "1800000", "3600000")),
                               "never");

        List<SelectOption> groupingOptions =
            List.of(new SelectOption("provider",
                                     DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.groupBy.provider")),
                    new SelectOption("type",
                                     DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.groupBy.type")));
        // The grouping select is only visible for the pie, doughnut and bar representations, the
        // ones rendered via buildGroupedValues when isChartType accepts them.
        UIGroup grouping = uiBuilder.group("groupLabel");
        grouping.visibleWhen("representation", UIConditionOperator.EQ, "pie")
                .or("representation", UIConditionOperator.EQ, "doughnut")
                .or("representation", UIConditionOperator.EQ, "bar");
        grouping.select().options("drive.dashboard.widget.brokenlinks.groupBy",
                                  DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.groupBy"),
                                  null,
                                  groupingOptions);
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        // sendWidget treats "value" and "trafficlight" specially; every other representation goes
        // through isChartType to pick a grouped chart or the full table.
        return List.of("table", "value", "trafficlight",
                       "doughnut", "pie", "bar");
    }

    /**
     * Reconciles the refresher for this widget with its current interval setting. "never" cancels
     * and removes it. An unchanged interval keeps the running timer and only swaps the stored
     * definition. Any other interval replaces the refresher, because its interval is fixed at
     * construction.
     */
    private void updateRefresher(@Nonnull DashboardWidgetDefinition widget) {
        String interval = refreshInterval(widget.getSettings());
        synchronized (refreshers) {
            WidgetRefresher refresher = refreshers.get(widget.getID());
            if ("never".equals(interval)) {
                if (refresher != null) {
                    refresher.cancelTask();
                    refreshers.remove(widget.getID());
                }
                return;
            }
            if (refresher != null && refresher.matchesInterval(interval)) {
                refresher.updateDefinition(widget);
                return;
            }
            if (refresher != null) {
                refresher.cancelTask();
            }
            refreshers.put(widget.getID(), new WidgetRefresher(widget, interval));
        }
    }

    /**
     * Removes and cancels the refresher; a missing entry is ignored, so repeated calls are
     * harmless.
     */
    private void removeRefresher(@Nonnull GUID widgetID) {
        synchronized (refreshers) {
            WidgetRefresher refresher = refreshers.remove(widgetID);
            if (refresher != null) {
                refresher.cancelTask();
            }
        }
    }

    /**
     * Runs the scan and send on the common pool so register returns without waiting for the drive
     * scan.
     */
    private void scheduleSend(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings) {
        ForkJoinPool.commonPool().execute(() -> sendSettings(key, settings));
    }

    /**
     * Always does a fresh scan instead of reusing the cached snapshot.
     */
    private void sendSettings(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings) {
        sendWidget(key, settings, snapshotLinks());
    }

    private void sendWidget(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings,
                            @Nonnull BrokenLinkList links) {
        // A missing representation is treated as "table".
        String representation = (String)settings.getOrDefault("representation",
                                                              "table");
        if ("value".equals(representation)) {
            // The count shown is the number of broken rows, mounts and links together.
            sendValue(key, links.size(),
                      () -> DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.value.format"),
                      settings);
        } else if ("trafficlight".equals(representation)) {
            // Sends level 0, 1 or 2 from trafficLightLevel with the matching summary text,
            // compared against the widget's traffic light range setting.
            sendValue(key, links.trafficLightLevel(), links::summaryMessage, settings);
        } else {
            // The value supplier picks a grouped count row for chart types and the full six-column
            // table otherwise.
            sendValues(key, () -> isChartType(representation)
                ? buildGroupedValues(links, settings) : buildLinkTable(links), settings);
        }
    }

    /**
     * Scan for broken mounts/links, apply the removals recorded in the meantime and cache the result.
     * <p>
     * Only the state handling is synchronized, not the scan itself.
     */
    private @Nonnull BrokenLinkList snapshotLinks() {
        // The counter is raised before scanning, so removals recorded during this scan are kept in
        // pendingIds until every overlapping scan has applied them.
        synchronized (lock2) {
            runningScans++;
        }
        BrokenLinkList base;
        try {
            base = scanLinks();
        } catch (RuntimeException | Error e) {
            synchronized (lock2) {
                runningScans--;
            }
            throw e;
        }
        synchronized (lock2) {
            runningScans--;
            // apply removals that happened while scanLinks() was running, then publish the result
            Set<String> consumed = new HashSet<>(pendingIds);
            for (String id : consumed) {
                base = withoutId(base, id);
            }
            // ids are kept while another scan is still running, since that scan may have seen them
            if (runningScans == 0) {
                pendingIds.removeAll(consumed);
            }
            // The last finishing scan overwrites the snapshot, even if it started earlier than
            // another scan.
            snapshot = base;
            return base;
        }
    }

    /**
     * One row per broken entry with type, id, name, owner, provider and message; each row carries
     * the entry's target uri as its row key.
     */
    private static @Nonnull MultiValue buildLinkTable(@Nonnull BrokenLinkList linkList) {
        MultiValue table = new MultiValue();
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.type"));
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.id"));
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.name"));
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.owner"));
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.provider"));
        table.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.column.message"));
        for (BrokenLink link : linkList.links()) {
            table.addRow(null, link.uri());
            table.addValue(link.type());
            table.addValue(link.id());
            table.addValue(link.name());
            table.addValue(link.owner());
            table.addValue(link.provider());
            table.addValue(link.message());
        }
        // With no broken entries, the empty table gets a status message instead of rows.
        if (table.getRows().isEmpty()) {
            table.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.empty"));
        }
        return table;
    }

    /**
     * Counts broken entries per provider or per type in first-seen order. Example: providers A, B,
     * A give columns A and B with a single "count" row holding 2 and 1.
     */
    @Nonnull
    static MultiValue buildGroupedValues(@Nonnull BrokenLinkList linkList,
                                          @Nonnull Map<String, Object> settings) {
        // String.valueOf turns a non-string setting into text; any value other than "type" ends up
        // grouping by provider.
        String grouping = String.valueOf(settings.getOrDefault("drive.dashboard.widget.brokenlinks.groupBy",
                                                               "provider"));
        Map<String, Integer> groups = new LinkedHashMap<>();
        for (BrokenLink link : linkList.links()) {
            String key = groupValue(link, grouping);
            groups.put(key, groups.getOrDefault(key, 0) + 1);
        }
        MultiValue table = new MultiValue();
        for (String name : groups.keySet()) {
            table.addName(name);
        }
        table.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.row.count"), null);
        for (Integer count : groups.values()) {
            table.addValue(count);
        }
        // With no entries, the result has no columns and only the empty status message.
        if (groups.isEmpty()) {
            table.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.empty"));
        }
        return table;
    }

    /**
     * Remove all broken entries referring to {@code id} from the list. Returns the same instance when
     * nothing matched so callers can detect an unchanged result cheaply.
     */
    @Nonnull
    static BrokenLinkList withoutId(@Nonnull BrokenLinkList list, @Nonnull String id) {
        // The new list is built only as a copy; the input list is not modified.
        List<BrokenLink> kept = new ArrayList<>(list.links().size());
        boolean changed = false;
        for (BrokenLink link : list.links()) {
            if (matchesId(link, id)) {
                changed = true;
                continue;
            }
            kept.add(link);
        }
        return changed ? new BrokenLinkList(kept) : list;
    }

    /**
     * A removed entry may match either the row's id or its {@code drive/entry/<id>} uri, so check both.
     */
    static boolean matchesId(@Nonnull BrokenLink link, @Nonnull String id) {
        // Mount rows store the mount's root entry id in the uri, and link rows store the parent's
        // id, so removing a link's parent folder also drops that link row.
        return id.equals(link.id()) || URI.create("drive/entry/" + id).equals(link.uri());
    }

    /**
     * The privileged scope lets the scan see all users' mounts and entries and is closed when the
     * scan ends, even on failure.
     */
    private static @Nonnull BrokenLinkList scanLinks() {
        try (UserAccountScope tmp = UserAccountScope.createPrivileged()) {
            List<BrokenLink> links = new ArrayList<>();
            collectMountLinks(links);
            collectDriveLinks(links);
            return new BrokenLinkList(links);
        }
    }

    private static void collectMountLinks(@Nonnull List<BrokenLink> links) {
        for (MountDescription mount : MountManager.getInstance().getAllMountDescriptions()) {
            // Mounts whose provider DriveWidgetUtils does not consider displayable are skipped and
            // never appear as rows.
            if (!DriveWidgetUtils.isDisplayableKey(mount.getProvider())) {
                continue;
            }
            MountStatus status = DriveWidgetUtils.checkMountStatus(mount, 10000L);
            if (status.level() == MountStatusLevel.OK) {
                continue;
            }
            // Mount rows use the mount id as id and the mount owner's name with no fallback;
            // clicking leads to the mount's root entry.
            links.add(new BrokenLink(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.type.mount"),
                                     String.valueOf(mount.getID()),
                                     mount.getName(),
                                     ownerDisplayName(mount.getUserID(), null),
                                     mount.getProvider(),
                                     status.message(),
                                     status.level(),
                                     URI.create("drive/entry/" + mount.getRoot().getID())));
        }
    }

    private static void collectDriveLinks(@Nonnull List<BrokenLink> links) {
        // Search ids are only candidates: ids that no longer resolve are skipped.
        for (String id : searchLinkIds()) {
            DriveEntry entry = DriveHolder.getDrive().resolve(id);
            if (entry == null) {
                continue;
            }
            // A failure while checking or describing one entry is logged at debug level and skips
            // only that entry, so one bad link does not abort the scan.
            try {
                MountStatus status = checkLinkStatus(entry);
                if (status.level() == MountStatusLevel.OK) {
                    continue;
                }
                links.add(new BrokenLink(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.type.link"),
                                         entry.getID(),
                                         entry.getName(),
                                         ownerName(entry),
                                         providerName(entry),
                                         status.message(),
                                         status.level(),
                                         linkTarget(entry)));
            } catch (Exception e) {
                DrivePlugin.LOGGER.debug("Drive dashboard widget: could not read link metadata for " + entry.getID(), e);
            }
        }
    }

    /**
     * Target for drive link rows: the parent of the entry, or the entry itself if it has no parent.
     */
    static @Nonnull URI linkTarget(@Nonnull DriveEntry entry) {
        // Example: entry "e1" in folder "p1" gives drive/entry/p1; a root entry without parent
        // points to itself.
        DriveEntry parent = entry.getParent();
        return URI.create("drive/entry/" + (parent == null ? entry.getID() : parent.getID()));
    }

    /**
     * Ids of drive entries that are likely links, i.e. that have a {@link MetaData#LINK_INDESCRIPTIONID}
     * meta data according to the drive search index. The collected ids are still verified against the drive.
     */
    private static @Nonnull Set<@Nonnull String> searchLinkIds() {
        Set<String> ids = new LinkedHashSet<>();
        try {
            // The condition matches entries whose link meta data key is not equal to null, that
            // is, entries that have a value for it.
            SearchCommand command = new SearchCommand(new SearchExpression[] {
                new SearchCondition(MetaData.LINK_INDESCRIPTIONID.getKey(),
                                    SearchCondition.SearchTermOperator.Unequals, null) });
            for (SearchResultEntry result : ((ServerDrive)DriveHolder.getDrive())
                                               .getSearchObserver().getSearchEngine().search(command).getEntries()) {
                ids.add((String)result.getId());
            }
        } catch (Exception e) {
            DrivePlugin.LOGGER.debug("Drive dashboard widget: could not collect Drive link candidates from the search index", e);
            throw new IllegalStateException("Could not collect Drive link candidates from the search index", e);
        }
        return ids;
    }

    /**
     * An explicit connection status decides by itself. Only entries without one fall through to
     * the persistence check.
     */
    private static MountStatus checkLinkStatus(@Nonnull DriveEntry entry) {
        String status = entry.getMetaData(MetaData.MOUNT_CONNECTION_STATUS);
        if (status != null && !status.isBlank()) {
            // Any non-blank status other than the localized "connected" text counts as an error,
            // as isErrorState shows.
            MountStatusLevel level = isErrorState(status) ? MountStatusLevel.ERROR : MountStatusLevel.OK;
            return new MountStatus(level, status);
        }
        return checkPersistenceStatus(entry);
    }

    private static MountStatus checkPersistenceStatus(@Nonnull DriveEntry entry) {
        // Only link entries pointing into the persistence provider are checked here; everything
        // else counts as OK.
        if (!(entry instanceof LinkDriveEntry link)) {
            return okStatus();
        }
        try {
            MountDescription description = link.getDescription();
            if (!"PERSISTENCE_PROVIDER".equals(description.getProvider())) {
                return okStatus();
            }
            String descriptionUri = entry.getMetaData(MetaData.LINK_INDESCRIPTIONID);
            // A missing target id is an error with empty details.
            if (descriptionUri == null || descriptionUri.isBlank()) {
                return errorStatus("");
            }
            // The target is resolved as the link description's user, so permissions are those of
            // that user and not of the privileged scan scope.
            try (UserAccountScope targetScope = UserAccountScope.create(description.getUserID())) {
                DriveEntry target = DriveHolder.getDrive().resolve(descriptionUri);
                if (target == null) {
                    return errorStatus(descriptionUri);
                }
                if (target instanceof BrokenMountDriveEntry broken) {
                    // For a broken mount the stored throwable's message is shown, falling back to
                    // the target id when that message is empty.
                    return errorStatus(errorMessage(broken.getTh(), descriptionUri));
                }
                // Any RuntimeException from the permission call or from listing a folder's
                // children is caught below and turned into an error status; return values are not
                // inspected.
                DriveHolder.getDrive().getPermissionChecker().hasPermission(target.getID(), true, Permissions.READ_ACCESS);
                Folder folder = target.getFeature(Folder.class);
                if (folder != null) {
                    folder.getChildren();
                }
            }
            return okStatus();
        } catch (RuntimeException e) {
            // Unexpected runtime failures become an error row whose details are the exception
            // message or, failing that, the link's own id.
            return errorStatus(errorMessage(e, entry.getID()));
        }
    }

    private static MountStatus okStatus() {
        return new MountStatus(MountStatusLevel.OK, DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.mount.status.ok"));
    }

    private static MountStatus errorStatus(@Nonnull String details) {
        return new MountStatus(MountStatusLevel.ERROR,
                               DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.internal.error", details));
    }

    /**
     * Example: a throwable with a null or blank message yields the fallback text.
     */
    private static @Nonnull String errorMessage(@Nullable Throwable e, @Nonnull String fallback) {
        return e != null && e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : fallback;
    }

    private static @Nonnull String providerName(@Nonnull DriveEntry entry) {
        String provider = entry.getMetaData(MetaData.MOUNT_PROVIDER);
        // A blank or missing provider meta data is shown as the localized drive provider label.
        return provider != null && !provider.isBlank() ? provider
            : DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.provider.drive");
    }

    /**
     * Null and blank statuses are never errors; any other text that differs from the localized
     * "connected" message is.
     */
    static boolean isErrorState(String status) {
        if (status == null || status.isBlank()) {
            return false;
        }
        return !DrivePlugin.MSG_SERVER.getMsg("drive.mount.connection.connected").equals(status);
    }

    /**
     * A missing or non-string interval setting is treated as "never", which disables the
     * refresher.
     */
    static @Nonnull String refreshInterval(@Nonnull Map<String, Object> settings) {
        Object value = settings.getOrDefault("interval", "never");
        return value instanceof String string ? string : "never";
    }

    private static @Nonnull String groupValue(@Nonnull BrokenLink link, @Nonnull String grouping) {
        // Any grouping other than "type" falls back to the provider.
        return switch (grouping) {
            case "type" -> link.type();
            default -> link.provider();
        };
    }

    /**
     * Uses the creator id and falls back to the stored creator name, with resolution done in
     * DriveWidgetUtils.resolveUserName.
     */
    private static @Nonnull String ownerName(@Nonnull DriveEntry entry) {
        return ownerDisplayName(entry.getMetaData(MetaData.CREATOR_ID), entry.getMetaData(MetaData.CREATOR));
    }

    private static @Nonnull String ownerDisplayName(@Nullable GUID ownerID, @Nullable String fallback) {
        return DriveWidgetUtils.resolveUserName(ownerID, fallback);
    }

    /**
     * One row of the result. status is the check level used by trafficLightLevel; uri is the
     * dashboard target used as row key.
     */
    record BrokenLink(@Nonnull String type, @Nonnull String id, @Nonnull String name,
                                @Nonnull String owner, @Nonnull String provider, @Nonnull String message,
                                MountStatusLevel status, @Nonnull URI uri) {
    }

    /**
     * A scan result: the broken entries, from which the traffic-light level and summary text are derived.
     * <p>
     * Only stores the entries, so a removal can be applied without re-reading the drive; the level and
     * message are computed on demand.
     */
    record BrokenLinkList(@Nonnull List<BrokenLink> links) {

        int size() {
            return links.size();
        }

        /**
         * 0 when nothing is broken, 2 if any row has ERROR status, otherwise 1. Example: three
         * rows with one ERROR give 2.
         */
        int trafficLightLevel() {
            if (links.isEmpty()) {
                return 0;
            }
            for (BrokenLink link : links) {
                if (link.status() == MountStatusLevel.ERROR) {
                    return 2;
                }
            }
            return 1;
        }

        @Nonnull
        String summaryMessage() {
            // The count is all rows, not only those at the reported level.
            int count = size();
            return switch (trafficLightLevel()) {
                case 0 -> DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.summary.ok");
                case 1 -> DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.summary.warning", count);
                default -> DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.brokenlinks.summary.error", count);
            };
        }
    }

    /**
     * Periodic rescan for one widget id. It holds a private copy of the definition, guarded by
     * this object's monitor. The interval is fixed, so a change replaces the whole refresher.
     */
    private final class WidgetRefresher {

        private final String interval;

        private DashboardWidgetDefinition definition;
        private DefaultTimerTask task;

        WidgetRefresher(@Nonnull DashboardWidgetDefinition widget, @Nonnull String interval) {
            this.definition = widget.copy();
            this.interval = interval;
            this.task = createTask();
            // The interval key is used directly as initial delay and period. A non-numeric value
            // other than "never" throws NumberFormatException here.
            int delay = Integer.parseInt(interval);
            DefaultTimer.getInstance().schedule(task, delay, delay);
        }

        boolean matchesInterval(@Nonnull String otherInterval) {
            return interval.equals(otherInterval);
        }

        synchronized void updateDefinition(@Nonnull DashboardWidgetDefinition widget) {
            this.definition = widget.copy();
        }

        /**
         * A copy is returned so the timer thread never shares the stored definition with
         * updateDefinition.
         */
        synchronized @Nonnull DashboardWidgetDefinition getDefinition() {
            return definition.copy();
        }

        private @Nonnull DefaultTimerTask createTask() {
            return new DefaultTimerTask() {
                @Override
                public void runImpl() throws Throwable {
                    DashboardWidgetDefinition current = getDefinition();
                    // Looked up on every run, so connections registered after the refresher was
                    // created also receive results.
                    Map<ClientWidgetKey, DashboardWidgetDefinition> matching =
                        widgetsFor(current.getID());
                    // No connection shows this widget any more, so the refresher removes itself
                    // instead of scanning.
                    if (matching.isEmpty()) {
                        BrokenLinksWidget.this.removeIfUnused(current.getID());
                        return;
                    }
                    // One scan per tick is shared by all matching connections, each rendered with
                    // its own settings.
                    BrokenLinkList links = snapshotLinks();
                    for (var entry : matching.entrySet()) {
                        sendWidget(entry.getKey(), entry.getValue().getSettings(), links);
                    }
                }
            };
        }

        /**
         * Clearing the task makes a second cancel a no-op.
         */
        void cancelTask() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
    }
}
