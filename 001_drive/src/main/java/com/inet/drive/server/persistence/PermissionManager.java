package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.AbstractDriveItem;
import com.inet.drive.server.EntryIds;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Manage the permissions of the persistent drive, check permissions and cache permissions.
 *
 */
public class PermissionManager implements DriveObserver, PermissionChecker
{

  private final Drive drive;

  /**
   * Per-entry permission data keyed by entry id. The changed method drops an entry on PERMISSION
   * events and on CREATOR_ID or HOMEFOLDER changes.
   */
  private MemoryStoreMap<String, CachedEntryPermissions> permissionCache = new MemoryStoreMap<String, CachedEntryPermissions>( 30000, true );

  /**
   * @param drive the drive whose entries are checked
   */
  public PermissionManager( Drive drive )
  {
    this.drive = drive;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPermission( String driveEntryID, boolean throwAccessDeniedSingleEntryConflict,
                                String... permissionTyps )
  {
    if( driveEntryID == null )
    {
      throw new IllegalArgumentException( "Can not check the permission if the id is null" );
    }
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    // Without a current user the request is denied, or throws when the flag is set.
    if( account == null )
    {
      return throwIfDenied( throwAccessDeniedSingleEntryConflict, permissionTyps );
    }
    if( isPrivileged( account ) )
    {
      // if the account is a privileged account everything is allowed
      return true;
    }
    // The administrator shortcut does not apply to home folders, so an administrator needs
    // explicit rights there.
    CachedEntryPermissions rootCache = getEntryCache(driveEntryID);
    if(!rootCache.isHomeFolder()  && SystemPermissionChecker.isAdministrator())
    {
      // we have administrator permissions
      return true;
    }
    // Every part returned by EntryIds.splitParts must grant the permission on its own, and the
    // first part that refuses denies the whole request.
    String[] segments = EntryIds.splitParts(driveEntryID );
    // traverse the parents to check the permissions all parts must confirm
    for( String segment : segments )
    {
      // With the flag set, a refusing part throws AccessDeniedException from inside
      // hasEntryPermission.
      if(!hasEntryPermission( account, segment, throwAccessDeniedSingleEntryConflict, permissionTyps ))
      {
        return throwIfDenied( throwAccessDeniedSingleEntryConflict, permissionTyps );
      }
    }

    return true;
  }

  /**
   * @param account the account to check
   * @return true if the account is privileged otherwise false.
   */
  private boolean isPrivileged( UserAccount account )
  {
    if( account == null )
    {
      return false;
    }
    if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( account.getID() ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Check the permissions of a drive entry matches to a permission type
   *
   * @param account the account that need the permissions
   * @param driveEntryID the id of the entry we need the permissions for
   * @param throwAccessDeniedEntryConflict if the flag is true the method will throw a {@link AccessDeniedException}
   *                                       if no permission exists.
   * @param permissionTyps a list of permissions which need to be checked
   * @return true if any permission of the permissionTyps exists for more details see the
   *         {@link Permissions#hasPermission(String)}
   * @see Permissions#hasPermission(String)
   */
  public boolean hasEntryPermission( UserAccount account, String driveEntryID, boolean throwAccessDeniedEntryConflict,
                                     String... permissionTyps )
  {
    if( permissionTyps != null )
    {
      // if only viewer or editor permissions are requested, the owner is checked with the cache
      boolean onlyBasicPermission = true;
      for( String permissionType : permissionTyps )
      {
        // Only VIEWER and EDITOR qualify for the owner shortcut; any other requested type forces
        // the explicit lookup below.
        if(!permissionType.equals( "VIEWER" ) && !permissionType.equals( "EDITOR" ) )
        {
          onlyBasicPermission = false;
          break;
        }
      }

      if( onlyBasicPermission )
      {
        CachedEntryPermissions cacheEntry = getEntryCache( driveEntryID );
        // The owner needs no explicit entry. For a link entry, the owner must still hold the
        // permission on the original entry.
        if( account.getID().equals( cacheEntry.getOwnerId() ) )
        {
          return checkCachedPermission( cacheEntry, throwAccessDeniedEntryConflict, permissionTyps );
        }
      }
    }
    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( account.getID() );
    // The request passes if any listed type is granted to the user directly or to any of the
    // user's groups. A FALSE or null result just moves on to the next check.
    for( String currentPermission : permissionTyps )
    {
      // check the direct permissions
      Boolean permissionAllowed = getDirectPermission( driveEntryID, account.getID(), currentPermission );
      if( permissionAllowed == Boolean.TRUE )
      {
        // grant access
        return true;
      }

      for( UserGroupInfo group : groups )
      {
        // check the group permissions
        permissionAllowed = getInheritedPermission( driveEntryID, group.getID(), currentPermission );
        if( permissionAllowed == Boolean.TRUE )
        {
          // grant access
          return true;
        }
      }
    }
    // No permission for the user or any groups
    return throwIfDenied( throwAccessDeniedEntryConflict, permissionTyps );
  }

  /**
   * Check the permission of the owner on the original id of the cached entry
   * 
   * @param entry the cached entry
   * @param throwAccessDeniedEntryConflict true if an {@link AccessDeniedException} should be thrown if the permission is missing
   * @param permissionTyps the permission we want to check
   * @return true if there is no original id or if the original id returns true
   */
  private boolean checkCachedPermission( CachedEntryPermissions entry, boolean throwAccessDeniedEntryConflict, String... permissionTyps )
  {
    // Entries that are not links have no original id and pass immediately.
    if( entry.getOriginalId() == null )
    {
      // if there is no original part in the path we have permission to access
      return true;
    }
    // This overload checks the owner's rights on the original entry, not the current user's.
    return hasPermission( entry.getOwnerId(), entry.getOriginalId(), throwAccessDeniedEntryConflict, permissionTyps );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPermission( GUID accountID, String driveEntryID, boolean throwAccessDeniedSingleEntryConflict,
                                String... permissionTyps )
  {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account != null && isPrivileged( account ) )
    {
      return true;
    }
    // the user or group is the account
    if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID ) )
    {
      // the admin has access to every thing
      return true;
    }
    // The owner passes for any permission type here, unlike the VIEWER and EDITOR owner shortcut
    // in hasEntryPermission.
    if( accountID.equals( getEntryCache( driveEntryID ).getOwnerId() ) )
    {
      // the owner of the entry has all permissions
      return true;
    }

    Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( accountID );
    for( String currentPermission : permissionTyps )
    {
      // check the direct permissions
      Boolean permissionAllowed = getDirectPermission( driveEntryID, accountID, currentPermission );
      if( permissionAllowed == Boolean.TRUE )
      {
        // if the entry in the hierarchy contains the id of the requester 
        // permission is allowed
        return true;
      }

      for( UserGroupInfo group : groups )
      {
        // check the group permissions
        permissionAllowed = getInheritedPermission( driveEntryID, group.getID(), currentPermission );
        if( permissionAllowed == Boolean.TRUE )
        {
          // if the entry in the hierarchy contains the id of the requester 
          // permission is grant.
          return true;
        }
      }
    }
    // No permission for the user or any groups
    return throwIfDenied( throwAccessDeniedSingleEntryConflict, permissionTyps );
  }

  /**
   * Throw the access denied exception if requested, otherwise return false
   * 
   * @param throwAccessDeniedEntryConflict true if the exception should thrown
   * @param permissions the permissions that was checked
   * @return false
   * @throws AccessDeniedException the exception that the entry can not be accessed with these permissions
   */
  private boolean throwIfDenied( boolean throwAccessDeniedEntryConflict, String... permissions )
  {
    if( throwAccessDeniedEntryConflict )
    {
      throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied", new Object[]{ Arrays.toString( permissions ) } ) );
    }
    return false;
  }

  /**
   * Get the permission of a group for an entry or the nearest parent that has permissions
   *
   * @param rootEntryID the entry for which the permissions are required.
   * @param currentAccountID the group id
   * @param currentPermission the single permission which should be read
   * @return null if no permission is found else the permission is returned
   */
  private Boolean getInheritedPermission( String rootEntryID, GUID currentAccountID, String currentPermission )
  {
    return lookupPermission( rootEntryID, currentAccountID, true, currentPermission );
  }

  /**
   * Get the permission of a user for an entry or the nearest parent that has permissions
   *
   * @param rootEntryID the entry for which the permissions are required.
   * @param currentID the user id
   * @param currentPermission the single permission which should be read
   * @return null if no permission is found else the permission is returned
   */
  private Boolean getDirectPermission( String rootEntryID, GUID currentID, String currentPermission )
  {
    return lookupPermission( rootEntryID, currentID, false, currentPermission );
  }

  /**
   * Looks into the drive for the entry and the parents to find a permission that is requested.
   *
   * @param rootEntryID the current entry that should be tested
   * @param permissionAccountID the user id or the group id should be checked
   * @param inherit true if the group permissions are checked, false for the user permissions
   * @param permissionName the name of the permission that we are searching for
   * @return null value indicate that no entry with permissions is available in this tree of the drive
   *         server. Otherwise the permission of the first entry with permissions is returned, false if the
   *         user or group has no permissions there.
   */
  private Boolean lookupPermission( String rootEntryID, GUID permissionAccountID, boolean inherit,
                                    String permissionName )
  {
    // An entry without any explicit permission inherits from the nearest parent that has some. If
    // no entry up to the root has any, the result is null.
    CachedEntryPermissions cacheEntry = getEntryCache( rootEntryID );
    if( !cacheEntry.hasAnyPermission() )
    {
      String parentEntryID = cacheEntry.getParentId();
      if( parentEntryID == null )
      {
        // we have no entry an no parent, we can interrupt the search because the last entry is handled
        return null;
      }
      // recursive test for the parent
      return lookupPermission( parentEntryID, permissionAccountID, inherit, permissionName );
    }

    // Once an entry has explicit permissions the search stops there. An unlisted account gets
    // FALSE, a listed account without this name gets null, and parents are not consulted.
    Map<GUID, Map<String, Boolean>> permissionEntries = null;

    if( inherit )
    {
      permissionEntries = cacheEntry.getGroupPermissions();
    }
    else
    {
      permissionEntries = cacheEntry.getUserPermissions();
    }
    // check if the user or group is set in the actual entry
    Map<String, Boolean> permissionItem = permissionEntries.get( permissionAccountID );

    // if the id is not set we have no permission
    if( permissionItem == null )
    {
      return Boolean.FALSE;
    }
    // return the permission
    return permissionItem.get( permissionName );
  }

  /**
   * Get the cached information for a entry or create an entry if not available
   * 
   * @param driveEntryID the entry we are searching for
   * @return the cached information
   */
  private synchronized CachedEntryPermissions getEntryCache( String driveEntryID )
  {
    // Synchronized so two threads never create separate entries for one id. New entries start
    // expired and load on their first getter call.
    CachedEntryPermissions cacheEntry = permissionCache.get( driveEntryID );
    if( cacheEntry == null )
    {
      cacheEntry = new CachedEntryPermissions( driveEntryID );
      permissionCache.put( driveEntryID, cacheEntry );
    }
    return cacheEntry;
  }

  /**
   * Invalidates the id from the cache
   * 
   * @param id to invalidate
   */
  private synchronized void invalidate( String id )
  {
    // The next access creates a new entry, which loads fresh data.
    permissionCache.remove( id );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isValid()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean synchronizedEvent()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> void changed( EventType<T> eventType, T eventData )
  {
    // Only the changed entry is dropped. Children without their own permissions read it again
    // through lookupPermission.
    if( eventType == EventType.PERMISSION )
    {
      DriveEntry entry = (DriveEntry)eventData;
      invalidate( entry.getID() );
    }
    else if( eventType == EventType.MODIFIED )
    {
      EventType.MetaDataChange change = (EventType.MetaDataChange)eventData;
      if( change.getMetaKey() == MetaData.CREATOR_ID || change.getMetaKey() == MetaData.HOMEFOLDER )
      {
        // flush the home folder cache, the owner id is also stored in this information
        invalidate( change.getID() );
      }
    }
  }

  /**
   * Caches the common permissions for a drive entry
   *
   */
  private class CachedEntryPermissions
  {

    /**
     * Flag if this cache entry expires
     */
    private AtomicBoolean isExpired = new AtomicBoolean( true );

    /**
     * Id of the parent entry
     */
    private String parentDriveEntryID;

    /**
     * Id if the entry itself
     */
    private final String driveEntryID;

    /**
     * Set only for AbstractDriveItem entries, to the id of the entry they resolve to.
     */
    private String originalID;

    /**
     * Holds the owner id
     */
    private GUID owner;

    /**
     * Hold the home flag
     */
    private boolean isHome = true;

    /**
     * Permission of the users
     */
    private Map<GUID, Map<String, Boolean>> userIDToPermissions = new HashMap<GUID, Map<String, Boolean>>();

    /**
     * Permission of the groups
     */
    private Map<GUID, Map<String, Boolean>> groupIDToPermissions = new HashMap<GUID, Map<String, Boolean>>();

    /**
     * If the entry has any permission
     */
    private volatile boolean hasPermisson = false;

    /**
     * @return true if the entry has any user or group permission
     */
    public boolean hasAnyPermission()
    {
      if( isExpired() )
      {
        load();
      }
      return hasPermisson;
    }

    /**
     * @return true if the cached data must be loaded
     */
    public boolean isExpired()
    {
      return isExpired.get();
    }

    /**
     * True if this entry is an home folder.
     * 
     * @return isHomeFolder
     */
    public boolean isHomeFolder()
    {
      // Each getter loads the data on first use and again after a failed load.
      if( isExpired() )
      {
        load();
      }
      return isHome;
    }

    public String getParentId()
    {
      if( isExpired() )
      {
        load();
      }
      return parentDriveEntryID;
    }

    /**
     * @return the id of the owner
     */
    public GUID getOwnerId()
    {
      if( isExpired() )
      {
        load();
      }
      return owner;
    }

    /**
     * Get the permissions of the users
     * 
     * @return the permissions
     */
    public Map<GUID, Map<String, Boolean>> getUserPermissions()
    {
      if( isExpired() )
      {
        load();
      }
      return userIDToPermissions;
    }

    /**
     * Get the permissions of the groups
     * 
     * @return the permissions
     */
    public Map<GUID, Map<String, Boolean>> getGroupPermissions()
    {
      if( isExpired() )
      {
        load();
      }
      return groupIDToPermissions;
    }

    /**
     * Load the permission data of the entry from the drive
     */
    private void load()
    {
      // Loading runs under the privileged account, so reading permissions is not limited by the
      // current user's rights.
      if( isExpired() )
      {
        try
        {
          try( UserAccountScope scop = UserAccountScope.createPrivileged() )
          {
            DriveEntry entry = drive.resolve( driveEntryID );
            // A missing entry leaves the cache expired, so the next access tries again.
            if( entry == null )
            {
              reset();
              return;
            }
            if( entry instanceof AbstractDriveItem )
            {
              try
              {
                originalID = ( (AbstractDriveItem)entry ).getRealID();
              }
              catch( Exception e )
              {
                // if the original id is not resolvable, the entry is only a link to a not existing entry
                reset();
                return;
              }
            }
            Permissions permissions = entry.getFeature( DriveEntry.PERMISSIONS );
            // read the direct permissions
            userIDToPermissions = permissions.getPermissions( false );
            groupIDToPermissions = permissions.getPermissions( true );
            // True when either the user map or the group map is non-empty.
            hasPermisson = !userIDToPermissions.isEmpty() ? true : !groupIDToPermissions.isEmpty() ? true : false;
            MetaData metaData = entry.getFeature( MetaData.class );
            parentDriveEntryID = metaData.getMetaData( MetaData.PARENT_ID );
            owner = metaData.getMetaData( MetaData.CREATOR_ID );
            // Any value for HOMEFOLDER marks a home folder.
            isHome = metaData.getMetaData( MetaData.HOMEFOLDER ) != null;
            // Marked loaded only after every field is set. Every failure path leaves the entry
            // expired.
            isExpired.set( false );
          }
        }
        catch( LockException e )
        {
          // A locked entry counts as having no permissions for this call and is retried on the
          // next access without logging.
          reset();
          return;
        }
        catch( Throwable e )
        {
          DrivePlugin.LOGGER.warn( "Couldn't not read the permission data for " + driveEntryID, e );
          reset();
          return;
        }
      }
    }

    private void reset()
    {
      // After a reset the entry counts as a home folder with no permissions, so the administrator
      // shortcut does not apply. Parent, owner and original id are left unchanged.
      hasPermisson = false;
      isHome = true;
      userIDToPermissions = new HashMap<GUID, Map<String, Boolean>>();
      groupIDToPermissions = new HashMap<GUID, Map<String, Boolean>>();
    }

    /**
     * Initialize the cache entry
     * 
     * @param driveEntryID the id of the cached entry
     */
    private CachedEntryPermissions( String driveEntryID )
    {
      this.driveEntryID = driveEntryID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return "PermissionDriveEntry{" + "isExpired=" + isExpired + ", parentDriveEntryID='" + parentDriveEntryID
          + '\'' + ", driveEntryID='" + driveEntryID + '\'' + ", originalID='" + originalID + '\'' + ", owner="
          + owner + ", isHome=" + isHome + ", userIDToPermissions=" + userIDToPermissions.size()
          + ", groupIDToPermissions=" + groupIDToPermissions.size() + ", hasPermisson=" + hasPermisson + '}';
    }

    /**
     * @return the original id of this id, if no original id is set the entry is its own original
     */
    @Nullable
    public String getOriginalId()
    {
      return originalID;
    }
  }
}
