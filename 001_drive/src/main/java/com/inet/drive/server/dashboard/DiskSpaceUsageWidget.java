package com.inet.drive.server.dashboard;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server side implementation of a Dashboard Widget returning the current Drive disk space usage.
 */
public class DiskSpaceUsageWidget extends AbstractDriveWidget implements DriveObserver {

	/**
	 * These defaults are compared against the value sent in gigabytes.
	 */
	static final Double DEFAULT_MAX_VALUE = 100.0;

	static final Double TRAFFICLIGHT_LOWER = 80.0;

	static final Double TRAFFICLIGHT_UPPER = 95.0;

	/**
	 * Keyed by client and widget ID. This lock also guards cleanupTask and whether the observer is
	 * attached.
	 */
	private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> widgets = new HashMap<>();

	/**
	 * Guards cachedUsage, cachedReport and cacheExpiry. Where both locks are held, widgets is
	 * taken first and cacheLock second; keep that order to avoid deadlock.
	 */
	@Nonnull
	private final Object cacheLock = new Object();

	private SpaceUsage cachedUsage;

	private UsageReport cachedReport;

	/** Expiry timestamp of the cached usage and report. */
	private long cacheExpiry;

	private DefaultTimerTask cleanupTask;

	/**
	 * Creates the widget.
	 */
	public DiskSpaceUsageWidget() {
		super("drive.diskspaceusage", "diskspace.svg", "drive.dashboard.diskspaceusage.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull String getCategory() {
		return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.category");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull String getDisplayName() {
		return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.name");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull String getDescription() {
		return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.description");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAvailable() {
		// only available for users with the configuration permission
		return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
	}

	@Override
	public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widgetDefinition) {
		ClientWidgetKey clientWidgetKey = new ClientWidgetKey(clientID, widgetDefinition.getID());
		synchronized (widgets) {
			// A pending cleanup means the observer is still attached. Cancelling it is enough, and
			// the observer is added only when nothing is registered and no cleanup is pending.
			if (cleanupTask != null) {
				cleanupTask.cancel();
				cleanupTask = null;
			} else if (widgets.isEmpty()){
				Drive.getInstance().addObserver(this);
			}
			widgets.put(clientWidgetKey, widgetDefinition);
		}
		runAsync();
	}

