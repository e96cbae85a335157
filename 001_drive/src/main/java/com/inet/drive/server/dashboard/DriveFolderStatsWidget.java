/*
 * Feeds dashboard widgets with statistics about one drive folder, shown as a table row of counts
 * and total size, as a single KPI value, or as a size distribution of its direct child folders.
 * register stores each client widget's parsed settings in the shared widgets map. On the first
 * registration it also subscribes to drive events and starts a repeating timer task, and
 * unregister undoes both and clears the caches when the last widget leaves. refresh works on a
 * snapshot of the widgets, resolves each folder under a privileged scope and reads its numbers
 * through two 60-second caches keyed by folder ID, or by path when the ID is empty. Drive events
 * become a ChangeSet of IDs and paths, and any cache entry whose folder matches or contains a
 * changed path is dropped before a refresh is scheduled.
 */
package com.inet.drive.server.dashboard;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIFileProperty;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget that shows storage usage and metadata for a drive folder.
 */
public class DriveFolderStatsWidget extends AbstractDriveWidget implements DriveObserver {

	/**
	 * Each factor says how many of that unit make one GB, because the size KPI value is expressed
	 * in GB. For example, 1 GB is 1024 MB, 1024^3 bytes or 1/1024 TB. The list is handed to the
	 * max-value and traffic-light settings so their limits can be entered in any of these units.
	 */
	private static final List<UnitConfigProperty.@Nonnull Unit> storageUnits = List.of(
		new UnitConfigProperty.Unit(1.0 * 1024 * 1024 * 1024, "Byte"),
		new UnitConfigProperty.Unit(1.0 * 1024 * 1024, "KB"),
		new UnitConfigProperty.Unit(1.0 * 1024, "MB"),
		new UnitConfigProperty.Unit(1, "GB"),
		new UnitConfigProperty.Unit(1.0 / (1024), "TB"));

	/**
	 * Shared timer task. It is non-null exactly while at least one widget is registered, because
	 * register and unregister create and cancel it under the widgets lock. Its null check also
	 * tells whether this instance is already observing the drive.
	 */
	private DefaultTimerTask updateTask;

	/**
	 * Registered widgets by client and widget ID. The map also serves as the lock for updateTask
	 * and the observer subscription. refresh copies its values before any drive work, so the lock
	 * is not held during lookups or sends.
	 */
	@Nonnull
	private final Map<ClientWidgetKey, WidgetConfig> widgets = new HashMap<>();

	/**
	 * Folder statistics per cache key (see getCacheKey), each valid until its absolute expiry in
	 * epoch milliseconds. Access is guarded by synchronizing on the map itself.
	 */
	@Nonnull
	private final Map<String, ExpiringValue<FolderStats>> folderCache = new HashMap<>();

	/**
	 * Child-folder size lists per cache key, used only by the chart representations. They follow
	 * the same expiry and locking rules as folderCache.
	 */
	@Nonnull
	private final Map<String, ExpiringValue<List<DriveWidgetUtils.NamedSize>>> childFolderCache = new HashMap<>();

	/**
	 * Creates a new widget instance.
	 */
	public DriveFolderStatsWidget() {
		super("drive.dashboard.widget.folderstats", "drive_statistic.svg");
	}

	@Nonnull
	@Override
	protected String getDefaultLabel(@Nonnull Map<String, Object> settings) {
		// The label follows the chosen KPI, so a missing or unknown KPI setting yields the size
		// label through getKpiType.
		return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi." + getKpiType(settings));
	}

	@Nonnull
	@Override
	public String getRenderer(@Nonnull Map<String, Object> settings) {
		return super.getRenderer(settings);
	}

