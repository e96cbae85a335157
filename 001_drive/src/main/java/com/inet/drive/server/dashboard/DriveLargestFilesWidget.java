/*
 * Lists the biggest files in the internal drive on a dashboard, or shows the single largest one as
 * a value. Each client widget is kept in a map that also serves as the lock. The widget adds
 * itself as a drive observer on registration and removes itself when the map becomes empty.
 * Relevant drive events wait for the storage usage service's pending work and then refresh every
 * registered widget. Each update asks the usage service for the top entries under a privileged
 * account scope and resolves their current names and paths. It then sorts them by size and sends a
 * table, a chart scaled to the largest file's unit, or a value in GB.
 */
package com.inet.drive.server.dashboard;

import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget that reports the largest files in the drive.
 */
public class DriveLargestFilesWidget extends AbstractDriveWidget implements DriveObserver
{

  /**
   * Each factor is how many of that unit fit in one GB, so Byte is 1024*1024*1024 and TB is
   * 1/1024; this matches the KPI value, which buildKpi gives in GB.
   */
  private static final List<@Nonnull Unit> UNITS = List.of( //
                                                            new Unit(1024.0 * 1024.0 * 1024.0, "Byte"), //
                                                            new Unit(1024.0 * 1024.0, "KB"), //
                                                            new Unit(1024.0, "MB"), //
                                                            new Unit(1.0, "GB"), //
                                                            new Unit(1.0 / 1024, "TB") );

  /**
   * Registered widgets keyed by client and widget id; the map also guards register, unregister,
   * isValid and the refresh snapshot, and its emptiness decides whether this object stays a drive
   * observer.
   */
  @Nonnull
  private final Map<ClientWidgetKey, DashboardWidgetDefinition> widgetsByKey = new HashMap<>();