	@Override
	public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widgetDefinition) {
		synchronized (widgets) {
			widgets.remove(new ClientWidgetKey(clientID, widgetDefinition.getID()));
			// Only one cleanup task is scheduled at a time, and only once the last widget is gone.
			if (widgets.isEmpty() && cleanupTask == null) {
				cleanupTask = new DefaultTimerTask() {
					@Override
					public void runImpl() {
						// This runs under the widgets lock, so a register() waiting on that lock
						// is settled before the check below. If a widget came back meanwhile, the
						// observer stays attached.
						synchronized (widgets) { // nobody registered again until now
							if (cleanupTask != this) {
								// This task was cancelled or replaced by a newer one.
								return;
							}
							cleanupTask = null;
							if (widgets.isEmpty()) {
								synchronized (cacheLock) {
									cachedUsage = null;
									cachedReport = null;
								}
								cancelScheduled();
								Drive.getInstance().removeObserver(DiskSpaceUsageWidget.this);
							}
						}
					}
				};
				// Keeps the cache and the observer for 30 minutes (1,800,000 ms) after the last
				// widget leaves, so a quick reconnect neither rebuilds them nor misses events.
				DefaultTimer.getInstance().schedule(cleanupTask, 30 * 60 * 1000L);
			}
		}
	}

	@Override
	public boolean isValid() {
		synchronized (widgets) {
			return !widgets.isEmpty();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nonnull UIBuilder getSettingsUI() {
		UIBuilder builder = super.getSettingsUI();
		UIGroup uiGroup = builder.group("drive.dashboard.diskspaceusage.group",
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.group"));
		uiGroup.visibleWhen("representation", UIConditionOperator.EQ, "bar").or("representation", UIConditionOperator.EQ, "doughnut").or("representation", UIConditionOperator.EQ, "pie").or("representation", UIConditionOperator.EQ, "table");
		uiGroup.input().fixedNumber("top");
		builder.defaultValue("top", Integer.valueOf(10));
		return builder;
	}

	@Override
	protected void appendSetting(@Nonnull UIBuilder builder) {
		// No widget specific settings are required at the moment.
	}

	/**
	 * Factors are relative to gigabytes, the unit sent by refresh(). For example, 2 GB shows as
	 * 2048 MB or 0.001953125 TB.
	 */
	@Override
	protected @Nullable List<UnitConfigProperty.@Nonnull Unit> getUnits() {
		// MB, GB, TB
		return List.of(
				new UnitConfigProperty.Unit(1024.0, "MB"),
				new UnitConfigProperty.Unit(1.0, "GB"),
				new UnitConfigProperty.Unit(0.0009765625, "TB")
		);
	}

	@Override
	protected @Nonnull List<@Nonnull String> getRepresentations() {
		return List.of("value", "progress", "gauge", "trafficlight", "pie", "doughnut", "bar", "table");
	}

	@Override
	public <T> void changed(@Nonnull EventType<T> eventType, @Nonnull T entry) {
		if (eventType == EventType.CREATED || eventType == EventType.REMOVED || eventType == EventType.CONTENT_CHANGE
				|| eventType == EventType.MODIFIED || eventType == EventType.MOVE) {
			invalidateCache(eventType, entry);
			// A refresh is scheduled even when invalidateCache() cleared nothing.
			scheduleRefresh();
		}
	}

	@Override
	protected void refresh() {
		Map<ClientWidgetKey, DashboardWidgetDefinition> widgetsCopy;
		synchronized (widgets) {
			// Works on a copy, so values are sent without holding the widgets lock.
			widgetsCopy = new HashMap<>(widgets);
		}

		// Loaded once and shared by all widgets in this refresh.
		SpaceUsage usage = loadUsage();

		for (var entry : widgetsCopy.entrySet()) {
			ClientWidgetKey key = entry.getKey();
			Map<String, Object> settings = entry.getValue().getSettings();
			applyDefaults(settings);
			String representation = (String) settings.getOrDefault("representation", "value");
			if (!isMultiValueRepresentation(representation)) {
				// Single-value representations get a null value while no usage can be determined.
				if (usage.isUnavailable()) {
					sendValue(key, null, () -> null, settings);
				} else {
					sendValue(key, Double.valueOf(toGigabytes(usage.total())), valueFormatter(representation, usage.total()), () -> "%.2f", settings);
				}
			} else {
				// The report is loaded only when the supplier is called, and it is usually already
				// cached by loadUsage().
				sendValues(key, () -> buildWidgetValue(usage, loadReport(), settings), settings);
			}
		}
	}

	/**
	 * Applies the widget specific defaults for maximum value and trafficlight ranges.
	 *
	 * @param settings the widget settings to update
	 */
	static void applyDefaults(@Nonnull Map<String, Object> settings) {
		settings.putIfAbsent("max_value", DiskSpaceUsageWidget.DEFAULT_MAX_VALUE);
		settings.putIfAbsent("trafficlight_range",
				Map.of("lower", DiskSpaceUsageWidget.TRAFFICLIGHT_LOWER, "upper", DiskSpaceUsageWidget.TRAFFICLIGHT_UPPER));
	}

	private static @Nonnull Supplier<String> valueFormatter(@Nonnull String representation, long totalBytes) {
		// "value" shows a human-readable size; the other representations format the gigabyte
		// number.
		return () -> "value".equals(representation) ? DriveWidgetUtils.formatSize(totalBytes) : "%.2f GB";
	}

	private @Nonnull SpaceUsage loadUsage() {
		// value, progress, gauge und trafficlight beziehen ihre Daten aus dem gecachten Usage-Report.
		synchronized (cacheLock) {
			// The expiry is checked only here. refresh() always calls loadUsage() before any
			// loadReport(), so the report expires through this path.
			if (System.currentTimeMillis() >= cacheExpiry) {
				cachedUsage = null;
				cachedReport = null;
			}
			if (cachedUsage != null) {
				return cachedUsage;
			}
		}
		SpaceUsage usage = computeUsage();
		// Unavailable results are not cached, so the next refresh tries again.
		if (usage.isUnavailable()) {
			return usage;
		}
		synchronized (cacheLock) {
			// Another thread may have filled the cache while this one computed. The first stored
			// result wins, so all callers see the same figure.
			if (cachedUsage == null) {
				cachedUsage = usage;
			}
			return cachedUsage;
		}
	}

	private @Nonnull UsageReport loadReport() {
		// The aggregation result is cached. It is reset on drive change events and expires 60 seconds
		// after it was cached.
		synchronized (cacheLock) {
			// There is no expiry check here; a stale report is cleared by loadUsage() or by
			// invalidateCache().
			if (cachedReport != null) {
				return cachedReport;
			}
		}
		UsageReport report = computeReport();
		if (report.isUnavailable()) {
			// never serve an unavailable result from the steady state cache
			return report;
		}
		synchronized (cacheLock) {
			if (cachedReport == null) {
				cachedReport = report;
				// Expiry is set only when a report is stored, and the usage derived from it shares
				// the same 60 second window.
				cacheExpiry = System.currentTimeMillis() + 60_000;
			}
			return cachedReport;
		}
	}

	/**
	 * Invalidates the cached usage and report depending on the drive change. A metadata modification
	 * only resets the caches if it changes the size, home folder, parent or path of an entry.
	 */
	private <T> void invalidateCache(@Nonnull EventType<T> eventType, @Nonnull T entry) {
		boolean clearUsage = true;
		boolean clearReport = true;
		// Only metadata changes of the listed keys reset the caches. Any other MODIFIED event, or
		// one whose entry is not a MetaDataChange, resets both.
		if (eventType == EventType.MODIFIED && entry instanceof EventType.MetaDataChange metaDataChange) {
			String key = metaDataChange.getMetaKey().getKey();
			clearReport = "SIZE".equals(key) || MetaData.HOMEFOLDER.getKey().equals(key)
					|| "PARENT_ID".equals(key) || "PATH".equals(key);
			clearUsage = clearReport;
		}
		synchronized (cacheLock) {
			if (clearUsage) {
				cachedUsage = null;
			}
			if (clearReport) {
				cachedReport = null;
			}
		}
	}

	/**
	 * Builds the Dashboard value depending on the widget representation.
	 */
	static @Nonnull MultiValue buildWidgetValue(@Nonnull SpaceUsage usage, @Nonnull UsageReport report, @Nonnull Map<String, Object> settings) {
		String representation = (String) settings.getOrDefault("representation", "value");
		String view = resolveView(settings, representation);
		if ("topHomes".equals(view)) {
			return buildTopUsersValue(report, readTopLimit(settings), representation);
		}
		return buildUsageValue(usage, representation);
	}

	/**
	 * Builds the Dashboard value showing the disk space used inside and outside of home folders
	 * depending on the given representation.
	 *
	 * @param usage the aggregated space usage
	 * @param representation the selected widget representation
	 * @return the Dashboard value
	 */
	static @Nonnull MultiValue buildUsageValue(@Nonnull SpaceUsage usage, @Nonnull String representation) {
		MultiValue multiValue = new MultiValue();
		if (usage.isUnavailable()) {
			multiValue.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.topHomes.indexUnavailable"));
			return multiValue;
		}
		DriveWidgetUtils.SizeUnit unit = DriveWidgetUtils.unitFor(usage.total());
		if (!"table".equals(representation)) {
			multiValue.setValueFormat("{value} " + unit.label());
		}
		multiValue.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.name"), null);
		addUsageRow(multiValue, "drive.dashboard.diskspaceusage.root.home", usage.getHomeBytes(), representation, unit);
		addUsageRow(multiValue, "drive.dashboard.diskspaceusage.root.drive", usage.getDriveBytes(), representation, unit);
		// The total row appears only in the table, because charts would count it twice next to its
		// two parts.
		if ("table".equals(representation)) {
			addUsageRow(multiValue, "drive.dashboard.diskspaceusage.root.total", usage.total(), representation, unit);
		}
		return multiValue;
	}

	private static void addUsageRow(@Nonnull MultiValue multiValue, @Nonnull String messageKey, long bytes,
			@Nonnull String representation, DriveWidgetUtils.SizeUnit unit) {
		multiValue.addName(DrivePlugin.MSG_SERVER.getMsg(messageKey));
		if ("table".equals(representation)) {
			multiValue.addValue(DriveWidgetUtils.formatSize(bytes));
		} else {
			multiValue.addValue(DriveWidgetUtils.toUnitValue(bytes, unit));
		}
	}

	/**
	 * Builds the Dashboard value showing the per-user breakdown of the drive usage.
	 *
	 * @param report the generated usage report
	 * @param limit the maximum number of users to show
	 * @param representation the selected widget representation
	 * @return the Dashboard value
	 */
	static @Nonnull MultiValue buildTopUsersValue(@Nonnull UsageReport report, int limit, @Nonnull String representation) {
		MultiValue multiValue = new MultiValue();
		if (report.isUnavailable()) {
			multiValue.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.topHomes.indexUnavailable"));
			return multiValue;
		}
		List<UserUsage> users = report.getUsers();
		// The report is empty only if there are no owners and no unattributed bytes.
		if (users.isEmpty() && report.getRemainingBytes() <= 0) {
			multiValue.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.topHomes.empty"));
			return multiValue;
		}

		// The unit comes from the largest value actually shown (the top users or the remaining
		// bytes), so all bars share one unit.
		long topUserMax = users.stream().limit(limit).mapToLong(UserUsage::getBytes).max().orElse(0);
		long maxValue = Math.max(topUserMax, report.getRemainingBytes());
		DriveWidgetUtils.SizeUnit unit = DriveWidgetUtils.unitFor(maxValue);

		if ("table".equals(representation)) {
			multiValue.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.column.user"));
			multiValue.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.column.size"));
			// The unattributed bytes come first, ahead of the user rows.
			addUserRow(multiValue, DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.root.drive"), report.getRemainingBytes());
			for (UserUsage user : users.stream().limit(limit).toList()) {
				addUserRow(multiValue, user.getUserName(), user.getBytes());
			}
			return multiValue;
		}

		multiValue.setValueFormat("{value} " + unit.label());
		multiValue.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.view.topHomes"), null);
		multiValue.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.root.drive"));
		multiValue.addValue(DriveWidgetUtils.toUnitValue(report.getRemainingBytes(), unit));
		for (UserUsage user : users.stream().limit(limit).toList()) {
			multiValue.addName(user.getUserName());
			multiValue.addValue(DriveWidgetUtils.toUnitValue(user.getBytes(), unit));
		}
		return multiValue;
	}

	private static void addUserRow(@Nonnull MultiValue multiValue, @Nonnull String userName, long bytes) {
		multiValue.addRow(null, null);
		multiValue.addValue(userName);
		multiValue.addValue(DriveWidgetUtils.formatSize(bytes));
	}

	private static @Nonnull String resolveView(@Nonnull Map<String, Object> settings, @Nonnull String representation) {
		if ("table".equals(representation) || "bar".equals(representation) || "pie".equals(representation)
				|| "doughnut".equals(representation)) {
			// Only table, bar, pie and doughnut can show the per-user view; every other
			// representation always shows the root buckets.
			return "topHomes".equals(settings.get("drive.dashboard.diskspaceusage.view")) ? "topHomes" : "rootBuckets";
		}
		return "rootBuckets";
	}

	private static int readTopLimit(@Nonnull Map<String, Object> settings) {
		return DriveWidgetUtils.getBoundedIntOption(settings, "top", 10, 50);
	}

	private @Nonnull SpaceUsage computeUsage() {
		// Derived from the per-owner aggregation, so value/progress/gauge/trafficlight stay consistent
		// with the top users view.
		UsageReport report = loadReport();
		if (report.isUnavailable()) {
			return new SpaceUsage(0, 0, true);
		}
		// Sums all users, not only the top limit, so home plus drive equals the root size whenever
		// sumOwned does not exceed it.
		long homeBytes = report.getUsers().stream().mapToLong(UserUsage::getBytes).sum();
		return new SpaceUsage(homeBytes, report.getRemainingBytes(), false);
	}

	private @Nonnull UsageReport computeReport() {
		try {
			StorageUsageService storageUsage = StorageUsageService.getInstance();
			List<UserUsage> users = new ArrayList<>();
			long sumOwned = 0;

			for (DriveEntryInfo entry : storageUsage.getAllUsage()) {
				// A single read-only entry makes the whole report unavailable rather than showing
				// partial sums.
				if (entry.isReadOnly()) {
					return new UsageReport(List.of(), true, 0); // incomplete data
				}
				if (entry.getOwnerID() == null) {
					continue; // entries without an owner are not attributable to a user
				}
				users.add(new UserUsage(entry.getOwnerID(), resolveUserName(entry.getOwnerID()), entry.getSize()));
				sumOwned += entry.getSize();
			}
			// Largest usage first; equal sizes are ordered by name, case-insensitively, so the
			// order stays stable between refreshes.
			users.sort(Comparator.comparingLong(UserUsage::getBytes).reversed()
					.thenComparing(UserUsage::getUserName, String.CASE_INSENSITIVE_ORDER));

			// remaining bytes are everything on the drive that belongs to no owner
			DriveEntryInfo root = storageUsage.getRoot();
			if (root == null || root.isReadOnly()) {
				return new UsageReport(List.of(), true, 0);
			}
			long driveSize = root.getSize();
			// Clamped at zero. For example, a 10 GB root with 12 GB attributed to owners gives 0
			// remaining bytes, not a negative value.
			return new UsageReport(users, false, Math.max(0, driveSize - sumOwned));
		} catch (RuntimeException e) {
			DrivePlugin.LOGGER.debug("Drive disk space widget: storage usage aggregation failed", e);
			return new UsageReport(List.of(), true, 0);
		}
	}

	private static @Nonnull String resolveUserName(@Nonnull GUID userID) {
		return DriveWidgetUtils.resolveUserName(userID,
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.diskspaceusage.user.unknown", userID));
	}

	private static double toGigabytes(long bytes) {
		// For example, 1,610,612,736 bytes is 1.5 GB.
		return DriveWidgetUtils.roundTo2(bytes / (1024D * 1024D * 1024D));
	}

	/**
	 * The aggregated space usage. {@code unavailable} signals that no usage figure could be
	 * determined.
	 */
	public record SpaceUsage(long homeBytes, long driveBytes, boolean unavailable) {
		/**
		 * The total used disk space in bytes.
		 *
		 * @return home and drive bytes combined
		 */
		long total() {
			return homeBytes + driveBytes;
		}

		/**
		 * Gets the bytes used inside home folders.
		 *
		 * @return the home bytes
		 */
		public long getHomeBytes() {
			return homeBytes;
		}

		/**
		 * Gets the bytes used outside home folders.
		 *
		 * @return the drive bytes
		 */
		public long getDriveBytes() {
			return driveBytes;
		}

		/**
		 * Signals whether no usage figure could be determined.
		 *
		 * @return true if the usage is not available
		 */
		public boolean isUnavailable() {
			return unavailable;
		}
	}

	/**
	 * The disk usage of a single user.
	 */
	record UserUsage(@Nonnull GUID userID, @Nonnull String userName, long bytes) {
		public @Nonnull String getUserName() {
			return userName;
		}

		public long getBytes() {
			return bytes;
		}
	}

	/**
	 * Per-user disk usage aggregation including an explicit availability state.
	 */
	record UsageReport(@Nonnull List<UserUsage> users, boolean unavailable, long remainingBytes) {
		public @Nonnull List<UserUsage> getUsers() {
			return users;
		}

		public boolean isUnavailable() {
			return unavailable;
		}

		public long getRemainingBytes() {
			return remainingBytes;
		}
	}

}
