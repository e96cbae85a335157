/*
 * Counts the configured mounts for each provider and pushes the totals to one dashboard client as
 * a single-series MultiValue. On register, the count runs on the common fork-join pool, so the
 * caller returns before any mount descriptions are read. Nothing is kept per client, so unregister
 * has nothing to release. The CONFIGURATION permission check decides whether the widget is
 * offered.
 */
package com.inet.drive.server.dashboard;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Shows how many configured drive-mounts connect each external provider.
 *
 * A {@link MultiValue} is built per fetch: table lists the providers, pie/doughnut/bar split the mount count.
 */
public class ExternalProviderUsageWidget extends AbstractDriveWidget
{
    public ExternalProviderUsageWidget()
    {
        super( "drive.dashboard.widget.externalproviderusage", "drive_statistic.svg" );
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
        ForkJoinPool.commonPool().execute( () -> sendValues( widgetKey, ExternalProviderUsageWidget::buildProviderUsage, widget.getSettings() ) );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget )
    {
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder builder )
    {
        // New widgets start as a doughnut chart; the user can switch to any entry of
        // getRepresentations.
        builder.defaultValue( "representation", "doughnut" );
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations()
    {
        return List.of( "table", "pie", "doughnut", "bar" );
    }

    /**
     * Counts the mounts per provider and shapes them into a {@link MultiValue}: one single series with
     * the provider keys as names and the mount counts as values.
     */
    static @Nonnull MultiValue buildProviderUsage()
    {
        // A TreeMap keeps provider keys sorted, so slices and table rows come out in stable
        // alphabetical order. For example, mounts with providers B, A, B yield names A, B with
        // values 1, 2.
        Map<String, Integer> providerCounts = new TreeMap<>();
        for( MountDescription mount : MountManager.getInstance().getAllMountDescriptions() )
        {
            String provider = mount.getProvider();
            // Providers that DriveWidgetUtils rejects as undisplayable are left out of every
            // count.
            if( DriveWidgetUtils.isDisplayableKey( provider ) )
            {
                providerCounts.merge( provider, 1, Integer::sum );
            }
        }
        MultiValue values = new MultiValue();
        // The row label is added before the empty check, so an empty result still carries the
        // label alongside the status message but has no names or values.
        values.addRow( DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.externalproviderusage.row.mounts" ), null );
        if( providerCounts.isEmpty() )
        {
            values.setStatusMessage( DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.widget.externalproviderusage.empty" ) );
            return values;
        }
        for( Map.Entry<String, Integer> entry : providerCounts.entrySet() )
        {
            values.addName( entry.getKey() );
            values.addValue( entry.getValue() );
        }
        return values;
    }
}
