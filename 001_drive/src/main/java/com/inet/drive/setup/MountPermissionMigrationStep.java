/*
 * A setup step that grants the Drive mount permission to each user account and each group that has
 * the Drive permission but not yet the mount permission. execute delegates to
 * grantMountPermissions, which first walks all user account ids and then all groups. It adds the
 * mount permission through the matching manager with an empty removal set. hasPendingTasks stays
 * true until grantMountPermissions has started once on this instance. The priority places the step
 * right after the Drive repository migration, and the version methods supply the migration version
 * and a default last-migrated version.
 */
package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DrivePermission;
import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grants the DRIVE_MOUNT_PERMISSION to all users and groups that already have the DRIVE_PERMISSION.
 *
 */
public class MountPermissionMigrationStep extends AutoSetupStep
{

    /** The key of this step */
    public static final StepKey KEY = new StepKey("DriveMountPermissionUpdate");

    /**
     * Only ever set to true, never reset.
     */
    private boolean permissionsUpdated = false;

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return DrivePlugin.MSG.getMsg("mountPermissionSetup.displayname");
    }

    @Override
    public boolean hasPendingTasks()
    {
        return !permissionsUpdated;
    }

    /**
     * Grants the mount permission to all users and groups with the Drive permission.
     *
     * @param stepConfig the step configuration
     * @param statusProperties the status properties
     * @throws StepExecutionException if the step fails
     */
    public void grantMountPermissions( EmptyStepConfig stepConfig, Map<String, String> statusProperties )
            throws StepExecutionException //NOSONAR
    {
        // The step is marked done before any work, so an exception in the loops still leaves
        // hasPendingTasks false for this instance.
        permissionsUpdated = true;
        @Nonnull UserManager userManager  = UserManager.getInstance();
        Iterator<GUID> iteratorOverUserAccountIDs = userManager.getIteratorOverUserAccountIDs();
        // This one-element set is immutable (Set.of) and is reused for every user and group
        // update.
        Set permissionsToAdd = Set.of(DrivePermission.DRIVE_MOUNT_PERMISSION);

        while(iteratorOverUserAccountIDs.hasNext())
        {
            final GUID userAccountID = iteratorOverUserAccountIDs.next();
            UserAccount userAccount = userManager.getUserAccount(userAccountID);
            Set<?> permissions = userAccount.getPermissions();
            // Only accounts with the Drive permission and without the mount permission are
            // updated, so a second run changes nothing for accounts already migrated. The empty
            // removal set means no existing permission is taken away.
            if(permissions.contains(DrivePermission.DRIVE_PERMISSION) && !permissions.contains(DrivePermission.DRIVE_MOUNT_PERMISSION))
            {
                // update permissions
                userManager.updateUserPermissions(userAccountID, permissionsToAdd, Collections.emptySet());
                // The debug check avoids building the message string when debug logging is off.
                if(SetupLogger.LOGGER.isDebug())
                {
                    SetupLogger.LOGGER.debug("Adding Drive Mounts permissions to user account " + userAccountID);
                }
            }

        }

        UserGroupManager userGroupManager = UserGroupManager.getInstance();
        for (UserGroupInfo userGroupInfo : userGroupManager.getAllGroups())
        {
            Set<?> permissions = userGroupInfo.getPermissions();
            // Groups follow the same rule as user accounts.
            if(permissions.contains(DrivePermission.DRIVE_PERMISSION) && !permissions.contains(DrivePermission.DRIVE_MOUNT_PERMISSION))
            {
                userGroupManager.updateGroupPermissions(userGroupInfo.getID(), permissionsToAdd, Collections.emptySet());
                if(SetupLogger.LOGGER.isDebug())
                {
                    SetupLogger.LOGGER.debug("Adding Drive Mounts permissions to group " + (userGroupInfo.getID()));
                }
            }
        }

    }

    @Override
    public SetupStepPriority getPriority()
    {
        // run directly after the Drive repository migration
        return new SetupStepPriority( BasicStepPriorities.DRIVE_REPO_MIGRATION.getValue() + 1 );
    }

    /**
     * @param setupStepConfig the step configuration
     * @return the message shown while the step is executed
     */
    public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig setupStepConfig )
    {
        // The message is looked up each time the getter is called, not when it is created.
        return () -> DrivePlugin.MSG.getMsg("mountPermissionSetup.executionMessage");
    }

    @Override
    public Version getLastMigratedVersionOfThisPlugin()
    {
        Version lastMigratedVersionOfThisPlugin = super.getLastMigratedVersionOfThisPlugin();
        // Only a null from the superclass triggers the fallback; any recorded version is returned
        // unchanged.
        if( lastMigratedVersionOfThisPlugin == null )
        {
            // if no version was recorded, assume 23.10
            lastMigratedVersionOfThisPlugin = new Version( "23.10" );
        }
        return lastMigratedVersionOfThisPlugin;
    }

    /**
     * @return the build number of the first version of Drive in which this update is needed
     */
    @Nullable
    public Version getMigrationVersion()
    {
        return new Version("24.10.221");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig setupStepConfig )
    {
        // Delegates so both public methods give the same message.
        return createExecutionInfoMessage( setupStepConfig );
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> statusProperties ) throws StepExecutionException
    {
        // All work is delegated to grantMountPermissions.
        grantMountPermissions( stepConfig, statusProperties );
    }
}
