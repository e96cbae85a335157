/*
 * Setup step that saves a sample dashboard under a fixed ID. It runs when no previous migration of
 * the plugin is recorded, or when the last migrated version is not higher than 26.10.0. The
 * definition gets localized title and description, the widgets from DashboardSampleWidgets, and an
 * edit permission entry for the administrator group. The save runs in a privileged user scope.
 */
package com.inet.drive.setup;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.drive.DrivePlugin;
import com.inet.drive.server.dashboard.DashboardSampleWidgets;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates the sample dashboard for administrators.
 */
public class SampleDashboardStep extends AutoSetupStep
{
    /**
     * The ID of the sample dashboard.
     */
    public static final GUID sampleDashboardID = new GUID( "inetdrivedashboardadmin" );

    /**
     * One key instance is shared, so stepKey returns the same object on every call.
     */
    private static final StepKey dashboardStepKey = new StepKey( "drive.dashboard.sample" );

    @Override
    public StepKey stepKey()
    {
        return dashboardStepKey;
    }

    @Override
    public String getStepDisplayName()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.sample.displayname" );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( @SuppressWarnings("unused") EmptyStepConfig settings )
    {
        return () -> DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.sample.executionMessage" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // A null version means the plugin has no recorded migration; otherwise the step is pending
        // while 26.10.0 is higher than or equal to the last migrated version, for example for
        // 26.9.0 but not for 26.11.0.
        Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
        return lastMigratedVersionOfThisPlugin == null
            || new Version( "26.10.0" ).isHigherOrEquals( lastMigratedVersionOfThisPlugin );
    }

    @Override
    public void execute( @SuppressWarnings("unused") EmptyStepConfig settings,
                         @SuppressWarnings("unused") Map<String, String> additionalData )
        throws StepExecutionException
    {
        DashboardManager dashboardManager = DashboardManager.getInstance();
        // The privileged scope is opened only around the save and closes when the block ends, even
        // if the save throws.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            dashboardManager.save( createSampleDefinition() );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 4509 );
    }

    private static @Nonnull DashboardDefinition createSampleDefinition()
    {
        HashMap<String, Object> editableBy = new HashMap<>();
        // The editableBy map has a single entry, keyed by the hash of the administrator group and
        // set to TRUE.
        editableBy.put( Hash.forGroup( UsersAndGroups.GROUPID_ADMIN ), Boolean.TRUE );
        // The fixed sampleDashboardID is passed as the dashboard ID, so every run saves the same
        // dashboard.
        return new DashboardDefinition( sampleDashboardID, DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.sample.admin.title" ),
                                        DrivePlugin.MSG_SERVER.getMsg( "drive.dashboard.sample.admin.description" ),
                                        "System", "#18212b", "#f4f7fb", DashboardSampleWidgets.createSampleWidgets(),
                                        editableBy, null, null );
    }
}
