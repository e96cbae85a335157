package com.inet.drive.server.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.search.SearchFields;
import com.inet.drive.webgui.server.DriveWebServer;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The root folder of the persistence which also manages the mapping of users to their home folders.
 */
public class RootFolder extends PersistentFolder
{

  public static final ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<>(ConfigKey.USERDIRECTORIES_ENABLED);

  public static final ConfigValue<Boolean> guestAccountEnabled = new ConfigValue<>(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);

  /**
   * The entry of the root folder data file
   */
  public static PersistenceEntry getRootFolderEntry()
  {
    return Persistence.getRecoveryEnabledInstance().resolve(DrivePersistenceUtils.getRootPath() + "/.rootfolder");
  }

  /**
   * Create a new root folder
   *
   * @param driveEntry the drive entry
   */
  public RootFolder( PersistenceDriveEntry driveEntry )
  {
    super( driveEntry );
    // The empty mapping is written only when the data file is missing, so existing mappings
    // survive creating a new instance.
    if( !getRootFolderEntry().exists() )
    {
      // initialize the mapping in the root folder
      ConcurrentHashMap<String, Object> homeMap = new ConcurrentHashMap<String, Object>();
      DrivePersistenceUtils.writePropertyMap(getRootFolderEntry(), homeMap );
    }
  }

  /**
   * Adds a child to the root folder. A child named "Home" is stored as home folder of the current user.
   *
   * @param id the id of the child
   * @param name the name of the child
   * @throws DriveOperationConflictException if the child can't be added
   */
  void addChild( String id, String name ) throws DriveOperationConflictException
  {
    // The exact, case-sensitive name "Home" is not stored in the child set but mapped to the
    // current user; without a logged-in user nothing is stored.
    if( "Home".equals( name ) )
    {
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      if( userAccount != null )
      {
        updateHomeMapping( userAccount.getID().toString(), id, true );
      }
      else
      {
        DrivePlugin.LOGGER.debug( "No user logged in to add a child for root" );
      }
    }
    else
    {
      addChild( id, name, true );
    }
  }

  /**
   * @see com.inet.drive.server.persistence.PersistentFolder#removeChild
   */
  @Override
  boolean removeChild( String id )
  {
    boolean childRemoved = super.removeChild( id );
    ConcurrentHashMap<String, Object> homeMap = getHomeMap();
    if( homeMap.containsValue( id ) )
    {
      for( String key : homeMap.keySet() )
      {
        if( id.equals( homeMap.get(key ) ) )
        {
          // Only the first user mapped to this id is unmapped. The method then returns true even
          // if the regular child set did not contain the id.
          updateHomeMapping( key, id, false );
          return true;
        }
      }
    }
    return childRemoved;
  }

  /**
   * Write the given user to id mapping to the hidden data file
   *
   * @param userAsString the id of the user as string
   * @param id the drive id
   * @param addMapping true if the mapping should be added otherwise it is removed
   */
  private void updateHomeMapping( String userAsString, String id, boolean addMapping )
  {
    // update the mapping for the given user
    try( ServerLock l = DrivePersistenceUtils.lockForWrite(getRootFolderEntry()) )
    {
      // Reading and writing under the same write lock makes the read-modify-write atomic against
      // other updates of the mapping.
      ConcurrentHashMap<String, Object> homeMap = DrivePersistenceUtils.readPropertyMap(getRootFolderEntry());
      boolean writeHomeMap = false;
      if( addMapping )
      {
        // Adding always rewrites the file, even when the same mapping already exists; removing
        // writes only if the user had a mapping.
        writeHomeMap = true;
        homeMap.put( userAsString, id );
      }
      else
      {
        if( homeMap.containsKey( userAsString ) )
        {
          writeHomeMap = true;
          homeMap.remove( userAsString );
        }
      }
      if( writeHomeMap )
      {
        DrivePersistenceUtils.writePropertyMap(getRootFolderEntry(), homeMap );
      }
    }
    catch( TimeoutException e )
    {
      DrivePlugin.LOGGER.debug( e.getMessage(), e );
      // A lock timeout becomes an unchecked LockException, so callers need not declare
      // TimeoutException.
      throw new LockException();
    }
  }

