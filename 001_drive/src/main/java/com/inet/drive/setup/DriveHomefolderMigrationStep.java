package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves the home folder information of the user accounts and of the drive root node into a single map stored in the
 * root folder file.
 */
public class DriveHomefolderMigrationStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "DriveHomefolderMigration" );
  }

  @Override
  public String getStepDisplayName()
  {
    return DrivePlugin.MSG.getMsg( "drive.migration.homefolder.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    try
    {
      // Without the drive root folder entry there is nothing to migrate, and the step is not
      // pending.
      if( DrivePersistenceUtils.getDriveRootFolderEntry().exists() )
      {
        Set<String> ids = DrivePersistenceUtils.readIdSet( DrivePersistenceUtils.getDriveRootFolderEntry() );

        for( String id : ids )
        {
          // Link ids are never checked for a HOMEFOLDER entry.
          if( DriveIDUtils.isLink( id ) )
          {
            continue;
          }

          // Any root entry that still carries HOMEFOLDER metadata means legacy data remains.
          if( DrivePersistenceUtils.readMetaData( Persistence.getRecoveryEnabledInstance()
                                                             .resolve( DrivePersistenceUtils.getDrivePath( id ) + "/.metadata" ) )
                                   .get( MetaData.HOMEFOLDER.getKey() ) != null )
          {
            return true;
          }
        }

        // still pending while the root folder file does not exist
        return !PersistentRootFolder.getRootFolderFile().exists();
      }

      return false;
    }
    catch( Exception e )
    {
      SetupLogger.LOGGER.error( e );
      // A read failure is logged and treated as nothing pending, so setup continues without this
      // step.
      return false;
    }
  }

  /**
   * Moves the drive home folder entries of all user accounts and the HOMEFOLDER entries of the drive metadata into
   * the root folder file.
   *
   * @param stepConfiguration
   * @param previousVersionsMap
   * @throws StepExecutionException
   */
  public void migrateHomefolders( EmptyStepConfig stepConfiguration, Map<String, String> previousVersionsMap )
      throws StepExecutionException
  {
    // This blocks until the user manager can be used, since every account is read and updated
    // below.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    UserManager userManager = UserManager.getInstance();
    Iterator<GUID> idIterator = userManager.getIteratorOverUserAccountIDs();

    // The map holds two kinds of keys. Accounts add user GUID to home folder id, and legacy
    // metadata adds HOMEFOLDER value to folder id. An existing map is kept and extended, so the
    // home folders of users that were already migrated stay assigned.
    ConcurrentHashMap<String, Object> newData = PersistentRootFolder.getRootFolderFile().exists()
        ? DrivePersistenceUtils.readMetaData( PersistentRootFolder.getRootFolderFile() ) : new ConcurrentHashMap<>();
    try
    {
      Set<String> ids = DrivePersistenceUtils.readIdSet( DrivePersistenceUtils.getDriveRootFolderEntry() );

      ArrayList<GUID> migratedUsers = new ArrayList<>();
      while( idIterator.hasNext() )
      {
        GUID id = idIterator.next();
        UserAccount userAccount = userManager.getUserAccount( id );
        // Ids whose account lookup returns null are skipped.
        if( userAccount == null )
        {
          continue;
        }

        String userHome = userAccount.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER ); //migrate to the new style
        if( userHome != null )
        {
          newData.put( id.toString(), userHome );
          // The home folder id is dropped from the root id set, so the metadata pass below does
          // not visit it.
          ids.remove( userHome );
          // The account field is cleared once the map is written, so a later run cannot migrate it twice.
          migratedUsers.add( id );
        }
      }

      //Now collect the still existing legacy data.
      Map<String, Object> legacyHomes = new HashMap<>();
      for( String id : new ArrayList<>( ids ) )
      {
        Object homeFolder = DrivePersistenceUtils.readMetaData( Persistence.getRecoveryEnabledInstance()
                                                                           .resolve( DrivePersistenceUtils.getDrivePath( id ) + "/.metadata" ) )
                                                 .get( MetaData.HOMEFOLDER.getKey() );
        if( homeFolder != null )
        {
          newData.put( homeFolder.toString(), id );
          legacyHomes.put( id, homeFolder );
          ids.remove( id );
          DrivePlugin.LOGGER.warn( DrivePlugin.MSG_SERVER.getMsg( "drive.migration.faultyhome", homeFolder.toString() ) );
        }
      }

      // Both files are written only after every account and root id has been processed, the map
      // first, so the ids dropped from the set are stored before the set is written.
      DrivePersistenceUtils.writeMetaData( PersistentRootFolder.getRootFolderFile(), newData );

      DrivePersistenceUtils.writeIdSet( DrivePersistenceUtils.getDriveRootFolderEntry(), ids );

      for( GUID migratedUser : migratedUsers )
      {
        MutableUserData mud = new MutableUserData();
        mud.put( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER, null );
        userManager.updateUserData( migratedUser, mud );
      }

      // A legacy root folder becomes the user's Home as the drive creates one: named Home and with the user's read and
      // write permissions (the user may not have created it). Renamed only now, when it no longer is a root child.
      try( UserAccountScope scope = UserAccountScope.createPrivileged() )
      {
        for( Map.Entry<String, Object> home : legacyHomes.entrySet() )
        {
          DriveEntry entry = DriveHolder.getDrive().resolve( home.getKey() );
          entry.getFeature( DriveEntry.META_DATA ).setMetaData( MetaData.NAME, DriveUtils.DIR_NAME_HOME );
          entry.getFeature( DriveEntry.PERMISSIONS ).addPermissions( GUID.valueOf( home.getValue().toString() ), false, Permissions.getReadWriteAccess() );
        }
      }
    }
    catch( Exception e )
    {
      // Errors do not abort setup. They are logged and reported as a step warning carrying the
      // exception message.
      SetupLogger.LOGGER.error( e );
      StepExecutionWarnings.get().error( () -> DrivePlugin.MSG_SERVER.getMsg( "drive.migration.home.error", e.getMessage() ) );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return BasicStepPriorities.DRIVE_HOME_OPTIMIZATION;
  }

  public InfoMessageGetter createExecutionMessage( EmptyStepConfig emptyStepConfig )
  {
    return () -> DrivePlugin.MSG_SERVER.getMsg( "drive.migration.home.executionMessage" );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( StepConfiguration stepConfiguration )
  {
    return createExecutionMessage( (EmptyStepConfig)stepConfiguration );
  }

  @Override
  public void execute( StepConfiguration stepConfiguration, Map previousVersionsMap )
      throws StepExecutionException
  {
    migrateHomefolders( (EmptyStepConfig)stepConfiguration, previousVersionsMap );
  }

}
