/*
 * Feeds a dashboard widget that lists and scores the anonymous share links of drive entries. Each
 * registered client widget is kept with its settings and the registering account, and this object
 * is attached as a drive observer while registrations exist. A refresh reads a static snapshot of
 * share links that all instances share and that is cached for 30 seconds. The snapshot is built
 * under a privileged scope from the search index's shared-tag hits plus recently shared entry IDs.
 * For each request, expired links are dropped and each row is flagged by whether the requesting
 * account can resolve its entry; the rows then become a table, a KPI count, a traffic-light value,
 * a risk chart or expiry buckets, as the representation setting selects. Share, remove, modify,
 * move and permission events invalidate the snapshot and request new data.
 */
package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.ShareAnonymLink;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements DriveObserver so that changed receives drive events while it is attached in register.
 */
public class SharedLinksWidget extends AbstractDriveWidget implements DriveObserver {

    /**
     * Registered widgets keyed by client and widget definition ID, guarded by synchronizing on the
     * map itself. Whether the map is empty decides whether the observer stays attached and what
     * isValid returns.
     */
    @Nonnull
    private final Map<ClientWidgetKey, WidgetRequest> widgets = new HashMap<>();

    /**
     * Last loaded snapshot, shared by all instances, and null before the first load and after each
     * invalidation. It is volatile because getCachedIndexedLinks reads it without a lock on its
     * fast path.
     */
    @Nullable
    private static volatile IndexSnapshot cache;

    /**
     * Incremented on every invalidation, so a load that started before an invalidation can tell
     * that it is outdated and must not be stored.
     */
    @Nonnull
    private static final AtomicLong cacheGeneration = new AtomicLong();

    /**
     * Entry IDs from recent share events, mapped to the time in milliseconds until which they are
     * merged into the search hits. Guarded by synchronizing on the map.
     */
    @Nonnull
    private static final Map<@Nonnull String, @Nonnull Long> candidateTimes = new HashMap<>();

    public SharedLinksWidget() {
        super("drive.dashboard.widget.sharedlinks", "sharelink.svg");
    }

