package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.drive.DrivePlugin;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Shared plumbing for Drive dashboard widgets:
 *
 * <ul>
 *   <li>{@link #runAsync()} - runs {@link #refresh()} in the background, with one trailing
 *       re-run if requested while running.</li>
 *   <li>{@link #scheduleRefresh()} - runs a refresh at most once per 60 s, deferring later
 *       requests with a side timer.</li>
 *   <li>{@link #cancelScheduled()} - drops the side timer.</li>
 * </ul>
 *
 * Subclasses implement {@link #refresh()} with the per-widget refresh logic.
 */
public abstract class AbstractDriveWidget extends AbstractMultiValueDashboardWidget
{

    /**
     * Minimum interval in milliseconds between refresh starts triggered by {@link #scheduleRefresh()}.
     */
    private static final long REFRESH_THROTTLE_MS = 60_000L;

    /** Resource subdirectory for icon SVGs. */
    private static final String ICON_RESOURCE_PATH = "/com/inet/drive/server/dashboard/icons/";

    private final String iconName;
    /**
     * Guards refreshTask, running, pending and lastRunStart. The timer callback and runLoop both
     * go through it.
     */
    private final Object lock = new Object();
    private DefaultTimerTask refreshTask;
    private boolean running;
    private boolean pending;
    private long lastRunStart;

    protected AbstractDriveWidget( @Nonnull String extensionName, @Nonnull String iconName )
    {
        super( extensionName, DrivePlugin.MSG_SERVER, extensionName + '.' );
        this.iconName = iconName;
    }

    /**
     * Variant for widgets whose message-key prefix differs from the extension name.
     */
    protected AbstractDriveWidget( @Nonnull String extensionName, @Nonnull String iconName,
                                   @Nonnull String prefix )
    {
        super( extensionName, DrivePlugin.MSG_SERVER, prefix );
        this.iconName = iconName;
    }

    @Override
    @Nonnull
    public String getCategory()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.category" );
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return DrivePlugin.MSG_SERVER.getMsg( getExtensionName() + ".title" );
    }

    @Override
    @Nonnull
    public String getDescription()
    {
        return DrivePlugin.MSG_SERVER.getMsg( getExtensionName() + ".description" );
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( ICON_RESOURCE_PATH + iconName );
    }

    /** The work run in the background by {@link #runAsync()}. Empty by default. */
    protected void refresh()
    {
        /* no-op */
    }

    /**
     * Schedule {@link #refresh()} on a background thread and re-run it once if new
     * work arrived during the run. Cancels a pending side timer.
     */
    protected final void runAsync()
    {
        synchronized( lock )
        {
            // A request that arrives during a run only sets pending, so any number of requests
            // collapse into one trailing re-run.
            if( running )
            {
                pending = true;
                return;
            }
            if( refreshTask != null )
            {
                // An immediate run supersedes a waiting side timer.
                refreshTask.cancel();
                refreshTask = null;
            }
            // The throttle is measured from this start time, and a trailing re-run does not reset
            // it.
            lastRunStart = System.currentTimeMillis();
            running = true;
        }
        ForkJoinPool.commonPool().execute( this::runLoop );
    }

    /**
     * Request a refresh capped to one refresh start per minute. If the last start is at
     * least 60 s ago, the refresh runs immediately; otherwise a single side timer is armed
     * for the remaining time, and further calls while it is armed are no-ops. When the
     * timer fires it calls {@link #runAsync()}.
     */
    protected final void scheduleRefresh()
    {
        boolean runNow = false;
        synchronized( lock )
        {
            long sinceLast = System.currentTimeMillis() - lastRunStart;
            // lastRunStart starts at 0, so the first call runs at once. If the last start was 45 s
            // ago, the delay is 15000 ms.
            long delay = REFRESH_THROTTLE_MS - sinceLast;
            if( delay <= 0 )
            {
                runNow = true;
            }
            else if( refreshTask == null )
            {
                refreshTask = new DefaultTimerTask()
                {
                    @Override
                    public void runImpl()
                    {
                        synchronized( lock )
                        {
                            if( refreshTask != this )
                            {
                                // This task was cancelled or replaced by a newer timer.
                                return;
                            }
                            // Cleared before runAsync, so runAsync does not cancel this running
                            // task and a new timer can be armed.
                            refreshTask = null;
                        }
                        runAsync();
                    }
                };
                DefaultTimer.getInstance().schedule( refreshTask, delay );
            }
        }
        if( runNow )
        {
            runAsync();
        }
    }

    /** Drop any pending side-timer refresh. */
    protected final void cancelScheduled()
    {
        synchronized( lock )
        {
            if( refreshTask != null )
            {
                refreshTask.cancel();
                refreshTask = null;
            }
        }
    }

    /** True for the scalar display types (value, progress, gauge, traffic light). */
    protected static boolean isValueType( @Nonnull String type )
    {
        return "value".equals( type ) || "progress".equals( type ) || "gauge".equals( type )
            || "trafficlight".equals( type );
    }

    /**
     * True for the chart-shaped display types (pie / doughnut / bar).
     */
    protected static boolean isChartType( @Nonnull String type )
    {
        return "pie".equals( type ) || "doughnut".equals( type ) || "bar".equals( type );
    }

    /**
     * Reposition the matching groups so they appear immediately after the last
     * {@code settings.representation} or {@code settings.representation.units} group,
     * or at the end if neither is present.
     *
     * @param config      The {@link UIBuilder} whose groups are reordered.
     * @param groupFilter Predicate matching group keys to move; everything else stays.
     */
    protected static void reorderGroups( @Nonnull UIBuilder config,
                                         @Nonnull Predicate<String> groupFilter )
    {
        List<UIGroup> groups = config.getGroups();
        List<UIGroup> captured = new ArrayList<>();
        // Captured groups keep their relative order. The search below runs on the list after their
        // removal.
        groups.removeIf( g -> {
            if( groupFilter.test( g.getKey() ) )
            {
                captured.add( g );
                return true;
            }
            return false;
        } );
        // Insert directly after the last representation group; fall back to the end if not present.
        int insertAt = -1;
        for( int i = 0; i < groups.size(); i++ )
        {
            String key = groups.get( i ).getKey();
            // The last match wins: for [A, representation, representation.units, B], the groups
            // are inserted at index 3.
            if( "settings.representation.units".equals( key ) || "settings.representation".equals( key ) )
            {
                insertAt = i;
            }
        }
        int pos = insertAt < 0 ? groups.size() : insertAt + 1;
        groups.addAll( pos, captured );
    }

    private void runLoop()
    {
        try
        {
            refresh();
        }
        finally
        {
            boolean again;
            synchronized( lock )
            {
                again = pending;
                pending = false;
                if( !again )
                {
                    running = false;
                }
            }
            if( again )
            {
                // running stays true across the resubmission, so requests arriving now mark
                // pending again instead of starting a parallel run.
                ForkJoinPool.commonPool().execute( this::runLoop );
            }
        }
    }
}