  /**
   * @return the map of users to their home drive id
   */
  @SuppressWarnings( "unchecked" )
  public static ConcurrentHashMap<String, Object> getHomeMap()
  {
    try( ServerLock l = DrivePersistenceUtils.lockForRead(getRootFolderEntry()) )
    {
      return DrivePersistenceUtils.readPropertyMap(getRootFolderEntry());
    }
    catch( TimeoutException e )
    {
      DrivePlugin.LOGGER.debug( e.getMessage(), e );
      throw new LockException();
    }
  }

  /**
   * @see com.inet.drive.server.persistence.PersistentFolder#getChildren()
   */
  @Override
  @Nonnull
  public List<DriveEntry> getChildren()
  {
    List<DriveEntry> children = super.getChildren();
    if( PersistenceContext.isAdmin( UserManager.getInstance().getCurrentUserAccount() ) || userDirectoriesEnabled.get() )
    {
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      if( currentUserAccount != null )
      {
        if( currentUserAccount.getAccountType() == UserAccountType.Temp )
        {
          // temp accounts get no home folder
          return children;
        }
        if( currentUserAccount.getAccountType() == UserAccountType.Guest && !guestAccountEnabled.get() )
        {
          // home folders for guests are disabled
          return children;
        }
        GUID currentUserID = currentUserAccount.getID();
        // The privileged account never gets its own home folder created; it sees the mapped home
        // folders of all users instead.
        if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( currentUserID )  )
        {
          DriveEntry homeFolder = getOrCreateHomeFolder( currentUserAccount );
          if( homeFolder != null )
          {
            children.add( homeFolder );
          }
        }
        else
        {
          // privileged account: add the home folders of all users
          ConcurrentHashMap<String, Object> homeMap = getHomeMap();
          for( Object drivePath : homeMap.values() )
          {
            // Mappings whose id no longer resolves are skipped rather than removed.
            DriveEntry homeFolder = driveEntry.getServer().resolve( drivePath.toString() );
            if( homeFolder != null )
            {
              children.add( homeFolder );
            }
          }
        }
      }
    }
    return children;
  }

  /**
   * @see com.inet.drive.server.persistence.PersistentFolder#checkNameAvailable
   */
  @Override
  public boolean checkNameAvailable( String name, boolean nonexisting, @Nullable String skipID ) throws DriveOperationConflictException
  {
    // Name checks here include the mount points of all users, not only those of the current user.
    return checkNameConflict( name, nonexisting, skipID, true );
  }

  /**
   * Compare the given name against all childs of this folder
   *
   * @param name the name to check
   * @param nonexisting true if it should throw an exception if directory exists
   * @param skipID If the folder given by {@code skipID} has the same parent and name it is ignored in the conflict check
   * @param includeMount true if the mount points of all users should be included in the check, otherwise only those of the current user
   * @return always false
   * @throws DriveOperationConflictException if the name is already used
   */
  public boolean checkNameConflict( String name, boolean nonexisting, @Nullable String skipID, boolean includeMount ) throws DriveOperationConflictException
  {
    try( ServerLock l = Persistence.getRecoveryEnabledInstance().getReadLock( lockEntry.getPath(), 100 ))
    {
      Set<GUID> allChildIDs = DrivePersistenceUtils.readIdSet( Persistence.getRecoveryEnabledInstance().resolve( childSetKey ) );
      // check if a mount point has the same name
      List<MountDescription> mountDescriptions;
      if( includeMount )
      {
          mountDescriptions = MountManager.getInstance().getAllMountDescriptions();
      }
      else
      {
          mountDescriptions = MountManager.getInstance().getMountDescriptions( UserManager.getInstance().getCurrentUserAccountID() );
      }
      for( MountDescription mount : mountDescriptions )
      {
        if( mount.getName().equals( name ) )
        {
          // A mount whose id string equals skipID is ignored, so an entry can keep its own name.
          if( !mount.getID().toString().equals( skipID ))
          {
            String mountRootID = DriveIDUtils.getMountRootID( mount.getID() );
            throwAlreadyExists( mountRootID, skipID, name, nonexisting );
          }
        }
      }
      String conflictingEntry = findConflictingId( allChildIDs, name, skipID );
      if( conflictingEntry != null )
      {
        throwAlreadyExists( conflictingEntry, skipID, name, nonexisting );
      }
      // The result is always false; a conflict is reported by throwAlreadyExists instead.
      return false;
    }
  }

  /**
   * Try to get an existing home folder or create a new one.
   *
   * @param userAccount the user account
   *
   * @return the existing or new home folder or null if it can't be created
   */
  @Nullable
  private DriveEntry getOrCreateHomeFolder( UserAccount userAccount )
  {
    // first get the home folder which already exists
    ConcurrentHashMap<String, Object> homeMap = getHomeMap();
    Object object = homeMap.get( userAccount.getID().toString() );
    if( object != null )
    {
      // A stale mapping that no longer resolves falls through to creating a new home folder.
      DriveEntry folder = driveEntry.getServer().resolveInternal( object.toString() );
      if( folder != null )
      {
        return folder;
      }
    }
    // no valid home folder for this user
    PersistenceDriveEntry homeFolder;
    // Locking per user keeps concurrent calls for the same user from creating two home folders,
    // while different users are not serialized against each other.
    try (ServerLock l = lockHomeFolder( userAccount.getID() ))
    {
      // Reloads the account inside the per-user lock so the home folder field reflects any write
      // made while waiting.
      userAccount = UserManager.getInstance().getUserAccount( userAccount.getID() );
      String homeFolderDriveID = userAccount.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
      if( homeFolderDriveID != null )
      {
        DriveEntry homeEntry = driveEntry.getServer().resolveInternal( homeFolderDriveID );
        // When the account already points to a resolvable home folder, null is returned, so
        // getChildren adds no home entry for this user.
        if( homeEntry != null )
        {
          // the user account already references an existing home folder
          return null;
        }
      }
      // read the mapping again, it may have changed while waiting for the lock
      object = getHomeMap().get( userAccount.getID().toString() );
      if( object != null )
      {
        DriveEntry folder = driveEntry.getServer().resolveInternal( object.toString() );
        if( folder != null )
        {
          return folder;
        }
      }
      homeFolder = PersistenceDriveEntry.createHomeFolder( driveEntry, driveEntry.getServer(), userAccount.getID(), userAccount.getDisplayName() );
    }
    catch( DriveOperationConflictException e )
    {
      // A conflict is rethrown unchecked from this catch block, so the Throwable handler below
      // does not see it and it reaches the caller; every other failure is logged and yields null.
      throw new RuntimeException( e );
    }
    catch( Throwable th )
    {
      // do not add a non existing home folder to the children
      DrivePlugin.LOGGER.error( "Couldn't create the user home folder for user " + String.valueOf( userAccount.getID() ), th );
      return null;
    }
    // Observers are notified only after the per-user lock is closed, and only for a newly created
    // folder.
    driveEntry.getServer().notifyObservers( DriveObserver.EventType.CREATED, homeFolder );
    return homeFolder;
  }

  private ServerLock lockHomeFolder( @Nonnull GUID userGUID )
  {
    // The lock name is the user GUID plus "_HOME", one per user, separate from the root folder
    // entry lock.
    return Persistence.getRecoveryEnabledInstance().getWriteLock( userGUID.toString()+"_HOME", 500 );
  }

  /**
   * Informs about the progress of operations on the file system.
   */
  private static class OperationCounter implements OperationProgressListener
  {
    private int operationCount = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public UploadListener getUploadListener()
    {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startOperationFor( @Nonnull String entryID )
    {
      operationCount++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void operateElements( HashSet<String> notTerminatedEntries )
    {
    }


    /**
     * Gets how many operations happened since passing this object to another method.
     *
     * @return number of operation calls
     */
    public int getOperationCount()
    {
      // Every startOperationFor call is counted: after three calls this returns 3, and with no
      // call at all it returns 0.
      return operationCount;
    }
  }

  /**
   * Adapter for events about {@link UserAccount}s, which listens to events that need the handling of events in the persistence.
   */
  public static final UserEventAdapter userAccountListener = new UserEventAdapter()
  {
    @Override
    public void userAccountBeforeDeleted( @Nonnull UserAccount account )
    {
      // Without a valid license the home folder, mounts and private folders of the deleted user
      // are left in place.
      if( !DriveUtils.hasValidLicense() )
      {
        // we have no valid license so we can't delete user homes
        return;
      }
      // Both deletions run in a privileged account scope that is closed when the block ends.
      try( UserAccountScope us = UserAccountScope.createPrivileged() )
      {
        deleteHomeFolder( account );

        deleteOwnedPrivateFolders( account );
      }
    }

    private void deleteHomeFolder( UserAccount account )
    {
      String homeFolderID = DriveUtils.getHomeFolderID( account );
      Drive drive = DriveWebServer.getDrive();
      GUID userGUID = account.getID();
      if( homeFolderID != null )
      {
        DriveEntry homeFolder = drive.resolve( homeFolderID );
        if( homeFolder != null )
        {
          OperationCounter terminateProgressListener = new OperationCounter();
          // Retry budget for lock conflicts: up to 100 attempts with 10 ms sleeps, about one
          // second of waiting in total.
          int time = 100;
          while( time > 0 )
          {
            try
            {
              homeFolder.delete( terminateProgressListener );
              break;
            }
            catch( DriveOperationConflictException e )
            {
              // check whether one of the conflicts is a lock
              boolean lockHappened = false;
              for( DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts() )
              {
                if( DriveOperationConflictException.CONFLICT.locked.equals( conflict.getConflict() ) )
                {
                  lockHappened = true;
                  break;
                }
              }
              // Only lock conflicts are retried; any other conflict fails at once and reports how
              // many operations were started.
              if( lockHappened )
              {
                time--;
                try
                {
                  // An interrupt is swallowed here and the thread's interrupt flag stays cleared,
                  // so the retries keep going.
                  Thread.sleep( 10 );
                }
                catch( InterruptedException ie )
                {
                  //retry anyway, swallow the exception now
                }
                continue;
              }
              throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message.error", e,
                  terminateProgressListener.getOperationCount() ) );
            }
          }
          // The loop exits with time at zero only when every attempt hit a lock; a successful
          // delete breaks out with time above zero.
          if( time <= 0 )
          {
            throw new RuntimeException( DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message.errorlock" ) );
          }
        }
      }

      // check mounts for user
      for( String currentMountID : DriveUtils.getMountsForUser( DriveWebServer.getDrive(), userGUID.toString() ) )
      {
        try
        {
          DriveEntry mountFolder = drive.resolve( currentMountID );
          if( mountFolder != null )
          {
            // Mount folder conflicts are ignored so the remaining mounts are still processed.
            mountFolder.delete( null );
          }
        }
        catch( DriveOperationConflictException e )
        {
          // if delete of a folder is locked we try to continue so this folder isn't necessarily
          // deleted
        }
      }

      // delete mount points
      MountManager mountManager = MountManager.getInstance();
      // Mount descriptions are removed after their folders have been deleted.
      for( MountDescription desc : mountManager.getMountDescriptions( account.getID() ) )
      {
        mountManager.removeMountDescription( desc );
      }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void deleteOwnedPrivateFolders( UserAccount account )
    {
      Drive drive = DriveWebServer.getDrive();
      IndexSearchEngine engine = SearchFields.getInstance().getSearchEngine();

      GUID userID = account.getID();
      SearchCondition idTermCondition = new SearchCondition( SearchFields.FIELD_USER.getTag(), SearchCondition.SearchTermOperator.Equals, userID );
      // The raw cast treats every search hit as an entry id string.
      Set<String> entries = (Set<String>)(Set)engine.simpleSearch( new SearchCommand( new SearchExpression[] { idTermCondition } ) );

      for( String entryID : entries )
      {
        DriveEntry entry = drive.resolve( entryID );
        if( entry == null )
        {
          continue;
        }

        Permissions permissions = entry.getFeature( DriveEntry.PERMISSIONS );
        if( permissions == null )
        {
          continue;
        }

        Map<GUID, ?> userPermissions = permissions.getPermissions( true );
        Map<GUID, ?> groupPermissions = permissions.getPermissions( false );

        // An entry is deleted only if it has no user permissions and the group permission map
        // holds exactly one key, the deleted user's ID.
        if( userPermissions.isEmpty() && groupPermissions.size() == 1 && groupPermissions.containsKey( userID ) )
        {
          try
          {
            entry.delete( null );
          }
          catch( DriveOperationConflictException ex )
          {
            // A failed delete is logged and the loop continues with the next entry.
            DrivePlugin.LOGGER.warn( DrivePlugin.MSG_SERVER.getMsg( "drive.privatefolder.deletion.error", entry.getID(), ex ) );
          }
        }

      }
    }

  };

}
