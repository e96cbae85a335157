package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Shows the number of logged drive events.
 *
 * Representation decides the value built per fetch:
 * <ul>
 *   <li>{@code table, bar, line} — one row per event type with a value per day.</li>
 *   <li>{@code pie, doughnut} — the event distribution over the whole range.</li>
 *   <li>everything else — the overall event count.</li>
 * </ul>
 */
public class EventLogCountWidget extends AbstractDriveWidget
{
    private static final String EVENT_TYPE_PREFIX = "eventType.";

    public EventLogCountWidget()
    {
        super( "drive.dashboard.widget.eventlogcount", "protokoll.svg" );
    }

    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget )
    {
        ClientWidgetKey widgetKey = new ClientWidgetKey( clientID, widget.getID() );
        // Runs on the caller's thread, so the client's locale and timezone apply, and pushes once
        // with the settings captured at registration; nothing is kept per client, so unregister has
        // nothing to release.
        sendWidgetData( widgetKey, widget.getSettings() );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget )
    {
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder builder )
    {
        // Number of days whose log is counted.
        builder.group( "drive.dashboard.widget.eventlogcount.daysGroup", DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.daysGroup" ) )
               .input()
               .fixedNumber( "numberOfDays", DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.numberOfDays" ), null, String.valueOf( 30 ) );
        // Same 30 as the fallback in getNumberOfDays, so an unset field and an invalid one give
        // the same period.
        builder.defaultValue( "numberOfDays", 30 );
        // Event types (multi-select checkboxes); defaults to permission/share events.
        UIGroup typesGroup = builder.group( "drive.dashboard.widget.eventlogcount.eventTypesGroup", DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.eventTypesGroup" ) );
        for( DriveEventType type : DriveEventType.values() )
        {
            String fieldID = EVENT_TYPE_PREFIX + type.name();
            typesGroup.checkbox().create( fieldID, DrivePlugin.MSG_SERVER.getMsg( "eventlog.type." + type.name() ) );
            // Only the permission and share types start checked; every other type starts
            // unchecked.
            builder.defaultValue( fieldID, isPermissionOrShareEvent( type ) );
        }
        builder.defaultValue( "max_value", 100 );
        // Default maximum and traffic-light bounds: 50 and 80 against a maximum of 100.
        builder.defaultValue( "trafficlight_range", Map.of( "lower", 50, "upper", 80 ) );
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations()
    {
        return List.of( "bar", "line", "table", "pie", "doughnut", "value", "progress", "gauge", "trafficlight" );
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI()
    {
        UIBuilder uiBuilder = super.getSettingsUI();
        // Matches the "bar" fallback used when settings carry no representation.
        uiBuilder.defaultValue( "representation", "bar" );
        return uiBuilder;
    }

    @Override
    protected @Nonnull String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.kpi.label" );
    }

    /**
     * Builds the {@link MultiValue} for the chart and table representations.
     */
    private static @Nonnull MultiValue buildChartValues( @Nonnull Map<String, Object> settings )
    {
        int days = getNumberOfDays( settings );
        Calendar dayStart = createDayStartCalendar();
        // Computed once and shared by both chart shapes, so the event log is read a single time
        // per fetch.
        Map<Integer, Map<String, Integer>> dailyCounts = countEventsPerDay( settings, days, dayStart );
        String representation = (String)settings.getOrDefault( "representation", "bar" );
        if( "pie".equals( representation ) || "doughnut".equals( representation ) )
        {
            return buildDistribution( settings, dailyCounts );
        }
        return buildDailySeries( settings, days, dayStart, dailyCounts );
    }

    /**
     * The overall event count of the configured period.
     */
    private static int countEventsInPeriod( @Nonnull Map<String, Object> settings )
    {
        int days = getNumberOfDays( settings );
        Calendar dayStart = createDayStartCalendar();
        return countAllEvents( settings, countEventsPerDay( settings, days, dayStart ) );
    }

    /**
     * Tallies matching events into per-day maps (index 0 = today, 1 = yesterday, ...) keyed by event
     * type.
     */
    private static @Nonnull Map<Integer, Map<String, Integer>> countEventsPerDay( @Nonnull Map<String, Object> settings, int days, @Nonnull Calendar dayStart )
    {
        Set<String> enabledTypes = getEnabledEventTypes( settings );
        // Every index from 0 to days-1 gets a map up front, so days without events still produce a
        // column of zeros.
        Map<Integer, Map<String, Integer>> dailyCounts = new TreeMap<>();
        for( int dayIndex = 0; dayIndex < days; dayIndex++ )
        {
            dailyCounts.put( dayIndex, new HashMap<>() );
        }
        // Reads the whole drive event log on each fetch; index 0 holds the timestamp and index 3
        // the type.
        Iterator<String[]> events = Persistence.getRecoveryEnabledInstance().getEventLogPersistence( "drive" ).getEvents();
        while( events.hasNext() )
        {
            String[] event = events.next();
            // Records with fewer than four fields are skipped instead of failing the whole count.
            if( event == null || event.length < 4 )
            {
                continue;
            }
            long timestamp;
            try
            {
                // Timestamps must be ISO-8601 instants; any record that fails to parse is dropped.
                timestamp = Instant.parse( event[0] ).toEpochMilli();
            }
            catch( Exception e )
            {
                continue;
            }
            // Full days before the end of today: today's events get 0, yesterday's 1, ...
            long age = Math.floorDiv( dayStart.getTimeInMillis() + 86400000L - 1 - timestamp, 86400000L );
            // Keeps only ages in [0, days); future events and events older than the period are
            // dropped.
            if( age < 0 || age >= days )
            {
                continue;
            }
            String type = event[3];
            // An empty selection means no type filter at all.
            if( !enabledTypes.isEmpty() && !enabledTypes.contains( type ) )
            {
                continue;
            }
            Map<String, Integer> dayMap = dailyCounts.get( (int)age );
            if( dayMap != null )
            {
                dayMap.merge( type, 1, Integer::sum );
            }
        }
        return dailyCounts;
    }

    /**
     * Builds the per-day series: categories are dates oldest→newest, one row per event type with one
     * value per day.
     */
    static @Nonnull MultiValue buildDailySeries( @Nonnull Map<String, Object> settings, int days, @Nonnull Calendar dayStart, @Nonnull Map<Integer, Map<String, Integer>> dailyCounts )
    {
        MultiValue values = new MultiValue();
        // Labels follow the client's locale, taken from the current thread.
        DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        // Categories oldest→newest so the time axis reads left to right.
        for( int dayIndex = days - 1; dayIndex >= 0; dayIndex-- )
        {
            // Label for index i is midnight minus i whole days; index 0 is today.
            values.addName( dateFormat.format( dayStart.getTimeInMillis() - dayIndex * 86400000L ) );
        }
        // Rows exist only for types with at least one event in the period, in sorted type-name
        // order.
        for( String type : collectEventTypes( settings, dailyCounts ) )
        {
            values.addRow( DrivePlugin.MSG_SERVER.getMsg( "eventlog.type." + type ), null );
            for( int dayIndex = days - 1; dayIndex >= 0; dayIndex-- )
            {
                Map<String, Integer> dayMap = dailyCounts.get( dayIndex );
                Integer count = dayMap == null ? null : dayMap.get( type );
                // Missing counts become 0, so every row has exactly `days` values aligned with the
                // categories.
                values.addValue( count == null ? 0 : count );
            }
        }
        if( values.getRows().isEmpty() )
        {
            values.setStatusMessage( DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.empty" ) );
        }
        // Table lists the newest day first, while bar/line read oldest→newest left to right; reverse only the table.
        if( "table".equals( settings.get( "representation" ) ) )
        {
            // Categories and every row are reversed together, otherwise values would no longer
            // match their dates.
            Collections.reverse( values.getCategory() );
            for( MultiValue.Row row : values.getRows() )
            {
                Collections.reverse( row.getValues() );
            }
        }
        return values;
    }

    /**
     * Builds the event-type distribution over the whole period (pie/doughnut): one single series whose
     * categories are the event types that actually occurred in the period.
     */
    static @Nonnull MultiValue buildDistribution( @Nonnull Map<String, Object> settings, @Nonnull Map<Integer, Map<String, Integer>> dailyCounts )
    {
        MultiValue values = new MultiValue();
        Set<String> types = collectEventTypes( settings, dailyCounts );
        // With no matching events, only a status message is returned and no row is added.
        if( types.isEmpty() )
        {
            values.setStatusMessage( DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.empty" ) );
            return values;
        }
        // One single series: its row label plus one slice per event type.
        values.addRow( DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.eventlogcount.distributionRow" ), null );
        for( String type : types )
        {
            values.addName( DrivePlugin.MSG_SERVER.getMsg( "eventlog.type." + type ) );
            values.addValue( countEventsOfType( dailyCounts, type ) );
        }
        return values;
    }

    /**
     * Sums the per-day counts to the overall period total of all enabled event types.
     */
    static int countAllEvents( @Nonnull Map<String, Object> settings, @Nonnull Map<Integer, Map<String, Integer>> dailyCounts )
    {
        int total = 0;
        // Uses the same type filter as the charts, so the single value equals the sum of all chart
        // cells.
        for( String type : collectEventTypes( settings, dailyCounts ) )
        {
            total += countEventsOfType( dailyCounts, type );
        }
        return total;
    }

    /**
     * @return the configured number of days, falling back to 30 when invalid or outside [1, 365]
     */
    private static int getNumberOfDays( @Nonnull Map<String, Object> settings )
    {
        int days = DriveWidgetUtils.getIntOption( settings, "numberOfDays", 30 );
        // Values such as 0 or 400 fall back to 30. The limit also caps how many per-day maps are
        // built.
        return days >= 1 && days <= 365 ? days : 30;
    }

    /**
     * @return the enabled event types, or an empty set when none is selected (meaning all types)
     */
    private static @Nonnull Set<@Nonnull String> getEnabledEventTypes( @Nonnull Map<String, Object> settings )
    {
        Set<String> types = new HashSet<>();
        for( DriveEventType type : DriveEventType.values() )
        {
            // Only a Boolean TRUE counts as selected; any other value, including the string
            // "true", leaves the type unselected.
            if( Boolean.TRUE.equals( settings.get( EVENT_TYPE_PREFIX + type.name() ) ) )
            {
                types.add( type.name() );
            }
        }
        return types;
    }

    /**
     * @return the event types contributing to the period, ordered for stable output; restricted to the
     *         enabled types and skipping types with no events
     */
    private static @Nonnull Set<@Nonnull String> collectEventTypes( @Nonnull Map<String, Object> settings, @Nonnull Map<Integer, Map<String, Integer>> dailyCounts )
    {
        Set<String> enabledTypes = getEnabledEventTypes( settings );
        // TreeSet sorts by type name, so rows and slices keep the same order on every fetch.
        Set<String> types = new TreeSet<>();
        for( Map<String, Integer> dayMap : dailyCounts.values() )
        {
            for( String type : dayMap.keySet() )
            {
                if( enabledTypes.isEmpty() || enabledTypes.contains( type ) )
                {
                    types.add( type );
                }
            }
        }
        return types;
    }

    /**
     * @return the total count of a single event type summed across every day
     */
    private static int countEventsOfType( @Nonnull Map<Integer, Map<String, Integer>> dailyCounts, @Nonnull String type )
    {
        int total = 0;
        for( Map<String, Integer> dayMap : dailyCounts.values() )
        {
            Integer count = dayMap.get( type );
            if( count != null )
            {
                total += count;
            }
        }
        return total;
    }

    /**
     * Pushes the values the configured representation needs.
     */
    private void sendWidgetData( @Nonnull ClientWidgetKey widgetKey, @Nonnull Map<String, Object> settings )
    {
        if( isMultiValueRepresentation( (String)settings.getOrDefault( "representation", "bar" ) ) )
        {
            sendValues( widgetKey, () -> buildChartValues( settings ), settings );
        }
        else
        {
            // The count is sent as a Double; "%.0f" shows it without decimals, for example 42.0 as
            // "42".
            sendValue( widgetKey, Double.valueOf( countEventsInPeriod( settings ) ), () -> "%.0f", settings );
        }
    }

    /**
     * @return whether the given event type tracks permission/share changes and is therefore enabled by default
     */
    private static boolean isPermissionOrShareEvent( @Nonnull DriveEventType type )
    {
        switch( type )
        {
            case ChangeGroupPermissions:
            case ChangeUserPermissions:
            case ChangeGroupShare:
            case ChangeUserShare:
            case AddShareLink:
            case ChangeShareLink:
            case RemoveShareLink:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return a calendar fixed to the start (midnight) of the current day in the client timezone
     */
    private static @Nonnull Calendar createDayStartCalendar()
    {
        // Day boundaries are the client's midnight, not the server's.
        Calendar result = Calendar.getInstance( ClientTimezone.getTimeZone() );
        result.set( Calendar.HOUR_OF_DAY, 0 );
        result.set( Calendar.MINUTE, 0 );
        result.set( Calendar.SECOND, 0 );
        result.set( Calendar.MILLISECOND, 0 );
        return result;
    }
}
