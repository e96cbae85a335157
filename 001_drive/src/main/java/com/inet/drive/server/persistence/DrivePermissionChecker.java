package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A simple permission checker for drive. It validates the permission for a
 * drive entry. This implementation use the property cache to enhance performance.
 *
 */
public class DrivePermissionChecker implements DriveObserver, PermissionChecker
{

  private final Drive drive;

  /**
   * Cache of per-entry permission data keyed by drive entry ID, holding up to 30000 entries. Stale
   * entries are removed by changed().
   */
  private MemoryStoreMap<String, PermissionEntry> entryCache = new MemoryStoreMap<String, PermissionEntry>( 30000, true );

  /**
   * @param drive for which the permission is checked
   */
  public DrivePermissionChecker( Drive drive )
  {
    this.drive = drive;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPermission( String driveEntryID, boolean throwException, String... permissions )
  {
    // A null ID always throws, even when throwException is false.
    if( driveEntryID == null )
    {
      throw new IllegalArgumentException( "Can not check the permission if the id is null" );
    }
    // Without a current user the check is always denied.
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account == null )
    {
      return throwAccessDenied( driveEntryID, throwException, permissions );
    }
    // The privileged account skips every later rule, including the mount-owner and user-home
    // rules.
    if( isPrivilegedAccount( account ) )
    {
      return true;
    }

    PermissionEntry entry = getCachedEntry( driveEntryID );

    // Inside a mount only the owner has access. User and group permissions are never consulted
    // there.
    if( entry.isInMount() )
    {
      if( account.getID().equals( entry.getOwner() ) )
      {
        // if you are the owner you can access all entries in your mount
        return true;
      }
      else
      {
        return throwAccessDenied( driveEntryID, throwException, permissions );
      }
    }

    // check if guest account is allowed
    if( entry.isHome() && account.getAccountType() == UserAccountType.Guest && !PersistentRootFolder.guestAccountEnabled.get() )
    {
      return throwAccessDenied( driveEntryID, throwException, permissions );
    }

    // administrators can access all entries except user homes
    if( !entry.isHome() && SystemPermissionChecker.isAdministrator() )
    {
      return true;
    }

    boolean accessAllowed;
    String linkID = entry.getLinkID();
    if( linkID == null )
    {
      // A plain entry needs one of the permissions for the current account on the entry itself or
      // on its nearest ancestor with permission data.
      accessAllowed = hasAccountPermission( account, driveEntryID, throwException, permissions );
      if( !accessAllowed )
      {
        return throwAccessDenied( driveEntryID, throwException, permissions );
      }
    }
    else
    {
      // link must be handled as seperated drive entry. A user who has the
      // permission to see the link id does not have the permission to see the
      // target link.
      accessAllowed = hasAccountPermission( account, linkID, throwException, permissions );
      if( !accessAllowed )
      {
        return throwAccessDenied( driveEntryID, throwException, permissions );
      }
      // The origin is checked as the mount user, not the caller. The scope is closed at the end of
      // the block, so the switch covers only this check.
      try (UserAccountScope scope = UserAccountScope.create( entry.getMountUserID() ))
      {
        // Reread because the scope changed the current account. An unknown mount user yields null
        // and the check is denied.
        account = UserManager.getInstance().getCurrentUserAccount();
        String originID = entry.getOriginID();
        if( originID != null && (account == null || !hasAccountPermission( account, originID, throwException, permissions )) )
        {
          // The denial reports the origin ID, not the requested entry.
          return throwAccessDenied( originID, throwException, permissions );
        }
      }
    }

    return true;
  }

