/*
 * Grants the drive mount permission to every user account and every group that already holds the
 * drive permission but not the mount permission. It runs as an automatic setup step: execute
 * delegates to addDriveMountPermissions, which walks all user account IDs first and then all
 * groups. A single instance flag decides whether work is pending, and the step's priority is
 * derived from the drive repository migration priority. It also reports a fallback last-migrated
 * version and a fixed migration version to the setup wizard.
 */
package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DrivePermission;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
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
 * Adds {@link com.inet.drive.api.DrivePermission#DRIVE_MOUNT_PERMISSION} to users and groups that have
 * {@link com.inet.drive.api.DrivePermission#DRIVE_PERMISSION}.
 */
public class DriveMountPermissionUpdateStep extends AutoSetupStep
{
  /**
   * Key for the setup step.
   */
  public static final StepKey STEP_KEY = new StepKey( "DriveMountPermissionUpdate" );

  /**
   * Set at the very start of addDriveMountPermissions, before any update, so hasPendingTasks
   * reports nothing pending for this instance even if an update later throws. It lives only on
   * this object.
   */
  private boolean executed = false;

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return DrivePlugin.MSG.getMsg( "mountPermissionSetup.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Pending exactly until the first run on this instance, independent of whether any account or
    // group actually needed the permission.
    return !executed;
  }

  /**
   * Adds {@link com.inet.drive.api.DrivePermission#DRIVE_MOUNT_PERMISSION} to users and groups that have
   * {@link com.inet.drive.api.DrivePermission#DRIVE_PERMISSION}.
   *
   * @throws StepExecutionException
   */
  @SuppressWarnings( "unchecked" )
  public void addDriveMountPermissions( EmptyStepConfig stepConfiguration, Map<String, String> previousVersionsMap )
      throws StepExecutionException
  {
    executed = true;

    @Nonnull
    UserManager userManager = UserManager.getInstance();
    Iterator<GUID> userIDIterator = userManager.getIteratorOverUserAccountIDs();
    // One immutable one-element set, reused as the permissions passed in every user and group
    // update below, with an empty set as the other argument.
    Set<Permission> newPermissions = Set.of( DrivePermission.DRIVE_MOUNT_PERMISSION );
    while( userIDIterator.hasNext() )
    {
      GUID userId = userIDIterator.next();
      UserAccount userAccount = userManager.getUserAccount( userId );
      Set<Permission> userPermissions = userAccount.getPermissions();
      // Accounts without the drive permission are left alone, and accounts that already have the
      // mount permission are skipped, so a repeated run issues no further updates.
      if( userPermissions.contains( DrivePermission.DRIVE_PERMISSION )
          && !userPermissions.contains( DrivePermission.DRIVE_MOUNT_PERMISSION ) )
      {
        userManager.updateUserPermissions( userId, newPermissions, Collections.EMPTY_SET );
        if( SetupLogger.LOGGER.isDebug() )
        {
          SetupLogger.LOGGER.debug( "Adding Drive Mounts permissions to user account " + userId );
        }
      }
    }

    UserGroupManager groupManager = UserGroupManager.getInstance();
    Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
    for( UserGroupInfo oneGroup : allGroups )
    {
      Set<Permission> groupPermissions = oneGroup.getPermissions();
      // The same rule as for accounts, applied to groups only after every user account has been
      // processed.
      if( groupPermissions.contains( DrivePermission.DRIVE_PERMISSION )
          && !groupPermissions.contains( DrivePermission.DRIVE_MOUNT_PERMISSION ) )
      {
        groupManager.updateGroupPermissions( oneGroup.getID(), newPermissions, Collections.EMPTY_SET );
        if( SetupLogger.LOGGER.isDebug() )
        {
          SetupLogger.LOGGER.debug( "Adding Drive Mounts permissions to group " + oneGroup.getID() );
        }
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Derived by adding one to the drive repository migration priority value, so the two steps
    // never share a priority.
    return new SetupStepPriority( BasicStepPriorities.DRIVE_REPO_MIGRATION.getValue() + 1 );
  }

  public InfoMessageGetter createExecutionMessage( EmptyStepConfig emptyStepConfig )
  {
    return () -> DrivePlugin.MSG.getMsg( "mountPermissionSetup.executionMessage" );
  }

  @Override
  public Version getLastMigratedVersionOfThisPlugin()
  {
    Version lastPluginVersion = super.getLastMigratedVersionOfThisPlugin();
    if( lastPluginVersion == null )
    {
      // no migrated version recorded yet: fall back to version 23.10
      return new Version( "23.10" );
    }
    return lastPluginVersion;
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    // Fixed migration version reported to the setup wizard for this step.
    return new Version( "24.10.221" );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( StepConfiguration stepConfiguration )
  {
    // Casts to EmptyStepConfig, so any other configuration type fails here with a
    // ClassCastException.
    return createExecutionMessage( (EmptyStepConfig)stepConfiguration );
  }

  @Override
  public void execute( StepConfiguration stepConfiguration, Map previousVersionsMap )
      throws StepExecutionException
  {
    // Same cast as in getExecutionInfoMessage; the raw previousVersionsMap is passed through
    // unchanged and is not read by addDriveMountPermissions.
    addDriveMountPermissions( (EmptyStepConfig)stepConfiguration, previousVersionsMap );
  }
}