  /**
   * Creates the widget.
   */
  public DriveLargestFilesWidget()
  {
    super("drive.dashboard.widget.largestfiles", "largefiles.svg");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable()
  {
    return SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_PERMISSION);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected @Nonnull
  String getDefaultLabel( @Nonnull Map<String, Object> settings )
  {
    return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.kpi.label");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget )
  {
    ClientWidgetKey key = new ClientWidgetKey(clientID, widget.getID());
    synchronized (widgetsByKey)
    {
      widgetsByKey.put(key, widget);
      // addObserver runs whenever the map holds exactly one entry after the put, as on the first
      // registration.
      if (widgetsByKey.size() == 1)
      {
        Drive.getInstance().addObserver(this);
      }
    }
    // The first data is sent outside the lock, since updateWidget queries storage and sends to the
    // client; later data comes through refresh.
    updateWidget(key, widget.getSettings());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget )
  {
    synchronized (widgetsByKey)
    {
      widgetsByKey.remove(new ClientWidgetKey(clientID, widget.getID()));
      // Once the last widget is gone the observer is removed, so drive events stop triggering
      // lookups.
      if (widgetsByKey.isEmpty())
      {
        Drive.getInstance().removeObserver(this);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isValid()
  {
    // Valid while at least one widget is registered.
    synchronized (widgetsByKey)
    {
      return !widgetsByKey.isEmpty();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> void changed( @Nonnull EventType<T> eventType, @Nonnull T eventData )
  {
    // Events that cannot change the largest-files list are dropped before any waiting or lookup.
    if (!isRelevantEvent(eventType, eventData))
    {
      return;
    }
    // The refresh waits for the usage service's pending work so the lookup sees updated usage
    // data; it still runs if that work failed, with the failure only logged at debug level.
    StorageUsageService.getInstance().awaitPending().whenCompleteAsync((v, t) -> {
      if (t != null)
      {
        DrivePlugin.LOGGER.debug("Drive largest files widget: projection update failed", t);
      }
      refresh();
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void appendSetting(@Nonnull UIBuilder ui)
  {
    // The scope select offers just the internal drive option, which is also set as its default
    // below.
    ui.group( "drive.dashboard.widget.largestfiles.groupLabel", //
              DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.groupLabel") )
        .select()
        .options( "drive.dashboard.widget.largestfiles.scope", //
                  DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.scope"), //
                  null, //
                  List.of(new SelectOption("internalDrive", //
                                           DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.scope.internalDrive")))); //$NON-NLS-1$
    ui.defaultValue("drive.dashboard.widget.largestfiles.scope", "internalDrive");

    UIGroup chartGroup = ui.group( "drive.dashboard.widget.largestfiles.chartGroup", //
                                   DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.chartGroup") );
    // The top-count group shows for pie, doughnut, table and bar, the representations that list
    // several files; value types fetch only one entry.
    chartGroup.visibleWhen("representation", UIConditionOperator.EQ, "pie")
              .or("representation", UIConditionOperator.EQ, "doughnut")
              .or("representation", UIConditionOperator.EQ, "table")
              .or("representation", UIConditionOperator.EQ, "bar");
    // The top count defaults to 10, both as the field's preset text and as the stored default.
    ui.defaultValue(chartGroup.input()
                              .fixedNumber( "drive.dashboard.widget.largestfiles.top", //
                                            DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.top"), //
                                            null, //
                                            String.valueOf(10) ),
                    10);

    UIGroup displayGroup = ui.group( "drive.dashboard.widget.largestfiles.displayGroup", //
                                     DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.displayGroup") );
    // Label mode applies to charts only; the table already shows name and path in separate
    // columns.
    displayGroup.visibleWhen("representation", UIConditionOperator.EQ, "pie")
                .or("representation", UIConditionOperator.EQ, "doughnut")
                .or("representation", UIConditionOperator.EQ, "bar");
    UIProperty labelMode = displayGroup.select()
                                       .options( "drive.dashboard.widget.largestfiles.labelMode", //
                                                 DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.labelMode"), //
                                                 null, //
                                                 labelModeOptions() );
    labelMode.visibleWhen("representation", UIConditionOperator.EQ, "pie")
             .or("representation", UIConditionOperator.EQ, "doughnut")
             .or("representation", UIConditionOperator.EQ, "bar");
    ui.defaultValue(labelMode, "name");
    // New widgets start as a table; the max and traffic light defaults belong to value-style
    // representations, whose value buildKpi gives in GB.
    ui.defaultValue("representation", "table");
    ui.defaultValue("table_transpose", Boolean.FALSE);
    ui.defaultValue("max_value", 2.0d);
    ui.defaultValue("trafficlight_range", Map.of("lower", 0.5d, "upper", 1.0d));
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public UIBuilder getSettingsUI()
  {
    UIBuilder ui = super.getSettingsUI();
    // The predicate selects the top-count and label-mode groups for the base class's
    // reorderGroups.
    reorderGroups(ui, groupId -> "drive.dashboard.widget.largestfiles.chartGroup".equals(groupId)
                                 || "drive.dashboard.widget.largestfiles.displayGroup".equals(groupId));
    return ui;
  }

  /**
   * The representations this widget supports.
   *
   * @return the supported representations.
   */
  @Nonnull
  @Override
  protected List<@Nonnull String> getRepresentations()
  {
    return List.of("table", "value", "progress", "gauge", "trafficlight", "pie", "doughnut", "bar");
  }

  @Nonnull
  @Override
  protected List<@Nonnull Unit> getUnits()
  {
    // Supplies the GB-based unit table above for converting the KPI value.
    return UNITS;
  }

  /**
   * Sends one widget its data: a single value for value-type representations, otherwise a table or
   * chart built from the same sorted file list.
   */
  private void updateWidget( @Nonnull ClientWidgetKey wid, @Nonnull Map<String, Object> settings )
  {
    List<@Nonnull FileEntry> files = collectLargestFiles(settings);
    String representation = (String)settings.getOrDefault("representation", "table");
    if (isValueType(representation))
    {
      // With no files, the plain value representation shows a text message instead of a number,
      // while other value types get a null value.
      if (files.isEmpty() && "value".equals(representation))
      {
        sendFormattedValue( wid, //
                            () -> DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.empty"), //
                            null, null );
      }
      else if (files.isEmpty())
      {
        sendValue(wid, null, () -> null, settings);
      }
      else
      {
        // The settings are copied so the display value added here does not end up in the
        // registered widget's own settings map.
        Map<String, Object> mergedSettings = new HashMap<>(settings);
        KpiValue kpi = buildKpi(files, mergedSettings);
        mergedSettings.put("single_value_display", kpi.getDisplayValue());
        sendValue( wid, //
                   kpi.getValue(), //
                   kpi::getFormat, //
                   () -> "%.2f GB", //
                   mergedSettings );
      }
    }
    else
    {
      // The supplier builds a chart for chart-type representations and a table for any other.
      sendValues( wid, //
                  () -> isChartType(representation) ? buildChartValue(files, settings) : buildTableValue(files), //
                  settings );
    }
  }

  /**
   * Collects the largest files and resolves their current names and paths. The lookup runs in a privileged user account scope.
   *
   * @param settings the widget settings.
   * @return the largest files, sorted by size descending.
   */
  @Nonnull
  private static List<@Nonnull FileEntry> collectLargestFiles( @Nonnull Map<String, Object> settings )
  {
    // The privileged scope is closed when the try block ends, even if the lookup throws.
    try (UserAccountScope ignore = UserAccountScope.createPrivileged())
    {
      String representation = (String)settings.getOrDefault("representation", "table");
      // Value types need only the largest entry; lists use the configured top count.
      int n = isValueType(representation) ? 1 : getTopCount(settings);
      StorageUsageService usageService = StorageUsageService.getInstance();
      List<@Nonnull DriveEntryInfo> infos = usageService.getLargestEntries(n, false);
      // Names and paths are resolved against the live drive, so a renamed or moved file shows its
      // current location.
      return buildEntries(infos, id -> DriveHolder.getDrive().resolve(id));
    }
  }

  /**
   * Resolves the projection result to entries with current names and paths. Entries that cannot be resolved are kept with the
   * status "unresolved".
   */
  static @Nonnull List<@Nonnull FileEntry> buildEntries( @Nonnull List<@Nonnull DriveEntryInfo> infos,
                                                         @Nonnull Function<String, DriveEntry> resolver )
  {
    List<@Nonnull FileEntry> entries = new ArrayList<>();
    for (DriveEntryInfo info : infos)
    {
      DriveEntry entry = resolveEntry(resolver, info.getId());
      // Read-only usage entries are marked stale but still listed with their resolved name and
      // path.
      String status = info.isReadOnly() ? "stale" : "ok";
      if (entry != null)
      {
        entries.add(new FileEntry(info.getId(), entry.getName(), entry.getPath(), info.getSize(), status));
      }
      else
      {
        // An entry that cannot be resolved keeps its size and uses its id as name, with an empty
        // path.
        entries.add(new FileEntry(info.getId(), info.getId(), "", info.getSize(), "unresolved"));
      }
    }
    // Sorting restores size order after resolution; buildChartValue relies on it when it takes its
    // unit from the first entry.
    entries.sort(FileEntry.SORT_ORDER);
    return entries;
  }

  @Nullable
  private static DriveEntry resolveEntry( @Nonnull Function<String, DriveEntry> resolver, @Nonnull String id )
  {
    try
    {
      // A null result from the resolver and a caught RuntimeException both turn into an unresolved
      // entry in buildEntries.
      return resolver.apply(id);
    }
    catch (RuntimeException ex)
    {
      DrivePlugin.LOGGER.debug("Drive largest files widget: could not resolve file " + id, ex);
      return null;
    }
  }

  /**
   * Builds the table with rank, name, path, size and status of each file.
   */
  @Nonnull
  static MultiValue buildTableValue( @Nonnull List<@Nonnull FileEntry> files )
  {
    MultiValue value = new MultiValue();
    value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.column.rank"));
    value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.column.name"));
    value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.column.path"));
    value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.column.size"));
    value.addName(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.column.status"));
    // With no files the table keeps its five headers and shows only the empty message.
    if (files.isEmpty())
    {
      value.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.empty"));
      return value;
    }
    int rank = 1;
    for (FileEntry file : files)
    {
      // Each row links to the file's drive entry by its id.
      value.addRow(null, URI.create("drive/entry/" + file.id()));
      // Rank counts from 1 in sort order, so files of equal size are ranked by path, then name.
      value.addValue(rank++);
      value.addValue(file.name());
      value.addValue(file.path());
      value.addValue(DriveWidgetUtils.formatSize(file.size()));
      value.addValue(statusLabel(file.status()));
    }
    return value;
  }

  /**
   * Builds the chart data, scaled to the unit of the largest file.
   */
  @Nonnull
  static MultiValue buildChartValue( @Nonnull List<@Nonnull FileEntry> files, @Nonnull Map<String, Object> settings )
  {
    MultiValue value = new MultiValue();
    if (files.isEmpty())
    {
      value.setStatusMessage(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.empty"));
      return value;
    }
    // The unit comes from the first, largest file and is used for every value so they stay
    // comparable; e.g. with a factor of 1,073,741,824, a 536,870,912-byte file becomes 0.5 and a
    // 1,024-byte file rounds to 0.0.
    SizeUnit unit = sizeUnitFor(files.get(0).size());
    value.setValueFormat("{value} " + unit.getUnitLabel());
    for (FileEntry file : files)
    {
      // Column names and the values of the single size row are added in the same order, so the nth
      // name matches the nth value.
      value.addName(getLabel(file, settings));
    }
    value.addRow(DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.row.size"), null);
    for (FileEntry file : files)
    {
      value.addValue(DriveWidgetUtils.roundTo2(file.size() / unit.getFactor()));
    }
    return value;
  }

  /**
   * Builds the single value of the largest file: its size in GB and a display value in a fitting unit.
   */
  @Nonnull
  static KpiValue buildKpi( @Nonnull List<@Nonnull FileEntry> files, @Nonnull Map<String, Object> settings )
  {
    // SORT_ORDER ranks larger files first, so reversing it makes max return the largest file
    // whatever the list order.
    FileEntry largest = files.stream().max(FileEntry.SORT_ORDER.reversed()).orElseThrow();
    SizeUnit unit = sizeUnitFor(largest.size());
    String format = "%.2f " + unit.getUnitLabel();
    double scaled = DriveWidgetUtils.roundTo2(largest.size() / unit.getFactor());
    // When the chosen unit has factor 1 the scaled number is a byte count, so it is shown as a
    // rounded long with a %d format instead of two decimals.
    Number displayValue = (unit.isPlural() ? Long.valueOf(Math.round(scaled)) : Double.valueOf(scaled));
    if (unit.isPlural())
    {
      format = "%d " + unit.getUnitLabel();
    }
    // The KPI value itself is in GB: 1,610,612,736 bytes give 1.5.
    return new KpiValue(largest.size() / (1024.0 * 1024.0 * 1024.0), displayValue, format, largest.name());
  }

  static int getTopCount( @Nonnull Map<String, Object> settings )
  {
    // The values 10 and 50 go to getBoundedIntOption; 10 matches the default set in appendSetting.
    return DriveWidgetUtils.getBoundedIntOption(settings, //
                                                "drive.dashboard.widget.largestfiles.top", //
                                                10, //
                                                50);
  }

  static <T> boolean isRelevantEvent( @Nonnull EventType<T> eventType, @Nonnull T eventData )
  {
    // && binds before ||, so MODIFIED counts only when its data is a metadata change, each other
    // listed type counts whatever its data, and unlisted types are ignored.
    return (eventType == EventType.CREATED
            || eventType == EventType.CONTENT_CHANGE
            || eventType == EventType.REMOVED
            || eventType == EventType.MOVE
            || eventType == EventType.REFRESH
            || eventType == EventType.MODIFIED && eventData instanceof EventType.MetaDataChange);
  }

  @Override
  protected void refresh()
  {
    List<Entry<ClientWidgetKey, DashboardWidgetDefinition>> snapshot;
    synchronized (widgetsByKey)
    {
      // Entries are copied under the lock and updated outside it, so slow lookups do not block
      // register or unregister, and concurrent changes cannot disturb the loop.
      snapshot = new ArrayList<>(widgetsByKey.entrySet());
    }
    for (Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : snapshot)
    {
      updateWidget(entry.getKey(), entry.getValue().getSettings());
    }
  }

  private static @Nonnull List<@Nonnull SelectOption> labelModeOptions()
  {
    return List.of( new SelectOption("name", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.labelMode.name")),
                    new SelectOption("path", DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.labelMode.path")) );
  }

  @Nonnull
  private static String getLabel( @Nonnull FileEntry file, @Nonnull Map<String, Object> settings )
  {
    // Path labels fall back to the name when the path is empty, as for unresolved entries, whose
    // name is their id.
    if ("path".equals(settings.get("drive.dashboard.widget.largestfiles.labelMode")) && !file.path().isEmpty())
    {
      return file.path();
    }
    return file.name();
  }

  @Nonnull
  private static SizeUnit sizeUnitFor( long bytes )
  {
    DriveWidgetUtils.SizeUnit unit = DriveWidgetUtils.unitFor(bytes);
    // isPlural is set only for a factor of 1, where dividing by it leaves the raw byte count.
    return new SizeUnit(unit.label(), unit.factor(), unit.factor() == 1);
  }

  @Nonnull
  private static String statusLabel( @Nonnull String status )
  {
    // The status, ok, stale or unresolved as set in buildEntries, becomes the suffix of the
    // message key.
    return DrivePlugin.MSG_SERVER.getMsg("drive.dashboard.widget.largestfiles.status." + status);
  }

  record FileEntry( @Nonnull String id, @Nonnull String name, @Nonnull String path, long size, @Nonnull String status )
  {
    /**
     * Orders by size descending, then equal sizes by path and then name, both case-insensitive; an
     * unresolved entry's empty path thus comes before others of the same size.
     */
    private static final Comparator<FileEntry> SORT_ORDER = Comparator.comparingLong(FileEntry::size)
                                                                       .reversed()
                                                                       .thenComparing(FileEntry::path, String.CASE_INSENSITIVE_ORDER)
                                                                       .thenComparing(FileEntry::name, String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * Components are named like getters so that method references such as kpi::getFormat can be
   * used; value is the size in GB, displayValue the number scaled to the chosen unit.
   */
  record KpiValue( @Nonnull Number getValue, @Nonnull Number getDisplayValue, @Nonnull String getFormat,
                   @Nonnull String label )
  {
  }

  /**
   * Built by sizeUnitFor from DriveWidgetUtils.SizeUnit; dividing a byte count by the factor gives
   * the size in this unit.
   */
  private record SizeUnit( @Nonnull String getUnitLabel, double getFactor, boolean isPlural )
  {
  }
}
