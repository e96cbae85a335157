/*
 * Builds the fixed list of sample widgets for the admin dashboard. createSampleWidgets adds seven
 * definitions in a set order, and each one passes through createWidget, which gives it a fresh
 * GUID. Each widget gets a position and an option map; most maps are Map.of literals. The
 * progress-bar options come from createProgressWidgetOptions, which uses constants from
 * DiskSpaceUsageWidget.
 */
package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.drive.DrivePlugin;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Defines sample dashboard widgets for the admin dashboard.
 */
public final class DashboardSampleWidgets {

	/**
	 * Creates the preconfigured sample widget definitions.
	 *
	 * @return the sample widgets
	 */
	public static @Nonnull List<@Nonnull DashboardWidgetDefinition> createSampleWidgets() {
		// A new ArrayList is built on every call and returned as is, so each caller gets its own
		// list.
		List<DashboardWidgetDefinition> definitions = new ArrayList<>();
		// Map.of throws NullPointerException on a null value, so every message lookup used here
		// must return a non-null string.
		definitions.add(createWidget("drive.dashboard.widget.eventlogcount", new DashboardWidgetPosition(0, 0, 10, 3), Map.<String, Object>of(
				"title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.events.title"),
				"representation", "bar",
				"legend_position", "BOTTOM")));
		definitions.add(createWidget("drive.diskspaceusage", new DashboardWidgetPosition(0, 3, 3, 2), createProgressWidgetOptions(
				DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.storage.label"))));
		definitions.add(createWidget("drive.dashboard.widget.sharedlinks", new DashboardWidgetPosition(3, 3, 2, 2), Map.<String, Object>of(
				"title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.sharedlinks.title"),
				"representation", "value",
				"drive.dashboard.widget.sharedlinks.kpi", "critical",
				"drive.dashboard.widget.sharedlinks.riskModel", "combined",
				"showlabel", Boolean.TRUE,
				"label", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.sharedlinks.label"))));
		definitions.add(createWidget("drive.dashboard.widget.brokenlinks", new DashboardWidgetPosition(5, 3, 2, 2), Map.<String, Object>of(
				"title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.brokenlinks.title"),
				"representation", "trafficlight",
				"trafficlight_range", Map.of("lower", 1, "upper", 1),
				"showlabel", Boolean.TRUE,
				"label", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.brokenlinks.label"))));
		definitions.add(createWidget("drive.dashboard.widget.externalproviderusage", new DashboardWidgetPosition(7, 3, 3, 2), Map.<String, Object>of(
				"title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.providers.title"),
				"representation", "doughnut",
				"legend_position", "BOTTOM")));
		Map<String, Object> topHomeOptions = new HashMap<>();
		topHomeOptions.put("title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.tophomes.title"));
		topHomeOptions.put("representation", "table");
		topHomeOptions.put("table_transpose", Boolean.TRUE);
		// This view key and the top count of 10 make this second drive.diskspaceusage instance a
		// transposed table rather than the progress bar above.
		topHomeOptions.put("drive.dashboard.diskspaceusage.view", "topHomes");
		topHomeOptions.put("top", 10);
		definitions.add(createWidget("drive.diskspaceusage", new DashboardWidgetPosition(0, 5, 5, 3), topHomeOptions));
		definitions.add(createWidget("drive.dashboard.widget.largestfiles", new DashboardWidgetPosition(5, 5, 5, 3), Map.<String, Object>of(
				"title", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.sample.admin.largestfiles.title"),
				"representation", "table",
				"table_transpose", Boolean.TRUE,
				"drive.dashboard.widget.largestfiles.top", 10,
				"drive.dashboard.widget.largestfiles.labelMode", "path")));
		return definitions;
	}

	private static @Nonnull DashboardWidgetDefinition createWidget(@Nonnull String widgetId,
	                                                               @Nonnull DashboardWidgetPosition position,
	                                                               @Nonnull Map<String, Object> options) {
		// A new GUID is generated on each call, so two calls to createSampleWidgets never produce
		// matching definition ids.
		return new DashboardWidgetDefinition(GUID.generateNew(), widgetId, position, options);
	}

	/**
	 * The max value and traffic-light bounds are read from DiskSpaceUsageWidget constants, so
	 * changing those constants also changes this sample. The label must not be null, because
	 * Map.of rejects null values.
	 */
	private static @Nonnull Map<String, Object> createProgressWidgetOptions(@Nonnull String label) {
		return Map.of(
				"representation", "progress",
				"max_value", DiskSpaceUsageWidget.DEFAULT_MAX_VALUE,
				"trafficlight_range", Map.of(
						"lower", DiskSpaceUsageWidget.TRAFFICLIGHT_LOWER,
						"upper", DiskSpaceUsageWidget.TRAFFICLIGHT_UPPER),
				"showlabel", Boolean.TRUE,
				"label", label);
	}
}