  /**
   * Return <code>true</code> if the provided account has all privileged. In
   * normal cases the user "admin" is used.
   *
   * @param account to check
   * @return <code>true</code> if the user has all privileges
   */
  public static boolean isPrivilegedAccount( UserAccount account )
  {
    // A null account is never privileged.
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
   * Return <code>true</code> if the provided account has permission for the
   * provided entry.
   *
   * @param account   to check
   * @param driveEntryID the id of the entry that must readable by this account
   * @param throwException  if <code>true</code> and acess is denied than AccessDeniedException is thrown
   * @param permissions the permissions to check
   * @return <code>true</code> if the user has one of the permissions
   */
  public boolean hasAccountPermission( UserAccount account, String driveEntryID, boolean throwException, String... permissions )
  {
    // the owner has all viewer and editor permissions
    if( permissions != null && Stream.of( permissions ).allMatch( p -> p.equals( "VIEWER" ) || p.equals( "EDITOR" ) ) )
    {
      // The owner shortcut applies only when every requested permission is VIEWER or EDITOR. An
      // empty permission array also matches.
      PermissionEntry entry = getCachedEntry( driveEntryID );
      if( account.getID().equals( entry.getOwner() ) )
      {
        return true;
      }
    }
    // Groups are fetched once and reused for every permission. Any single allowed permission from
    // the user or from any group grants access.
    Set<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( account.getID() );
    for ( String permission : permissions )
    {
      // check the permissions granted to the user itself
      if( getDirectPermission( driveEntryID, account.getID(), permission ) == Boolean.TRUE )
      {
        return true;
      }
      for ( UserGroupInfo userGroup : userGroups )
      {
        if( getInheritedPermission( driveEntryID, userGroup.getID(), permission ) == Boolean.TRUE )
        {
          return true;
        }
      }
    }
    return throwAccessDenied( driveEntryID, throwException, permissions );
  }

  /**
   * Throw access denided exception if requested
   *
   * @param driveEntryID entry
   * @param throwException if <code>true</code> an AccessDeniedException is thrown
   * @param permissions the checked permissions
   * @return <code>false</code> if no exception is thrown
   */
  public boolean throwAccessDenied( String driveEntryID, boolean throwException, String... permissions )
  {
    if( throwException )
    {
      String additionalInfo = "";
      // The account is read before switching to the privileged scope, so the message names the
      // caller and not the privileged account.
      UserAccount account = UserManager.getInstance().getCurrentUserAccount();
      if( account == null )
      {
        additionalInfo += DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.nouser" );
      }
      else
      {
        additionalInfo += DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.user", account.getDisplayName(), account.getID() );
      }
      // The entry is resolved as privileged so its path can be shown even though the caller cannot
      // read it. Any failure only shortens the message; the exception below is still thrown.
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        DriveEntry driveEntry = drive.resolve( driveEntryID );
        if( driveEntry == null )
        {
          additionalInfo += " " + DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.id", driveEntryID );
        }
        else
        {
          additionalInfo += " " + DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.path", driveEntry.getPath() );
        }
      }
      catch( Throwable ex )
      {
        //ignore
      }
      throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied", Arrays.toString( permissions ) + additionalInfo ) ); // NOSONAR
    }
    return false;
  }

  /**
   * Check the permission for a specific group and a entry.
   *
   * @param driveEntryID the entry
   * @param group     the provided group
   * @param permission  the key of the permission
   * @return the value of the group permisson
   */
  private Boolean getInheritedPermission( String driveEntryID, GUID group, String permission )
  {
    return lookupPermission( driveEntryID, group, true, permission );
  }

  /**
   * Check the permission for a specific user and a entry.
   *
   * @param driveEntryID the entry
   * @param user      the id of the provided user
   * @param permission  the key of the permission
   * @return the value of the user permisson
   */
  private Boolean getDirectPermission( String driveEntryID, GUID user, String permission )
  {
    return lookupPermission( driveEntryID, user, false, permission );
  }

  /**
   * Looks up the permission on the entry or, if it has no permission data, on its parents.
   * If inherit is <code>true</code> the group permissions are used, else the user permissions.
   */
  private Boolean lookupPermission( String driveEntryID, GUID group, boolean inherit, String permission )
  {
    // Permissions are not merged along the path. The nearest entry with any permission data
    // decides alone.
    PermissionEntry entry = getCachedEntry( driveEntryID );
    if( !entry.hasPermissionData() )
    {
      String parentDriveEntryID = entry.getParentID();
      if( parentDriveEntryID == null )
      {
        // The root without permission data yields null, which grants nothing.
        return null;
      }
      return lookupPermission( parentDriveEntryID, group, inherit, permission );
    }
    Map<String, Boolean> permOfEntry = (inherit ? entry.getGroupPermissions() : entry.getUserPermissions()).get( group );
    if( permOfEntry == null )
    {
      // The entry has data but none for this ID. The result is FALSE and the parents are not
      // asked.
      return Boolean.FALSE;
    }

    return permOfEntry.get( permission );
  }