    public boolean isAvailable() {
        // The widget is offered only to users who hold the share-link permission.
        return SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_SHARE_LINK_PERMISSION);
    }

    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
        ClientWidgetKey key = new ClientWidgetKey(clientID, definition.getID());
        // The account is captured at registration because every later send uses it to decide which
        // rows the viewer can open.
        GUID accountId = UserManager.getInstance().getCurrentUserAccountID();
        synchronized (widgets) {
            widgets.put(key, new WidgetRequest(key, definition.getSettings(), accountId));
            // The observer is attached when the map holds exactly one widget after the put.
            if (widgets.size() == 1) {
                Drive.getInstance().addObserver(this);
            }
        }
        // Called after the synchronized block, so the map lock is not held while new data is
        // produced.
        runAsync();
    }

    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
        synchronized (widgets) {
            widgets.remove(new ClientWidgetKey(clientID, definition.getID()));
            // After the last widget is gone, the scheduled refresh is cancelled and the observer
            // removed, so no further drive events arrive.
            if (widgets.isEmpty()) {
                cancelScheduled();
                Drive.getInstance().removeObserver(this);
            }
        }
    }

    @Override
    public boolean isValid() {
        synchronized (widgets) {
            return !widgets.isEmpty();
        }
    }

    @Override
    public <T> void changed(@Nonnull EventType<T> event, @Nonnull T data) {
        // Candidate bookkeeping runs before the refresh request, so the next snapshot load already
        // includes the added entry ID or leaves out the removed one.
        if (event == EventType.SHARE) {
            rememberShareEvent((EventType.ShareEvent)data);
        } else if (event == EventType.REMOVED) {
            forgetRemovedEntry((EventType.RemoveEvent)data);
        }
        // Share and remove events request an immediate refresh and return here. Modify, move and
        // permission events take the scheduled path below, and any other event leaves the cache
        // unchanged.
        if (isLinkEvent(event)) {
            invalidateCache();
            runAsync();
            return;
        }
        if (event == EventType.MODIFIED || event == EventType.MOVE || event == EventType.PERMISSION) {
            invalidateCache();
            scheduleRefresh();
        }
    }

    protected void appendSetting(@Nonnull UIBuilder builder) {
        UIGroup tableGroup = builder.group("drive.dashboard.widget.sharedlinks.tableGroup",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.tableGroup"));
        // The details checkbox applies only to the table representation and defaults to unchecked.
        tableGroup.visibleWhen("representation", UIConditionOperator.EQ, "table");
        builder.defaultValue(tableGroup.checkbox().create(
                "drive.dashboard.widget.sharedlinks.showDetails",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.showDetails")), false);

        UIGroup kpiGroup = builder.group("drive.dashboard.widget.sharedlinks.kpiGroup",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpiGroup"));
        // The KPI choice applies only to the single-value representation and defaults to counting
        // active links.
        kpiGroup.visibleWhen("representation", UIConditionOperator.EQ, "value");
        builder.defaultValue(kpiGroup.select().options(
                "drive.dashboard.widget.sharedlinks.kpi",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi"), null,
                kpiOptions()), "active");

        UIGroup riskGroup = builder.group("drive.dashboard.widget.sharedlinks.riskGroup",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.riskGroup"));
        // The risk model is shown wherever risk levels are computed: the value representation with
        // the critical KPI, and the table, traffic light, pie and doughnut. Bar is not listed
        // because its buckets use only the expiration time.
        riskGroup.visibleWhen("representation", UIConditionOperator.EQ, "value")
                .and("drive.dashboard.widget.sharedlinks.kpi", UIConditionOperator.EQ, "critical")
                .or("representation", UIConditionOperator.EQ, "table")
                .or("representation", UIConditionOperator.EQ, "trafficlight")
                .or("representation", UIConditionOperator.EQ, "pie")
                .or("representation", UIConditionOperator.EQ, "doughnut");
        builder.defaultValue(riskGroup.select().options(
                "drive.dashboard.widget.sharedlinks.riskModel",
                DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.riskModel"), null,
                riskModelOptions()), "combined");

        // A new widget starts as a table that is not transposed.
        builder.defaultValue("representation", "table");
        builder.defaultValue("table_transpose", false);
    }

    @Nonnull
    @Override
    public UIBuilder getSettingsUI() {
        UIBuilder builder = super.getSettingsUI();
        UIGroup representationGroup = builder.group("settings.representation", null);
        // Removes generic properties that this widget either ignores or, for max_value and
        // trafficlight_range, computes itself in sendWidgetData on every send.
        representationGroup.getProperties().removeIf(p -> "max_value".equals(p.getKey())
                || "trafficlight_range".equals(p.getKey()) || "highlights".equals(p.getKey())
                || "showlabel".equals(p.getKey()) || "label".equals(p.getKey()));
        // The predicate selects the three groups added in appendSetting.
        reorderGroups(builder, group -> "drive.dashboard.widget.sharedlinks.tableGroup".equals(group)
                || "drive.dashboard.widget.sharedlinks.kpiGroup".equals(group)
                || "drive.dashboard.widget.sharedlinks.riskGroup".equals(group));
        return builder;
    }

    @Nonnull
    protected List<String> getRepresentations() {
        // Every name here must be handled by sendWidgetData or buildMultiValue. Any name other
        // than value, trafficlight, pie, doughnut or bar ends up as the table.
        return List.of("table", "value", "trafficlight", "pie", "doughnut", "bar");
    }

    private void sendWidgetData(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings,
            @Nullable GUID accountId) {
        IndexSnapshot snapshot = getCachedIndexedLinks();
        // The snapshot is shared, but the linkable flag depends on the viewer. Flagging therefore
        // runs on every send, after expired links are dropped and the rest sorted.
        List<ShareLinkRow> links = withAccessFlags(filterAndSortLinks(snapshot.getEntries(), settings), accountId);
        String representation = (String)settings.getOrDefault("representation", "table");
        if ("value".equals(representation)) {
            double value = countKpiMatches(links, settings);
            // The %.0f pattern shows the count without decimals.
            sendValue(key, Double.valueOf(value), () -> "%.0f", settings);
        } else if ("trafficlight".equals(representation)) {
            Map<String, Object> trafficLight = computeTrafficLight(links, settings);
            Map<String, Object> widgetSettings = new HashMap<>(settings);
            // The range and the maximum computed from the data replace any saved values. The
            // maximum is at least 1, so a count of 0 still has a maximum of 1.
            widgetSettings.put("trafficlight_range", trafficLight.get("trafficlight_range"));
            Double trafficLightValue = (Double)trafficLight.get("value");
            widgetSettings.put("max_value", Math.max(1.0, trafficLightValue.doubleValue()));
            sendValue(key, trafficLightValue, () -> "%.0f", widgetSettings);
        } else {
            // The supplier defers building the MultiValue; pie, doughnut, bar and the table all
            // share this path.
            sendValues(key,
                    () -> buildMultiValue(links, settings, snapshot.isReindexRunning()),
                    settings);
        }
    }

    /**
     * Chooses the builder by representation and falls back to the table. The stale message is set
     * when the snapshot was taken during a reindex, and also when its load failed, because
     * loadIndexedLinks marks a failed load as reindexing.
     */
    @Nonnull
    static MultiValue buildMultiValue(@Nonnull List<ShareLinkRow> links, @Nonnull Map<String, Object> settings,
            boolean indexRunning) {
        String representation = (String)settings.getOrDefault("representation", "table");
        MultiValue value;
        if ("pie".equals(representation) || "doughnut".equals(representation)) {
            value = buildRiskChartValue(links, settings);
        } else if ("bar".equals(representation)) {
            value = buildBucketValue(links);
        } else {
            value = buildTableValue(links, settings);
        }
        if (indexRunning) {
            value.setStatusMessage(
                    DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.index.stale"));
        }
        return value;
    }

    /**
     * Drops links that report themselves expired and orders the rest by path, then name, both
     * ignoring case, then link ID.
     */
    @Nonnull
    static List<ShareLinkRow> filterAndSortLinks(@Nonnull List<ShareLinkRow> links,
            @Nonnull Map<String, Object> settings) {
        return links.stream()
                .filter(link -> !link.shareLink().isExpired())
                .sorted(ShareLinkRow.BY_PATH_NAME)
                .toList();
    }

    /**
     * Always has five columns, plus five more when details are enabled. The values of each row
     * must be added in exactly the order of these names, or cells land under the wrong heading.
     */
    @Nonnull
    static MultiValue buildTableValue(@Nonnull List<ShareLinkRow> links, @Nonnull Map<String, Object> settings) {
        MultiValue value = new MultiValue();
        boolean showDetails = Boolean.TRUE.equals(
                settings.get("drive.dashboard.widget.sharedlinks.showDetails"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.risk"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.entry"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.owner"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.expires"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.permissions"));
        if (showDetails) {
            value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.path"));
            value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.linkid"));
            value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.created"));
            value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.password"));
            value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.column.entryid"));
        }
        // Rows name the entry and its owner, and with details its path and link ID, so only entries
        // the viewing user can resolve are listed.
        links = links.stream().filter(ShareLinkRow::linkable).toList();
        // If nothing is linkable, only the headers and the empty message are sent.
        if (links.isEmpty()) {
            value.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.empty"));
            return value;
        }
        // Dates use the short date and time style of the client's locale.
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                ClientLocale.getThreadLocale());
        String riskModel = getRiskModel(settings);
        for (ShareLinkRow link : links) {
            // Each row links to drive/entry/ followed by the entry ID.
            value.addRow(null, link.linkable() ? URI.create("drive/entry/" + link.getEntryId()) : null);
            value.addValue(riskLabel(riskLevel(link, riskModel)));
            value.addValue(link.name());
            value.addValue(link.owner());
            value.addValue(formatExpiration(link.shareLink(), dateTimeFormat));
            value.addValue(permissionsText(link.shareLink()));
            if (showDetails) {
                value.addValue(link.path());
                value.addValue(link.shareLink().getId());
                value.addValue(formatDate(link.shareLink().getCreationTime(), dateTimeFormat));
                // A null or blank password is shown as having no password.
                value.addValue(!hasPassword(link.shareLink())
                        ? DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.password.no")
                        : DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.password.yes"));
                value.addValue(link.getEntryId());
            }
        }
        return value;
    }

    @Nonnull
    static MultiValue buildRiskChartValue(@Nonnull List<ShareLinkRow> links, @Nonnull Map<String, Object> settings) {
        MultiValue value = new MultiValue();
        value.addName(riskLabel("ok"));
        value.addName(riskLabel("warning"));
        value.addName(riskLabel("critical"));
        if (links.isEmpty()) {
            value.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.empty"));
            return value;
        }
        // The counts come from countRiskLevels, which pre-fills all three keys, so each get
        // returns a number even when no link has that level.
        Map<String, Integer> counts = countRiskLevels(links, getRiskModel(settings));
        value.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.row.links"), null);
        value.addValue(counts.get("ok"));
        value.addValue(counts.get("warning"));
        value.addValue(counts.get("critical"));
        return value;
    }

    @Nonnull
    static MultiValue buildBucketValue(@Nonnull List<ShareLinkRow> links) {
        MultiValue value = new MultiValue();
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.bucket.never"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.bucket.7days"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.bucket.30days"));
        value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.bucket.later"));
        if (links.isEmpty()) {
            value.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.empty"));
            return value;
        }
        int never = 0;
        int within7 = 0;
        int within30 = 0;
        int later = 0;
        long now = System.currentTimeMillis();
        long day7 = 7L * 24 * 60 * 60 * 1000;
        long day30 = 30L * 24 * 60 * 60 * 1000;
        for (ShareLinkRow link : links) {
            long expires = link.shareLink().getExpirationTime();
            // A positive expiration time already in the past puts the link in no bucket, whatever
            // isExpired reported.
            if (expires > 0 && expires <= now) {
                continue;
            }
            if (expires <= 0) {
                never++;
            } else if (expires <= now + day7) {
                within7++;
            } else if (expires <= now + day30) {
                within30++;
            } else {
                later++;
            }
        }
        value.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.row.links"), null);
        value.addValue(never);
        value.addValue(within7);
        value.addValue(within30);
        value.addValue(later);
        return value;
    }

    @Nonnull
    static String riskLevel(@Nonnull ShareLinkRow entry, @Nonnull String riskModel) {
        boolean safe;
        switch (riskModel) {
            case "expiration":
                safe = entry.shareLink().getExpirationTime() > 0;
                break;
            case "password":
                safe = hasPassword(entry.shareLink());
                break;
            case "combined":
            default:
                safe = entry.shareLink().getExpirationTime() > 0 && hasPassword(entry.shareLink());
                break;
        }
        if (safe) {
            return "ok";
        }
        return hasEditorPermission(entry.shareLink()) ? "critical" : "warning";
    }

    /**
     * A whitespace-only password counts as no password.
     */
    static boolean hasPassword(@Nonnull ShareAnonymLink link) {
        String password = link.getPassword();
        return password != null && !password.isBlank();
    }

    static int countKpiMatches(@Nonnull List<ShareLinkRow> links, @Nonnull Map<String, Object> settings) {
        // A missing KPI setting counts active links, and an unknown KPI name counts every link.
        String kpi = (String)settings.getOrDefault("drive.dashboard.widget.sharedlinks.kpi", "active");
        String riskModel = getRiskModel(settings);
        long now = System.currentTimeMillis();
        return (int)links.stream().filter(link -> switch (kpi) {
            case "critical" -> "critical".equals(riskLevel(link, riskModel));
            case "noPassword" -> !hasPassword(link.shareLink());
            case "writable" -> hasEditorPermission(link.shareLink());
            // Expiring soon means strictly after now and at most 7 days (604,800,000 ms) ahead, so
            // links that have already expired are excluded.
            case "expiringSoon" -> link.shareLink().getExpirationTime() > now
                    && link.shareLink().getExpirationTime() <= now + 7L * 24 * 60 * 60 * 1000;
            // An expiration time of 0 or less means the link never expires.
            case "noExpiration" -> link.shareLink().getExpirationTime() <= 0;
            case "active" -> !link.shareLink().isExpired();
            default -> true;
        }).count();
    }

    @Nonnull
    public static Map<String, Object> computeTrafficLight(@Nonnull List<ShareLinkRow> filtered,
            @Nonnull Map<String, Object> settings) {
        String riskModel = getRiskModel(settings);
        int active = 0;
        int warnings = 0;
        int critical = 0;
        for (ShareLinkRow link : filtered) {
            if (link.shareLink().isExpired()) {
                continue;
            }
            active++;
            String risk = riskLevel(link, riskModel);
            if ("critical".equals(risk)) {
                critical++;
            } else if ("warning".equals(risk)) {
                warnings++;
            }
        }
        int value;
        int lower;
        int upper;
        if (critical > 0) {
            value = critical;
            lower = 0;
            upper = 0;
        } else if (warnings > 0) {
            value = warnings;
            lower = warnings;
            upper = warnings;
        } else {
            value = active;
            lower = Integer.MAX_VALUE;
            upper = Integer.MAX_VALUE;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("value", (double)value);
        result.put("trafficlight_range", Map.of("lower", lower, "upper", upper));
        return result;
    }

    @Nonnull
    private static IndexSnapshot getCachedIndexedLinks() {
        IndexSnapshot snapshot = cache;
        // Fast path without a lock, which works because the cache field is volatile.
        if (snapshot != null && System.currentTimeMillis() - snapshot.getTimestamp() < 30_000) {
            return snapshot;
        }
        // Locking on the class lets only one thread load at a time. The second check reuses a
        // snapshot that another thread stored while this one waited.
        synchronized (SharedLinksWidget.class) {
            snapshot = cache;
            if (snapshot == null || System.currentTimeMillis() - snapshot.getTimestamp() >= 30_000) {
                // The generation is read before loading. If invalidateCache runs during the load,
                // the result still goes to this caller but is not cached.
                long generation = cacheGeneration.get();
                snapshot = loadIndexedLinks();
                if (generation == cacheGeneration.get()) {
                    cache = snapshot;
                }
            }
            return snapshot;
        }
    }

    private static void invalidateCache() {
        // Incrementing before nulling matters. A concurrent load either fails the generation
        // check, or its stored snapshot is cleared by the null that follows.
        cacheGeneration.incrementAndGet();
        cache = null;
    }

    @Nonnull
    private static IndexSnapshot loadIndexedLinks() {
        // The privileged scope lets the search and resolution see entries of every user. Viewer
        // access is checked per request in withAccessFlags.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            ServerDrive drive = (ServerDrive)DriveHolder.getDrive();
            DriveSearchIndex index = drive.getSearchObserver();
            boolean stale = index.getSearchEngine().isReindexRunning();
            // Matches entries whose shared tag equals 1.
            SearchCommand command = new SearchCommand(new SearchExpression[] {
                    new SearchCondition(DriveSearchIndex.sharedTag.getTag(), SearchCondition.SearchTermOperator.Equals, 1) });
            Set<String> candidates = mergeCandidates(index.getSearchEngine().simpleSearch(command));
            return new IndexSnapshot(resolveShareLinks(candidates), stale, System.currentTimeMillis());
        } catch (Exception e) {
            DrivePlugin.LOGGER
                    .debug("Drive shared links widget: could not collect indexed share links", e);
            return new IndexSnapshot(List.of(), true, System.currentTimeMillis());
        }
    }

    private static void rememberShareEvent(@Nonnull DriveObserver.EventType.ShareEvent event) {
        try {
            synchronized (candidateTimes) {
                // A remove operation drops the candidate. Any other share operation sets or
                // extends a deadline 5 minutes (300,000 ms) ahead.
                if (event.getType() == DriveObserver.EventType.ShareEvent.ShareOperation.REMOVE) {
                    candidateTimes.remove(event.getEntry().getID());
                } else {
                    long deadline = System.currentTimeMillis() + 5L * 60 * 1000;
                    candidateTimes.put(event.getEntry().getID(), deadline);
                }
            }
        } catch (RuntimeException ex) {
            DrivePlugin.LOGGER.debug("Drive shared links widget: could not remember share event candidate", ex);
        }
    }

    private static void forgetRemovedEntry(@Nonnull DriveObserver.EventType.RemoveEvent event) {
        synchronized (candidateTimes) {
            // A removed entry stops being merged as a candidate at once, without waiting for its
            // deadline.
            candidateTimes.remove(event.getId());
        }
    }

    /**
     * These two event types trigger an immediate refresh in changed.
     */
    static boolean isLinkEvent(@Nonnull DriveObserver.EventType<?> event) {
        return event == DriveObserver.EventType.SHARE || event == DriveObserver.EventType.REMOVED;
    }

    @Nonnull
    private static Set<String> mergeCandidates(@Nonnull Set<String> indexed) {
        Set<String> merged = new LinkedHashSet<>(indexed);
        long now = System.currentTimeMillis();
        synchronized (candidateTimes) {
            candidateTimes.entrySet().removeIf(entry -> entry.getValue() <= now);
            merged.addAll(candidateTimes.keySet());
        }
        return merged;
    }

    @Nonnull
    static List<ShareLinkRow> resolveShareLinks(@Nonnull Set<String> entryIds) {
        List<ShareLinkRow> links = new ArrayList<>();
        Set<String> seenShareIds = new LinkedHashSet<>();
        for (String entryId : entryIds) {
            DriveEntry entry = resolveEntry(entryId);
            if (entry == null) {
                continue;
            }
            ShareFeature sharedFeature = DriveWidgetUtils.resolveFeature(entry, ShareFeature.class);
            if (sharedFeature == null) {
                continue;
            }
            for (ShareAnonymLink link : readShareLinks(entry, sharedFeature)) {
                if (seenShareIds.add(link.getId())) {
                    links.add(new ShareLinkRow(entry.getID(), entryName(entry), entryPath(entry), entryType(entry),
                            guidText(link.getOwner()), link, false));
                }
            }
        }
        links.sort(ShareLinkRow.BY_PATH_NAME);
        return links;
    }

    @Nonnull
    private static List<ShareLinkRow> withAccessFlags(@Nonnull List<ShareLinkRow> links, @Nullable GUID accountId) {
        // Without a current account, all rows stay not linkable, so the table lists none of them.
        if (accountId == null) {
            return links;
        }
        // Each row's entry is resolved again under the viewer's scope, once per row, so an entry
        // with several links is resolved several times.
        List<ShareLinkRow> flagged = new ArrayList<>(links.size());
        for (ShareLinkRow link : links) {
            flagged.add(link.withLinkable(isEntryAccessible(link.getEntryId(), accountId)));
        }
        return flagged;
    }

    @Nullable
    private static DriveEntry resolveEntry(@Nonnull String entryId) {
        try {
            return DriveHolder.getDrive().resolve(entryId);
        } catch (Exception e) {
            DrivePlugin.LOGGER
                    .debug("Drive shared links widget: could not resolve candidate " + entryId, e);
            return null;
        }
    }

    private static boolean isEntryAccessible(@Nonnull String entryId, @Nonnull GUID accountId) {
        // The entry counts as accessible only if it resolves and exists under the given account's
        // scope. Any exception counts as not accessible.
        try (UserAccountScope scope = UserAccountScope.create(accountId)) {
            DriveEntry entry = DriveHolder.getDrive().resolve(entryId);
            return entry != null && entry.exists();
        } catch (Exception e) {
            return false;
        }
    }

    @Nonnull
    private static List<ShareAnonymLink> readShareLinks(@Nonnull DriveEntry entry, @Nonnull ShareFeature sharedFeature) {
        try {
            return sharedFeature.getAnonymLinks();
        } catch (Exception e) {
            DrivePlugin.LOGGER
                    .debug("Drive shared links widget: could not read share links for " + entry.getID(), e);
            return List.of();
        }
    }

    @Override
    protected void refresh() {
        List<WidgetRequest> requests;
        // Requests are copied under the lock and sent outside it. This keeps slow sends from
        // blocking register and unregister, and a concurrent change cannot break the loop.
        synchronized (widgets) {
            requests = new ArrayList<>(widgets.values());
        }
        for (WidgetRequest request : requests) {
            sendWidgetData(request.getKey(), request.getSettings(), request.getAccountId());
        }
    }

    @Nonnull
    private static List<SelectOption> kpiOptions() {
        return List.of(
                new SelectOption("active",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.active")),
                new SelectOption("critical",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.critical")),
                new SelectOption("noExpiration",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.noExpiration")),
                new SelectOption("noPassword",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.noPassword")),
                new SelectOption("writable",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.writable")),
                new SelectOption("expiringSoon",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.kpi.expiringSoon")));
    }

    @Nonnull
    private static List<SelectOption> riskModelOptions() {
        return List.of(
                new SelectOption("combined",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.riskModel.combined")),
                new SelectOption("expiration",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.riskModel.expiration")),
                new SelectOption("password",
                        DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.riskModel.password")));
    }

    @Nonnull
    private static Map<String, Integer> countRiskLevels(@Nonnull List<ShareLinkRow> links,
            @Nonnull String riskModel) {
        // All three levels are pre-set to zero because riskLevel returns only these three keys and
        // every chart value reads all of them.
        Map<String, Integer> counts = new HashMap<>();
        counts.put("ok", 0);
        counts.put("warning", 0);
        counts.put("critical", 0);
        for (ShareLinkRow link : links) {
            counts.compute(riskLevel(link, riskModel), (key, value) -> value == null ? 1 : value + 1);
        }
        return counts;
    }

    @Nonnull
    private static String getRiskModel(@Nonnull Map<String, Object> settings) {
        return settings.get("drive.dashboard.widget.sharedlinks.riskModel") instanceof String model ? model
                : "combined";
    }

    private static boolean hasEditorPermission(@Nonnull ShareAnonymLink link) {
        // A link that carries EDITOR or EDITOR_SHARED counts as writable. That makes an unsafe
        // link critical in riskLevel.
        return link.getPermissions().contains("EDITOR") || link.getPermissions().contains("EDITOR_SHARED");
    }

    @Nonnull
    private static String permissionsText(@Nonnull ShareAnonymLink link) {
        // Lists the permissions comma-separated, in the order the link returns them.
        return String.join(", ", link.getPermissions());
    }

    @Nonnull
    private static String formatExpiration(@Nonnull ShareAnonymLink link, @Nonnull DateFormat format) {
        long expires = link.getExpirationTime();
        if (expires <= 0) {
            return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.expires.never");
        }
        return format.format(new Date(expires));
    }

    @Nonnull
    private static String formatDate(long millis, @Nonnull DateFormat format) {
        // A creation time of 0 or less gives an empty cell.
        return millis <= 0 ? "" : format.format(new Date(millis));
    }

    @Nonnull
    private static String riskLabel(@Nonnull String level) {
        // The level must be ok, warning or critical to form an existing message key.
        return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.sharedlinks.risk." + level);
    }

    @Nonnull
    private static String guidText(@Nonnull GUID guid) {
        // Falls back to the GUID's string form when no user name is found.
        return DriveWidgetUtils.resolveUserName(guid, guid.toString());
    }

    @Nonnull
    private static String entryName(@Nonnull DriveEntry entry) {
        // Falls back to the entry ID if the name cannot be read.
        try {
            return entry.getName();
        } catch (Exception e) {
            return entry.getID();
        }
    }

    @Nonnull
    private static String entryPath(@Nonnull DriveEntry entry) {
        try {
            return entry.getPath();
        } catch (Exception e) {
            return "";
        }
    }

    @Nonnull
    private static String entryType(@Nonnull DriveEntry entry) {
        // If the GUI type cannot be determined, the entry counts as FOLDER when it has the folder
        // feature and as CONTENT otherwise.
        try {
            return DriveGuiEntry.EntryType.fromEntry(entry).name();
        } catch (Exception e) {
            return DriveWidgetUtils.resolveFeature(entry, Folder.class) != null ? "FOLDER" : "CONTENT";
        }
    }

    /**
     * The timestamp is the load time that getCachedIndexedLinks compares against its 30-second
     * limit.
     */
    private record IndexSnapshot(@Nonnull List<ShareLinkRow> entries, boolean reindexRunning, long timestamp) {

        public @Nonnull List<ShareLinkRow> getEntries() {
            return this.entries;
        }

        public boolean isReindexRunning() {
            return this.reindexRunning;
        }

        public long getTimestamp() {
            return this.timestamp;
        }
    }

    /**
     * Here id is the drive entry ID, not the share link ID, which lives in shareLink.
     */
    record ShareLinkRow(@Nonnull String id, @Nonnull String name, @Nonnull String path,
            @Nonnull String type, @Nonnull String owner, @Nonnull ShareAnonymLink shareLink,
            boolean linkable) {

        /**
         * The link ID breaks ties between rows with the same path and name, so rows of the same
         * entry keep a stable order.
         */
        static final Comparator<ShareLinkRow> BY_PATH_NAME = Comparator
                .comparing(ShareLinkRow::path, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ShareLinkRow::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> row.shareLink().getId());

        @Nonnull
        ShareLinkRow withLinkable(boolean linkable) {
            return new ShareLinkRow(id, name, path, type, owner, shareLink, linkable);
        }

        @Nonnull
        public String getEntryId() {
            return this.id;
        }
    }

    /**
     * One registered widget with its settings and the account that was current when it registered,
     * which may be null.
     */
    private record WidgetRequest(@Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings,
            @Nullable GUID accountId) {

        @Nonnull
        public ClientWidgetKey getKey() {
            return this.key;
        }

        @Nonnull
        public Map<String, Object> getSettings() {
            return this.settings;
        }

        @Nullable
        public GUID getAccountId() {
            return this.accountId;
        }
    }
}