	@Nonnull
	@Override
	public Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> settings) {
		return super.getRendererOptions(settings);
	}

	@Override
	public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
		Map<String, Object> settings = definition.getSettings();
		String folderPath = normalizeFolderPath((String)settings.get("folder"));
		// A missing show flag counts as false, except showLinks, which is true when its key is
		// absent entirely.
		boolean showFiles = Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showFiles"));
		boolean showFolders = Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showFolders"));
		boolean showLinks = !settings.containsKey("drive.dashboard.widget.folderstats.showLinks")
			|| Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showLinks"));
		boolean showSize = Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showSize"));
		boolean showPath = Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showPath"));
		boolean showName = Boolean.TRUE.equals(settings.get("drive.dashboard.widget.folderstats.showName"));
		// Path and name are ignored in this check. So a widget with only showPath checked and all
		// four count flags false still ends with showFiles=true.
		if (!showFiles && !showFolders && !showLinks && !showSize) {
			showFiles = true;
		}
		// Defaults are written into the settings map taken from the definition. The config keeps
		// that map, so refresh and sendKpiValue later see representation and table_transpose even
		// if the client never sent them.
		settings.putIfAbsent("representation", "table");
		if ("table".equals(settings.get("representation"))) {
			settings.putIfAbsent("table_transpose", Boolean.TRUE);
		}
		// unregister removes the widget by a key built from the same client ID and definition ID.
		ClientWidgetKey widgetKey = new ClientWidgetKey(clientID, definition.getID());
		WidgetConfig config = new WidgetConfig(folderPath, showFiles, showFolders, showLinks, showSize, showPath,
			showName, widgetKey, settings);
		synchronized (widgets) {
			widgets.put(widgetKey, config);
			// On the first registration, subscribe to drive events and start the periodic task.
			// Both stay active until unregister removes the last widget.
			if (updateTask == null) {
				Drive.getInstance().addObserver(this);
				updateTask = new DefaultTimerTask() {

					@Override
					public void runImpl() {
						DriveFolderStatsWidget.this.runAsync();
					}
				};
				// Passes 60000 for both timer arguments, the same span as the cache lifetime used
				// in getFolderStats and getChildFolderStats.
				DefaultTimer.getInstance().schedule(updateTask, 60000, 60000);
			}
		}
		// Requests an update right away, so the new widget gets data without waiting for the
		// timer.
		runAsync();
	}

	@Override
	public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
		synchronized (widgets) {
			widgets.remove(new ClientWidgetKey(clientID, definition.getID()));
			// Teardown happens only when the last widget leaves. It clears both caches, so a later
			// first registration starts from fresh drive data rather than from entries that missed
			// events while unsubscribed.
			if (widgets.isEmpty() && updateTask != null) {
				updateTask.cancel();
				updateTask = null;
				cancelScheduled();
				folderCache.clear();
				childFolderCache.clear();
				Drive.getInstance().removeObserver(this);
			}
		}
	}

	/**
	 * @return true if at least one widget is registered.
	 */
	@Override
	public boolean isValid() {
		synchronized (widgets) {
			return !widgets.isEmpty();
		}
	}

	@Override
	public <T> void changed(@Nonnull EventType<T> eventType, @Nonnull T val) {
		// Event types this widget does not track produce null and are ignored. A refresh is
		// scheduled only if at least one cached folder was invalidated, so unrelated changes cause
		// no drive reads.
		ChangeSet events = createChangeSet(eventType, val);
		if (events == null) {
			return;
		}
		if (removeAffectedCaches(events)) {
			scheduleRefresh();
		}
	}

	@Nonnull
	@Override
	protected List<@Nonnull String> getRepresentations() {
		return List.of("table", "value", "progress", "gauge", "trafficlight", "pie", "doughnut", "bar");
	}

	@Override
	protected void appendSetting(@Nonnull UIBuilder ui) {
		// Each group is shown only for the representations it applies to: the table flags for
		// table, the top count for pie, doughnut and bar, and the KPI choice for the four
		// single-value kinds.
		ui.group("drive.dashboard.widget.folderstats.groupLabel",
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.groupLabel"))
			.chooser()
			.file("folder", null, List.of("drive"), UIFileProperty.Option.folders);

		UIGroup tableGroup = ui.group("drive.dashboard.widget.folderstats.tableGroup",
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.tableGroup"));
		tableGroup.visibleWhen("representation", UIConditionOperator.EQ, "table");

		ui.defaultValue(
			tableGroup.checkbox()
				.create("drive.dashboard.widget.folderstats.showFiles",
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showFiles")),
			true);
		ui.defaultValue(
			tableGroup.checkbox()
				.create("drive.dashboard.widget.folderstats.showFolders",
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showFolders")),
			true);
		ui.defaultValue(
			tableGroup.checkbox()
				.create("drive.dashboard.widget.folderstats.showLinks",
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showLinks")),
			true);
		ui.defaultValue(
			tableGroup.checkbox()
				.create("drive.dashboard.widget.folderstats.showSize",
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showSize")),
			true);
		ui.defaultValue(tableGroup.checkbox()
			.create("drive.dashboard.widget.folderstats.showPath",
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showPath")), true);
		ui.defaultValue(tableGroup.checkbox()
			.create("drive.dashboard.widget.folderstats.showName",
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.showName")), true);

		UIGroup chartGroup = ui.group("drive.dashboard.widget.folderstats.chartGroup",
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.chartGroup"));
		chartGroup.visibleWhen("representation", UIConditionOperator.EQ, "pie")
			.or("representation", UIConditionOperator.EQ, "doughnut")
			.or("representation", UIConditionOperator.EQ, "bar");
		ui.defaultValue(chartGroup.input()
			.fixedNumber("drive.dashboard.widget.folderstats.top",
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.top"),
				null, "10"),
			10);

		UIGroup kpiGroup = ui.group("drive.dashboard.widget.folderstats.kpiGroup",
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpiGroup"));
		kpiGroup.visibleWhen("representation", UIConditionOperator.EQ, "value")
			.or("representation", UIConditionOperator.EQ, "progress")
			.or("representation", UIConditionOperator.EQ, "gauge")
			.or("representation", UIConditionOperator.EQ, "trafficlight");
		ui.defaultValue(
			kpiGroup.select().options("drive.dashboard.widget.folderstats.kpi",
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi"),
				null, List.of(
					new SelectOption("size",
						DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.size")),
					new SelectOption("files",
						DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.files")),
					new SelectOption("folders",
						DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.folders")),
					new SelectOption("links",
						DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.links")))),
			"size");
		// For the size KPI, whose value is in GB, these defaults read as a 10 GB maximum and a 1
		// to 5 GB traffic-light range. For the count KPIs they are plain counts.
		ui.defaultValue("max_value", 10d);
		ui.defaultValue("trafficlight_range", Map.of("lower", 1d, "upper", 5d));
	}

	@Nonnull
	@Override
	public UIBuilder getSettingsUI() {
		// Reworks the inherited settings UI in three ways. table_transpose is limited to the table
		// representation, the generic max_value and trafficlight_range fields are swapped for
		// unit-aware ones, and the three widget groups are passed to reorderGroups.
		UIBuilder ui = super.getSettingsUI();
		UIGroup group = getRepresentationGroup(ui);
		for (UIProperty property : group.getProperties()) {
			if ("table_transpose".equals(property.getKey())) {
				property.visibleWhen("representation", UIConditionOperator.EQ, "table");
			}
		}
		addDefaultProperties(group);
		reorderGroups(ui,
			key -> "drive.dashboard.widget.folderstats.tableGroup".equals(key)
				|| "drive.dashboard.widget.folderstats.chartGroup".equals(key)
				|| "drive.dashboard.widget.folderstats.kpiGroup".equals(key));
		return ui;
	}

	@Nonnull
	private static UIGroup getRepresentationGroup(@Nonnull UIBuilder ui) {
		// Accepts either representation group key. When neither exists, it falls back to ui.group
		// with the plain key.
		for (UIGroup group : ui.getGroups()) {
			String key = group.getKey();
			if ("settings.representation".equals(key) || "settings.representation.units".equals(key)) {
				return group;
			}
		}
		return ui.group("settings.representation", null);
	}

	private static void addDefaultProperties(@Nonnull UIGroup representationGroup) {
		List<UIProperty> properties = representationGroup.getProperties();
		replaceProperty(properties, "max_value", createMaxValueProperty());
		replaceProperty(properties, "trafficlight_range", createTrafficLightProperty());
	}

	/**
	 * Replaces the first property with the given key in place, keeping its position. When no
	 * property has that key the list is left unchanged, so nothing is added.
	 */
	private static void replaceProperty(@Nonnull List<UIProperty> properties, @Nonnull String key,
		@Nonnull UIProperty replacement) {
		for (int i = 0; i < properties.size(); i++) {
			if (key.equals(properties.get(i).getKey())) {
				properties.set(i, replacement);
				return;
			}
		}
	}

	@Nonnull
	private static UIProperty createMaxValueProperty() {
		// Uses placeholder "100" and the storage units. The last two arguments tie the unit
		// conversion to the KPI setting holding "size", as the constructor's parameter docs
		// describe.
		UIProperty maxValue = new DriveKpiUnitNumberProperty("max_value", WidgetsUtils.MSG.getMsg("max_value"), null,
			"100", storageUnits, "drive.dashboard.widget.folderstats.kpi", "size");
		maxValue.visibleWhen("representation", UIConditionOperator.EQ, "gauge")
			.or("representation", UIConditionOperator.EQ, "progress");
		return maxValue;
	}

	@Nonnull
	private static UIProperty createTrafficLightProperty() {
		UIProperty trafficLightRange = new DriveKpiTrafficLightColorRangeProperty("trafficlight_range",
			WidgetsUtils.MSG.getMsg("trafficlight_range"), null, storageUnits,
			"drive.dashboard.widget.folderstats.kpi", "size");
		trafficLightRange.visibleWhen("representation", UIConditionOperator.EQ, "trafficlight");
		return trafficLightRange;
	}

	/**
	 * Number field of client type "ui-drive-kpi-unit-number". Its state is just the units, the KPI
	 * key and value, the placeholder and the preferWholeNumbers flag, none of which is read in
	 * this class.
	 */
	@JsonData
	static class DriveKpiUnitNumberProperty extends UIProperty {

		@Nonnull
		private List<UnitConfigProperty.@Nonnull Unit> units;
		@Nonnull
		private String kpiKey;
		@Nonnull
		private String unitKpiValue;
		@Nullable
		private String placeholder;
		@SuppressWarnings("unused")
		private boolean preferWholeNumbers = true;

		/**
		 * @param key the key to access the property value in the settings map
		 * @param label the display text in UI field (usually added as text before the field)
		 * @param tooltip a tool tip to add it to the label
		 * @param placeholder the placeholder value
		 * @param units the unit definitions
		 * @param kpiKey the settings key whose value controls the displayed KPI
		 * @param unitKpiValue the KPI value that should use this unit conversion
		 */
		DriveKpiUnitNumberProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
			@Nullable String placeholder, @Nonnull List<UnitConfigProperty.@Nonnull Unit> units,
			@Nonnull String kpiKey, @Nonnull String unitKpiValue) {
			super("ui-drive-kpi-unit-number", key, label, tooltip);
			this.units = units;
			this.kpiKey = kpiKey;
			this.unitKpiValue = unitKpiValue;
			this.placeholder = placeholder;
		}
	}

	/**
	 * Traffic-light range field of client type "ui-drive-kpi-trafficlightcolorrange". It carries
	 * the same unit and KPI binding as DriveKpiUnitNumberProperty but has no placeholder.
	 */
	@JsonData
	static class DriveKpiTrafficLightColorRangeProperty extends UIProperty {

		@Nonnull
		private List<UnitConfigProperty.@Nonnull Unit> units;
		@Nonnull
		private String kpiKey;
		@Nonnull
		private String unitKpiValue;

		/**
		 * @param key the key to access the property value in the settings map
		 * @param label the display text in UI field (usually added as text before the field)
		 * @param tooltip a tool tip to add it to the label
		 * @param units the unit definitions
		 * @param kpiKey the settings key whose value controls the displayed KPI
		 * @param unitKpiValue the KPI value that should use this unit conversion
		 */
		DriveKpiTrafficLightColorRangeProperty(@Nonnull String key, @Nullable String label,
			@Nullable String tooltip, @Nonnull List<UnitConfigProperty.@Nonnull Unit> units,
			@Nonnull String kpiKey, @Nonnull String unitKpiValue) {
			super("ui-drive-kpi-trafficlightcolorrange", key, label, tooltip);
			this.units = units;
			this.kpiKey = kpiKey;
			this.unitKpiValue = unitKpiValue;
		}
	}

	/**
	 * Blank results and the bare "drive:" or "repo:" prefixes, in any case, all map to the root
	 * "/". Any other result of resolveEntryPath is only trimmed.
	 */
	private static String normalizeFolderPath(@Nullable String rawPath) {
		String path = DriveShortcutWidget.resolveEntryPath(rawPath);
		if (path.isBlank() || "drive:".equalsIgnoreCase(path) || "repo:".equalsIgnoreCase(path)) {
			return "/";
		}
		return path.trim();
	}

	@Override
	protected void refresh() {
		// Takes a snapshot under the lock, so drive access and sending run without blocking
		// register or unregister.
		List<WidgetConfig> currentWidgets;
		synchronized (widgets) {
			currentWidgets = new ArrayList<>(widgets.values());
		}
		if (currentWidgets.isEmpty()) {
			return;
		}

		Drive drive = Drive.getInstance();
		for (WidgetConfig widget : currentWidgets) {
			try {
				// Each widget's lookups run inside its own privileged UserAccountScope.
				// Try-with-resources closes it on every path, including the continue below.
				try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
					DriveEntry folderEntry = drive.resolve(widget.folderPath);
					// A path that resolves to an entry without the Folder feature is reported the
					// same way as a missing one.
					if (folderEntry == null || DriveWidgetUtils.resolveFeature(folderEntry, Folder.class) == null) {
						sendError(widget.clientKey,
							DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.error.folderNotFound"));
						continue;
					}

					String representation = (String)widget.settings.getOrDefault("representation", "table");
					// The KPI kinds and the table both use the folder's own totals. Only the chart
					// kinds load per-child sizes.
					if (isValueType(representation)) {
						sendKpiValue(getFolderStats(folderEntry), widget);
					} else {
						MultiValue values;
						if ("table".equals(representation)) {
							values = createListValue(getFolderStats(folderEntry), widget);
						} else {
							values = createDistributionValue(getChildFolderStats(folderEntry), widget);
						}
						sendValues(widget.clientKey, () -> {
							return values;
						}, widget.settings);
					}
				}
			} catch (Exception ex) {
				// Any failure, including the IllegalStateException thrown while storage usage is
				// not yet available, is logged at debug level and shown as a generic error for
				// this widget only. The loop then continues with the next widget.
				DrivePlugin.LOGGER.debug("Drive folder statistics widget: could not update folder " + widget.folderPath,
					ex);
				sendError(widget.clientKey,
					DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.error.generic"));
			}
		}
	}

	/**
	 * Maps a drive event to the IDs and paths it may affect, or returns null for event types and
	 * payloads not handled here. Creation and content changes add the entry and its parent.
	 * Removal adds the removed ID, the parent ID and the parent's current path. Metadata changes
	 * add the entry's ID and path, plus either the old and new values for PATH or the old and new
	 * parents with their paths for PARENT_ID.
	 */
	@Nullable
	private static <T> ChangeSet createChangeSet(@Nonnull EventType<T> eventType, @Nonnull T event) {
		ChangeSet result = new ChangeSet();
		if ((eventType == EventType.CREATED || eventType == EventType.CONTENT_CHANGE) && event instanceof DriveEntry) {
			result.addEntry((DriveEntry)event);
			return result;
		}
		// Only the parent's path is resolved here; the removed entry is matched by its ID alone.
		if (eventType == EventType.REMOVED && event instanceof EventType.RemoveEvent) {
			EventType.RemoveEvent info = (EventType.RemoveEvent)event;
			result.ids().add(info.getId());
			addIfNotEmpty(result.ids(), info.getParentID());
			addResolvedPath(result.paths(), info.getParentID());
			return result;
		}
		if (eventType == EventType.MODIFIED && event instanceof EventType.MetaDataChange) {
			EventType.MetaDataChange info = (EventType.MetaDataChange)event;
			result.ids().add(info.getID());
			addResolvedPath(result.paths(), info.getID());
			String key = info.getMetaKey().getKey();
			// A move can change paths without changing IDs, so both the old and the new locations
			// are recorded. This invalidates cached folders above either one.
			if ("PATH".equals(key)) {
				addIfString(result.paths(), info.getOldValue());
				addIfString(result.paths(), info.getNewValue());
			} else if ("PARENT_ID".equals(key)) {
				addIfString(result.ids(), info.getOldValue());
				addIfString(result.ids(), info.getNewValue());
				addResolvedPath(result.paths(), info.getOldValue());
				addResolvedPath(result.paths(), info.getNewValue());
			}
			return result;
		}
		return null;
	}

	/**
	 * Collects the union of both caches' keys, taking each lock in turn. It tests them without
	 * holding a lock, because isAffected may resolve drive entries, then removes the hits from
	 * both maps. Returns true only if some key matched; entries added after the snapshot are not
	 * examined.
	 */
	private boolean removeAffectedCaches(@Nonnull ChangeSet events) {
		List<String> cacheKeys = new ArrayList<>();
		synchronized (folderCache) {
			cacheKeys.addAll(folderCache.keySet());
		}
		synchronized (childFolderCache) {
			for (String key : childFolderCache.keySet()) {
				if (!cacheKeys.contains(key)) {
					cacheKeys.add(key);
				}
			}
		}

		List<String> affectedKeys = new ArrayList<>();
		for (String key : cacheKeys) {
			if (isAffected(key, events)) {
				affectedKeys.add(key);
			}
		}

		if (affectedKeys.isEmpty()) {
			return false;
		}

		synchronized (folderCache) {
			affectedKeys.forEach(folderCache::remove);
		}
		synchronized (childFolderCache) {
			affectedKeys.forEach(childFolderCache::remove);
		}
		return true;
	}

	/**
	 * A key matches when it is one of the changed IDs, or when its folder path equals or contains
	 * a changed path. For example, a cached "/docs" is hit by a change at "/docs/a/b.txt" but not
	 * by one at "/docs2".
	 */
	private boolean isAffected(@Nonnull String cacheKey, @Nonnull ChangeSet changes) {
		if (changes.ids().contains(cacheKey)) {
			return true;
		}

		String folderPath = getCachedPath(cacheKey);
		if (folderPath == null) {
			return false;
		}
		for (String changedPath : changes.paths()) {
			if (isPathWithin(folderPath, changedPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the path stored with cached statistics and otherwise resolves the key through the
	 * drive. A key that no longer resolves, or that throws, yields null, which isAffected treats
	 * as not affected.
	 */
	@Nullable
	private String getCachedPath(@Nonnull String cacheKey) {
		synchronized (folderCache) {
			ExpiringValue<FolderStats> cached = folderCache.get(cacheKey);
			if (cached != null) {
				return cached.getValue().path();
			}
		}
		try {
			DriveEntry folderEntry = Drive.getInstance().resolve(cacheKey);
			return folderEntry != null ? folderEntry.getPath() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Nonnull
	private static MultiValue createListValue(@Nonnull FolderStats stats, @Nonnull WidgetConfig widget) {
		List<Object> keys = new ArrayList<>();
		List<Object> row = new ArrayList<>();
		// Columns follow a fixed order: path, name, files, folders, links, size. keys holds the
		// localized column labels and row holds the matching values.
		if (widget.showPath) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.path"));
			row.add(stats.path());
		}
		if (widget.showName) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.name"));
			row.add(stats.name());
		}
		if (widget.showFiles) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.files"));
			row.add(stats.getFiles());
		}
		if (widget.showFolders) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.folders"));
			row.add(stats.getFolders());
		}
		if (widget.showLinks) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.links"));
			row.add(stats.getLinks());
		}
		if (widget.showSize) {
			keys.add(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.size"));
			row.add(DriveWidgetUtils.formatSize(stats.getSize()));
		}
		// Placeholder so the MultiValue always has at least one column, even with every flag off.
		if (keys.isEmpty()) {
			keys.add("-");
			row.add("-");
		}
		MultiValue values = new MultiValue(keys);
		// The single row carries the relative URI drive/entry/ followed by the folder ID.
		values.addRow(null, URI.create("drive/entry/" + stats.id()), row);
		return values;
	}

	@Nonnull
	private static MultiValue createDistributionValue(@Nonnull List<DriveWidgetUtils.NamedSize> stats,
		@Nonnull WidgetConfig widget) {
		// The top count is read with a default of 10 and an upper bound of Integer.MAX_VALUE. It
		// is passed to limitEntries together with the localized "other" label.
		List<DriveWidgetUtils.NamedSize> entries = DriveWidgetUtils.limitEntries(stats,
			DriveWidgetUtils.getBoundedIntOption(widget.settings, "drive.dashboard.widget.folderstats.top", 10,
				Integer.MAX_VALUE),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.other"));
		// An empty list becomes a status message instead of an empty chart. loadChildFolderStats
		// returns an empty list when the folder has no non-link child folders.
		if (entries.isEmpty()) {
			MultiValue values = new MultiValue();
			values.setStatusMessage(
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.emptyDistribution"));
			return values;
		}

		// One unit is chosen from the largest entry and used for every value and for the value
		// format, so all bars or slices share the same scale.
		long maxSize = entries.stream().mapToLong(DriveWidgetUtils.NamedSize::size).max().orElse(0);
		DriveWidgetUtils.SizeUnit unit = DriveWidgetUtils.unitFor(maxSize);
		MultiValue values = new MultiValue();
		values.setValueFormat("{value} " + unit.label());
		values.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.label.size"), null);
		for (DriveWidgetUtils.NamedSize entry : entries) {
			values.addName(entry.name());
			values.addValue(DriveWidgetUtils.toUnitValue(entry.size(), unit));
		}
		return values;
	}

	private void sendKpiValue(@Nonnull FolderStats stats, @Nonnull WidgetConfig widget) {
		KpiValue kpi = createKpi(stats.getSize(), stats.getFiles(), stats.getFolders(), stats.getLinks(),
			widget.settings);
		// Copies the settings so the per-update single_value_display does not end up in the
		// widget's stored settings map.
		Map<String, Object> settings = new HashMap<>(widget.settings);
		if (kpi.getSingleValueDisplay() != null) {
			settings.put("single_value_display", kpi.getSingleValueDisplay());
		}
		sendValue(widget.clientKey, kpi.getValue(), kpi::getValueFormat, kpi::getFallbackFormat, settings);
	}

	/**
	 * Returns cached statistics while they are unexpired. Otherwise it asks StorageUsageService
	 * outside the lock and stores the result for 60 seconds, counted from before the lookup. Two
	 * threads that miss at once may both compute, and the later put wins. Read-only or non-folder
	 * info throws IllegalStateException, which refresh reports as a generic error and which leaves
	 * nothing cached.
	 */
	@Nonnull
	private FolderStats getFolderStats(@Nonnull DriveEntry folderEntry) {
		String key = getCacheKey(folderEntry);
		long now = System.currentTimeMillis();
		synchronized (folderCache) {
			ExpiringValue<FolderStats> cached = folderCache.get(key);
			if (isCacheValid(cached, now)) {
				return cached.getValue();
			}
		}

		DriveEntryInfo entryInfo = StorageUsageService.getInstance().getEntryInfo(folderEntry.getID());
		if (entryInfo.isReadOnly() || entryInfo.getType() != DriveEntryInfo.EntryType.FOLDER) {
			throw new IllegalStateException("Folder storage usage is not available yet");
		}

		FolderStats stats = new FolderStats(folderEntry.getID(), folderEntry.getName(), folderEntry.getPath(),
			entryInfo.getChildCount(), entryInfo.getFileCount(), entryInfo.getLinkCount(), entryInfo.getSize());

		synchronized (folderCache) {
			folderCache.put(key, new ExpiringValue<>(stats, now + 60_000));
		}
		return stats;
	}

	/**
	 * Records the entry and its parent. A new file thus invalidates the folder that directly
	 * contains it and, through the path check, every cached folder above it.
	 */
	private static void addEntry(@Nonnull ChangeSet events, @Nonnull DriveEntry entry) {
		events.ids().add(entry.getID());
		addIfNotEmpty(events.paths(), entry.getPath());
		DriveEntry parent = entry.getParent();
		if (parent != null) {
			events.ids().add(parent.getID());
			addIfNotEmpty(events.paths(), parent.getPath());
		}
	}

	private static void addIfNotEmpty(@Nonnull List<String> values, @Nullable String value) {
		if (value != null && !value.isEmpty()) {
			values.add(value);
		}
	}

	private static void addIfString(@Nonnull List<String> values, @Nullable Object value) {
		if (value instanceof String) {
			addIfNotEmpty(values, (String)value);
		}
	}

	/**
	 * Only non-empty String IDs are resolved. IDs the drive no longer knows, or that throw, add
	 * nothing.
	 */
	private static void addResolvedPath(@Nonnull List<String> paths, @Nullable Object id) {
		if (!(id instanceof String) || ((String)id).isEmpty()) {
			return;
		}
		try {
			DriveEntry entry = Drive.getInstance().resolve((String)id);
			if (entry != null) {
				addIfNotEmpty(paths, entry.getPath());
			}
		} catch (RuntimeException ex) {
			// IDs that can no longer be resolved are ignored
		}
	}

	/**
	 * The root matches every change. Otherwise the changed path must equal the folder or start
	 * with it plus a slash, which keeps "/docs" from matching "/docs2". Both paths are normalized
	 * first, so "docs/" and "/docs" compare equal.
	 */
	static boolean isPathWithin(@Nonnull String folderPath, @Nonnull String changedPath) {
		String normalizedFolder = normalizePath(folderPath);
		String normalizedChanged = normalizePath(changedPath);
		return "/".equals(normalizedFolder) || normalizedChanged.equals(normalizedFolder)
			|| normalizedChanged.startsWith(normalizedFolder + "/");
	}

	/**
	 * Trims, adds a missing leading slash and strips trailing slashes, but keeps a lone "/". A
	 * blank string becomes "/", and " a/b// " gives "/a/b".
	 */
	@Nonnull
	private static String normalizePath(@Nonnull String path) {
		String normalized = path.trim();
		if (normalized.isEmpty()) {
			return "/";
		}
		if (!normalized.startsWith("/")) {
			normalized = "/" + normalized;
		}
		while (normalized.length() > 1 && normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Follows the same cache-then-load pattern as getFolderStats. A load failure throws before the
	 * put, so failures are never cached and are retried on the next refresh.
	 */
	@Nonnull
	private List<DriveWidgetUtils.NamedSize> getChildFolderStats(@Nonnull DriveEntry folderEntry) {
		String key = getCacheKey(folderEntry);
		long now = System.currentTimeMillis();
		synchronized (childFolderCache) {
			ExpiringValue<List<DriveWidgetUtils.NamedSize>> cached = childFolderCache.get(key);
			if (isCacheValid(cached, now)) {
				return cached.getValue();
			}
		}

		List<DriveWidgetUtils.NamedSize> stats = loadChildFolderStats(folderEntry);
		synchronized (childFolderCache) {
			childFolderCache.put(key, new ExpiringValue<>(stats, now + 60_000));
		}
		return stats;
	}

	/**
	 * Lists the direct children that are folders, skipping links even when they point at folders,
	 * and reads each one's size from StorageUsageService. Any unreadable child aborts the whole
	 * list with IllegalStateException rather than returning a partial chart.
	 */
	@Nonnull
	private static List<DriveWidgetUtils.NamedSize> loadChildFolderStats(@Nonnull DriveEntry folderEntry) {
		Folder folder = DriveWidgetUtils.resolveFeature(folderEntry, Folder.class);
		if (folder == null) {
			return List.of();
		}

		List<DriveWidgetUtils.NamedSize> childFolders = new ArrayList<>();
		StorageUsageService storageUsage = StorageUsageService.getInstance();
		List<DriveEntry> children;
		try {
			children = folder.getChildren();
		} catch (Exception e) {
			DrivePlugin.LOGGER.debug(
				"Drive folder statistics widget: could not read child folders for " + folderEntry.getID(), e);
			throw new IllegalStateException("Child folders are unavailable", e);
		}

		for (DriveEntry child : children) {
			if (DriveIDUtils.isLink(child.getID())
				|| DriveWidgetUtils.resolveFeature(child, Folder.class) == null) {
				continue;
			}

			try {
				DriveEntryInfo entryInfo = storageUsage.getEntryInfo(child.getID());
				if (entryInfo.isReadOnly() || entryInfo.getType() != DriveEntryInfo.EntryType.FOLDER) {
					throw new IllegalStateException("Folder storage usage is not available yet");
				}
				childFolders.add(new DriveWidgetUtils.NamedSize(child.getName(), entryInfo.getSize()));
			} catch (Exception e) {
				DrivePlugin.LOGGER.debug(
					"Drive folder statistics widget: could not read storage usage for child folder " + child.getID(), e);
				throw new IllegalStateException("Child folder storage usage is unavailable", e);
			}
		}

		// Sorts largest first; equal sizes fall back to case-insensitive name order. For example,
		// c=9, a=5, B=5 sorts as c, a, B.
		childFolders.sort((left, right) -> {
			int sizeCompare = Long.compare(right.size(), left.size());
			return sizeCompare != 0 ? sizeCompare : String.CASE_INSENSITIVE_ORDER.compare(left.name(), right.name());
		});
		return childFolders;
	}

	/**
	 * The comparison is strictly greater, so an entry is already stale at the exact millisecond of
	 * its expiry. Null means nothing is cached.
	 */
	static boolean isCacheValid(@Nullable ExpiringValue<?> cached, long now) {
		return cached != null && cached.getExpiresAt() > now;
	}

	/**
	 * Uses the entry ID and falls back to the path only when the ID is empty. isAffected compares
	 * these keys against the changed IDs.
	 */
	@Nonnull
	private static String getCacheKey(@Nonnull DriveEntry folderEntry) {
		String entryId = folderEntry.getID();
		return !entryId.isEmpty() ? entryId : folderEntry.getPath();
	}

	/**
	 * Count KPIs use the same localized message as both value and fallback format, and carry no
	 * single-value display. Any other KPI type goes through createSizeKpi.
	 */
	@Nonnull
	static KpiValue createKpi(long size, int files, int folders, int links, @Nonnull Map<String, Object> settings) {
		return switch (getKpiType(settings)) {
		case "files" -> new KpiValue("files", Integer.valueOf(files),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.files.format"),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.files.format"), null);
		case "folders" -> new KpiValue("folders", Integer.valueOf(folders),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.folders.format"),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.folders.format"), null);
		case "links" -> new KpiValue("links", Integer.valueOf(links),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.links.format"),
			DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.folderstats.kpi.links.format"), null);
		default -> createSizeKpi(size);
		};
	}

	/**
	 * The KPI value is always in GB, matching the storageUnits base. The display uses the unit
	 * chosen by unitFor: raw bytes with %d when its factor is 1, otherwise two decimals in that
	 * unit. For example, 1610612736 bytes gives a value of 1.5.
	 */
	@Nonnull
	private static KpiValue createSizeKpi(long size) {
		DriveWidgetUtils.SizeUnit unit = DriveWidgetUtils.unitFor(size);
		String valueFormat;
		Number displayValue;
		if (unit.factor() == 1) {
			valueFormat = "%d " + unit.label();
			displayValue = size;
		} else {
			valueFormat = "%.2f " + unit.label();
			displayValue = DriveWidgetUtils.toUnitValue(size, unit);
		}
		return new KpiValue("size", Double.valueOf(size / (1024.0 * 1024.0 * 1024.0)), valueFormat, "%.2f GB",
			displayValue);
	}

	/**
	 * Only the four known KPI names pass. Null, non-strings and unknown strings fall back to
	 * "size".
	 */
	@Nonnull
	private static String getKpiType(@Nonnull Map<String, Object> settings) {
		Object value = settings.get("drive.dashboard.widget.folderstats.kpi");
		return "files".equals(value) || "folders".equals(value) || "links".equals(value)
			|| "size".equals(value) ? (String)value : "size";
	}

	/**
	 * Result of createKpi. value is sent together with both format getters, and
	 * singleValueDisplay, when non-null, is copied into the settings as single_value_display.
	 */
	static record KpiValue(@Nonnull String kpiType, @Nonnull Number value, @Nonnull String valueFormat,
		@Nonnull String fallbackFormat, @Nullable Number singleValueDisplay) {

		/**
		 * @return the value displayed by the KPI.
		 */
		@Nonnull
		public Number getValue() {
			return value;
		}

		/**
		 * @return the value format.
		 */
		@Nonnull
		public String getValueFormat() {
			return valueFormat;
		}

		/**
		 * @return the fallback value format.
		 */
		@Nonnull
		public String getFallbackFormat() {
			return fallbackFormat;
		}

		/**
		 * @return the optional human-readable single value display.
		 */
		@Nullable
		public Number getSingleValueDisplay() {
			return singleValueDisplay;
		}
	}

	/**
	 * Snapshot of one folder's totals as stored in folderCache. Its path is also read by
	 * getCachedPath for invalidation.
	 */
	static record FolderStats(@Nonnull String id, @Nonnull String name, @Nonnull String path, int files, int folders,
		int links, long size) {

		/**
		 * @return the folder id.
		 */
		@Nonnull
		public String id() {
			return id;
		}

		/**
		 * @return the folder name.
		 */
		@Nonnull
		public String name() {
			return name;
		}

		/**
		 * @return the folder path.
		 */
		@Nonnull
		public String path() {
			return path;
		}

		/**
		 * @return the number of files below the folder.
		 */
		public int getFiles() {
			return files;
		}

		/**
		 * @return the number of folders below the folder.
		 */
		public int getFolders() {
			return folders;
		}

		/**
		 * @return the number of links below the folder.
		 */
		public int getLinks() {
			return links;
		}

		/**
		 * @return the combined size of all files below the folder.
		 */
		public long getSize() {
			return size;
		}
	}

	/**
	 * Pairs a cached value with its absolute expiry in System.currentTimeMillis terms, as checked
	 * by isCacheValid.
	 */
	static record ExpiringValue<T>(@Nonnull T value, long expiresAt) {

		/**
		 * @return the cached value.
		 */
		@Nonnull
		public T getValue() {
			return value;
		}

		/**
		 * @return the expiration timestamp.
		 */
		public long getExpiresAt() {
			return expiresAt;
		}
	}

	/**
	 * Settings parsed once at registration. settings is the same map obtained in register and is
	 * read again on every refresh.
	 */
	private static record WidgetConfig(String folderPath, boolean showFiles, boolean showFolders, boolean showLinks,
		boolean showSize, boolean showPath, boolean showName, ClientWidgetKey clientKey,
		Map<String, Object> settings) {
	}

	/**
	 * Mutable accumulator of the IDs and paths touched by one event. Duplicates are allowed
	 * because lookups only use contains.
	 */
	private static record ChangeSet(@Nonnull List<String> ids, @Nonnull List<String> paths) {

		ChangeSet() {
			this(new ArrayList<>(), new ArrayList<>());
		}

		/**
		 * Delegates to the outer static helper, so the entry and its parent are both recorded.
		 */
		void addEntry(@Nonnull DriveEntry entry) {
			DriveFolderStatsWidget.addEntry(this, entry);
		}

		/**
		 * @return changed drive ids.
		 */
		@Nonnull
		public List<String> getIds() {
			return ids;
		}

		/**
		 * @return changed drive paths.
		 */
		@Nonnull
		public List<String> getPaths() {
			return paths;
		}
	}
}