  /**
   * Returns an existing cache entry for the given ID or creates a new one.
   *
   * @param driveEntryID to return
   * @return PermissionDriveEntry
   */
  private synchronized PermissionEntry getCachedEntry( String driveEntryID )
  {
    // Synchronized so two threads never create separate entries for one ID. Data is loaded lazily
    // by the first getter.
    PermissionEntry entry = entryCache.get( driveEntryID );
    if( entry == null )
    {
      entry = new PermissionEntry( driveEntryID );
      entryCache.put( driveEntryID, entry );
    }
    return entry;
  }

  /**
   * Removes the cache entry of a specific drive entry.
   *
   * @param driveEntryID to invalidate
   */
  private synchronized void invalidateEntry( String driveEntryID )
  {
    // The next lookup creates a fresh, expired entry that reloads. Child entries without their own
    // data read this one through the cache, so they see the change too.
    entryCache.remove( driveEntryID );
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
  public <T> void changed( EventType<T> type, T newValue )
  {
    // Only permission changes and changes of the creator or home-folder metadata invalidate an
    // entry. Other events leave cached data in place.
    if( type == EventType.PERMISSION )
    {
      // mark the changed entry as invalid
      invalidateEntry( ((DriveEntry)newValue).getID() );
    }
    else if( type == EventType.MODIFIED )
    {
      // the owner or the home folder flag has changed
      EventType.MetaDataChange metaDataChange = (EventType.MetaDataChange)newValue;
      // Keys are compared by reference to the MetaData constants.
      if( metaDataChange.getMetaKey() == MetaData.CREATOR_ID || metaDataChange.getMetaKey() == MetaData.HOMEFOLDER )
      {
        invalidateEntry( metaDataChange.getID() );
      }
    }

  }

  /**
   * An entry for the permission check cache with the related permission data of
   * the entry.
   *
   */
  private class PermissionEntry
  {

    /**
     * A method must indicate when a permission data is changed. This will be
     * done if the content of the userIdToPermissions or groupIdToPermissions
     * are modified.
     */
    private AtomicBoolean expired = new AtomicBoolean( true );

    /**
     * The parent of this drive entry.
     */
    private String parentID;

    /**
     * The related entry for this cache entry.
     */
    private final String driveEntryID;

    private GUID owner;

    /**
     * Defaults to true, so an entry that cannot be read is treated as a home. That excludes
     * administrators and disabled guests.
     */
    private boolean home = true;

    private boolean hidden = false;

    @Nullable
    private String linkID;

    private GUID mountUserID;

    /**
     * In case that the parent is a link the id of the origin parent must be
     * checked.
     */
    private String originID;

    private Map<GUID, Map<String, Boolean>> userPermissions = new HashMap<>();

    private Map<GUID, Map<String, Boolean>> groupPermissions = new HashMap<>();

    /**
     * Volatile because it is read by permission lookups and written during load.
     */
    private volatile boolean hasPermissionData = false;

    private DriveEntry entry;

    /**
     * Check if the stored information include the permissions. The fact that
     * entries may not contain information leads to potential problems. Also it
     * is valid in some cases that no permission data is available.
     *
     * @return <code>true</code> if permission data could be used.
     */
    public boolean hasPermissionData()
    {
      return hasPermissionData;
    }

    /**
     * @return the isExpired
     */
    public boolean isExpired()
    {
      return expired.get();
    }

    /**
     * @return the isHome
     */
    public boolean isHome()
    {
      if( isExpired() )
      {
        load();
      }
      return home;
    }

    /**
     * @return the linkID
     */
    @Nullable
    public String getLinkID()
    {
      if( isExpired() )
      {
        load();
      }
      return linkID;
    }

    /**
     * @return the related user for a mount entry.
     */
    public GUID getMountUserID()
    {
      if( isExpired() )
      {
        load();
      }
      return mountUserID;
    }

    /**
     * @return the parentDriveEntryID
     */
    public String getParentID()
    {
      if( isExpired() )
      {
        load();
      }
      return parentID;
    }

    /**
     * @return the originID
     */
    public String getOriginID()
    {
      if( isExpired() )
      {
        load();
      }
      return originID;
    }

    /**
     * Return the owner.
     *
     * @return the owner, can be null
     */
    public GUID getOwner()
    {
      if( isExpired() )
      {
        load();
      }
      return owner;
    }

    /**
     * A entry is in a mount if the parent entry is in a mount.
     *
     * @return <code>true</code> if the entry or the parent are in a mount.
     */
    public boolean isInMount()
    {
      // The recursion climbs the cached parents. Only the topmost entry, the one without a parent,
      // is tested through its mount root ID.
      if( getParentID() != null )
      {
        return getCachedEntry( getParentID() ).isInMount();
      }
      else if( DriveIDUtils.getMountRootID( driveEntryID ) != null )
      {
        return true;
      }
      return false;
    }

    /**
     * Standard constructor.
     *
     * @param driveEntryID related to this cache entry.
     */
    private PermissionEntry( String driveEntryID )
    {
      this.driveEntryID = driveEntryID;
    }

    /**
     * @return the userIDToPermissions
     */
    public Map<GUID, Map<String, Boolean>> getUserPermissions()
    {
      if( isExpired() )
      {
        load();
      }
      return userPermissions;
    }

    /**
     * @return the groupIDToPermissions
     */
    public Map<GUID, Map<String, Boolean>> getGroupPermissions()
    {
      if( isExpired() )
      {
        load();
      }
      return groupPermissions;
    }

    /**
     * Read the required data and store.
     */
    private void load()
    {
      // The second check skips a reload when another getter has already loaded the data.
      if( !isExpired() )
      {
        return;
      }
      // The data is read as privileged so loading never depends on the permissions it is about to
      // supply.
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        entry = drive.resolve( driveEntryID );
        if( entry == null )
        {
          // An unknown entry keeps expired set, so every access tries to resolve it again.
          reset();
        }
        else
        {
          entry.runFeature( DriveEntry.META_DATA, ( MetaData meta ) -> {
            owner = meta.getMetaData( MetaData.CREATOR_ID );
            parentID = meta.getMetaData( MetaData.PARENT_ID );
            home = meta.getMetaData( MetaData.HOMEFOLDER ) != null;
          }, this::reset );

          entry.runFeature( DriveEntry.PERMISSIONS, ( Permissions permissions ) -> {
            userPermissions = permissions.getPermissions( false );
            groupPermissions = permissions.getPermissions( true );
            // Empty maps count as no data, so such an entry inherits from its parent.
            hasPermissionData = !userPermissions.isEmpty() || !groupPermissions.isEmpty();
          }, this::reset );

          // There is no fallback here. Without the mount feature, the link, mount user and origin
          // keep their earlier values.
          entry.runFeature( DriveEntry.MOUNT, ( Mount mount ) -> {
            linkID = mount.getLinkID();
            mountUserID = mount.getDescription().getUserID();
            // check if the user origin parent is handled
            if( "PERSISTENCE_PROVIDER".equals( mount.getDescription().getProvider() ) && !mount.isLinkRoot() )
            {
              // The origin is kept only for persistence-provider mounts below the link root.
              // Otherwise hasPermission skips the origin check.
              originID = mount.getOriginID();
            }
            else
            {
              originID = null;
            }
          } );

          // Only a complete load clears expired. Every failure path leaves it set so the next
          // access retries.
          expired.set( false );
        }
      }
      catch( LockException ex )
      {
        // Lock conflicts are expected and not logged. The entry simply stays expired.
        reset();
      }
      catch( Throwable ex )
      {
        DrivePlugin.LOGGER.warn( "Couldn't not read the permission data for " + driveEntryID, ex );
        reset();
      }
    }

    /**
     * Reset the permission data.
     */
    private void reset()
    {
      // Owner, parent, link and origin IDs are not cleared here.
      hasPermissionData = false;
      home = true;
      userPermissions = new HashMap<>();
      groupPermissions = new HashMap<>();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String toString()
    {
      return "PermissionDriveEntry{" + "isExpired=" + expired + ", parentDriveEntryID='" + parentID + '\'' + ", driveEntryID='"
          + driveEntryID + '\'' + ", owner=" + owner + ", isHome=" + home + ", userIDToPermissions=" + userPermissions.size()
          + ", groupIDToPermissions=" + groupPermissions.size() + ", hasPermisson=" + hasPermissionData + '}';
    }
  }
}
