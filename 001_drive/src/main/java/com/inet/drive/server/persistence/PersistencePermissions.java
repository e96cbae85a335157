/*
 * Stores the access rights of one persistent drive entry in two Bon-encoded binary files beside
 * its storage, one for users (".puser") and one for groups (".pgroup"). Each file maps a user or
 * group GUID to a map from permission type name to an allowed flag. The mutating methods check
 * edit access, load the current map with getPermissions, change that copy and pass it to
 * savePermissions. savePermissions writes, notifies observers and logs a change event only when
 * the new map differs from the stored one. Observers receive the mount link entry when one was set
 * through setMountDriveEntry, and the entry itself otherwise. A file that cannot be decoded falls
 * back to full rights for the admin group or the entry's creator.
 */
package com.inet.drive.server.persistence;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.eventlog.PermissionsChangeLog;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

@InternalApi
public class PersistencePermissions implements Permissions
{

  private final PersistentDriveEntry entry;

  /**
   * Derived once from the entry's storage path for its ID, so it is fixed for the lifetime of this
   * object.
   */
  private final String               userPermissionsFile;

  private final String               groupPermissionsFile;

  /**
   * Not set by either constructor. While it is null, observer notifications name the entry itself.
   */
  private LinkDriveEntry             mountEntry;

  /**
   * @param mountDriveEntry the LinkDriveEntry that is used to mount this entry.
   */
  public void setMountDriveEntry( LinkDriveEntry mountDriveEntry )
  {
    mountEntry = mountDriveEntry;
  }

  public PersistencePermissions( PersistentDriveEntry entry )
  {
    this.entry = entry;

    userPermissionsFile = entry.storagePathFor( entry.getID() ) + ".puser";
    groupPermissionsFile = entry.storagePathFor( entry.getID() ) + ".pgroup";
  }

  /**
   * Write a new entry with given owner rights.
   *
   * @param entry the entry
   * @param userID the owner
   */
  public PersistencePermissions( PersistentDriveEntry entry, GUID userID )
  {
    // Grants the owner every read/write permission as TRUE and overwrites the user file. Unlike
    // the other writers, it does no access check, sends no notification and logs no event.
    this( entry );
    Map<GUID, Map<String, Boolean>> permissions = new HashMap<>();
    Map<String, Boolean> p = new HashMap<>();
    Permission[] readWriteAccess = Permissions.getReadWriteAccess();
    for( Permission permission : readWriteAccess )
    {
      p.put( permission.getPermissionType(), Boolean.TRUE );
    }
    permissions.put( userID, p );

    byte[] content = new Bon().toBinary( permissions );
    DrivePersistenceUtils.writeBytes( userPermissionsFile, content );

  }

  /**
   * Compares the new map with the stored one. Identical contents cause no write, no notification
   * and no log entry.
   */
  private void savePermissions( Map<GUID, Map<String, Boolean>> permissions, boolean isGroup )
  {
    Map<GUID, Map<String, Boolean>> existingPermissions = getPermissions( isGroup );
    if( permissionsDiffer( existingPermissions, permissions ) )
    {
      byte[] content = new Bon().toBinary( permissions );
      DrivePersistenceUtils.writeBytes( isGroup ? groupPermissionsFile : userPermissionsFile, content );
      // The notification is sent only after the file has been written, so observers that reread
      // the permissions see the new state.
      entry.getServer().notifyObservers( DriveObserver.EventType.PERMISSION, mountEntry == null ? entry : mountEntry );

      // Change events are logged only while DriveUtils.getOperation() returns null.
      if( DriveUtils.getOperation() == null )
      {
        PermissionsChangeLog permissionsChangeLog = new PermissionsChangeLog( existingPermissions, permissions );
        if( isGroup )
        {
          DriveEventType.ChangeGroupPermissions.logEntry( entry, permissionsChangeLog );
        }
        else
        {
          DriveEventType.ChangeUserPermissions.logEntry( entry, permissionsChangeLog );
        }
      }
    }
  }

  /**
   * Deep comparison of the two maps. Example: {u1:{read:true}} against {u1:{read:false}} has equal
   * key sets at both levels and returns true in the value loop.
   */
  private static boolean permissionsDiffer( Map<GUID, Map<String, Boolean>> existingPermissions,
                                            Map<GUID, Map<String, Boolean>> permissions )
  {
    if( !Objects.equals( existingPermissions.keySet(), permissions.keySet() ) )
    {
      return true;
    }

    for( GUID entityId : existingPermissions.keySet() )
    {
      Map<String, Boolean> existingEntityPermissions = existingPermissions.get( entityId );
      Map<String, Boolean> entityPermissions = permissions.get( entityId );
      // The key sets match at this point, so this only triggers when the new map holds a null
      // value for the GUID.
      if( entityPermissions == null )
      {
        return true;
      }

      Set<String> permissionTypeKeys = existingEntityPermissions.keySet();
      if( !permissionTypeKeys.equals( entityPermissions.keySet() ) )
      {
        return true;
      }

      for( String permissionTypeKey : permissionTypeKeys )
      {
        // Objects.equals treats a stored null and a new null as equal, and treats null against
        // TRUE as a difference.
        if( !Objects.equals( existingEntityPermissions.get( permissionTypeKey ), entityPermissions.get( permissionTypeKey ) ) )
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public Map<GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
  {
    // Returns a new mutable map on every call, which the mutators change before saving.
    try
    {
      byte[] permissionBytes = DrivePersistenceUtils.readBytes( isGroup ? groupPermissionsFile : userPermissionsFile );
      // A missing or empty file means no permissions have been set, and an empty map is returned.
      if( permissionBytes == null || permissionBytes.length == 0 )
      {
        return new HashMap<>();
      }
      else
      {
        PermissionsMap map = new Bon().fromBinary( permissionBytes, PermissionsMap.class );
        return map == null ? new HashMap<>() : map;
      }
    }
    catch( JsonException e )
    {
      // The fallback map is only returned and never written back, so the corrupt file stays in
      // place. Building it calls getAvailablePermissions, which also requires read access.
      DrivePlugin.LOGGER.error(
                                DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.permission", entry.getID(), entry.getPath() ),
                                e );

      // fall back to full access for the admin group or the creator of the entry
      Map<GUID, Map<String, Boolean>> entryPermission = new HashMap<>();
      HashMap<String, Boolean> permissions = new HashMap<>();
      List<String> availablePermissions = getAvailablePermissions();
      for( String key : availablePermissions )
      {
        permissions.put( key, Boolean.TRUE );
      }
      if( isGroup )
      {
        entryPermission.put( UsersAndGroups.GROUPID_ADMIN, permissions );
      }
      else
      {
        // For user permissions, the entry's CREATOR_ID metadata value is the GUID that receives
        // all rights.
        entryPermission.put( entry.getMetaData( MetaData.CREATOR_ID ), permissions );
      }
      return entryPermission;
    }
  }

  /**
   * Concrete subtype, so fromBinary receives a plain Class whose generic superclass carries the
   * GUID and map value types.
   */
  private static class PermissionsMap extends HashMap<GUID, Map<String, Boolean>>
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPermission( @Nonnull String permissionType )
  {
    return entry.hasAccess( false, permissionType );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPermissions( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull Permission... permissions )
  {
    // An exception thrown while the loop runs leaves the in-memory changes unsaved, because
    // savePermissions is called only at the end.
    entry.checkEditAccess();
    Map<GUID, Map<String, Boolean>> permission = getPermissions( isGroup );
    Map<String, Boolean> ids = permission.get( userOrGroupId );
    if( ids == null )
    {
      ids = new HashMap<>();
      permission.put( userOrGroupId, ids );

      // For a new GUID, a FALSE value throws. Every other value, including null, is stored as
      // given.
      for( int i = 0; i < permissions.length; i++ )
      {
        if( permissions[i].isAllowed() != null && Boolean.FALSE.equals( permissions[i].isAllowed() ) )
        {
          throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error",
                                                                             permissions[i].getPermissionType() ) );
        }
        ids.put( permissions[i].getPermissionType(), permissions[i].isAllowed() );
      }
    }
    else
    {
      // For a known GUID, null removes that type, FALSE throws, and TRUE stores the type.
      for( int i = 0; i < permissions.length; i++ )
      {
        if( ids.get( permissions[i].getPermissionType() ) != permissions[i].isAllowed() )
        {
          if( permissions[i].isAllowed() == null )
          {
            ids.remove( permissions[i].getPermissionType() );
          }
          else if( Boolean.FALSE.equals( permissions[i].isAllowed() ) )
          {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error",
                                                                               permissions[i].getPermissionType() ) );
          }
          else
          {
            ids.put( permissions[i].getPermissionType(), permissions[i].isAllowed() );
          }
        }
      }
      // A GUID whose last type was removed is dropped completely, so no empty inner map is saved
      // for it.
      if( ids.isEmpty() )
      {
        permission.remove( userOrGroupId );
      }
    }
    savePermissions( permission, isGroup );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removePermission( @Nonnull GUID userOrGroupId, boolean isGroup, String... permissions )
  {
    // Throws for an unknown GUID. Unknown type names are ignored, and a GUID whose map becomes
    // empty is kept.
    entry.checkEditAccess();

    Map<GUID, Map<String, Boolean>> permission = getPermissions( isGroup );
    Map<String, Boolean> ids = permission.get( userOrGroupId );

    if( ids == null )
    {
      throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error.idnotfound", userOrGroupId ) );
    }

    for( int i = 0; i < permissions.length; i++ )
    {
      if( ids.get( permissions[i] ) != null )
      {
        ids.remove( permissions[i] );
      }
    }
    savePermissions( permission, isGroup );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPermissions( boolean isGroup, @Nonnull Map<GUID, Map<String, Boolean>> permissions )
  {
    // Replaces the whole map for one kind. The diff inside savePermissions still suppresses a
    // write when the contents are unchanged.
    entry.checkEditAccess();
    savePermissions( permissions, isGroup );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearPermission()
  {
    // Bypasses savePermissions. Each non-empty file is overwritten with an empty map and logged
    // regardless of getOperation, and observers get a single notification after both files are
    // handled.
    entry.checkEditAccess();
    byte[] emptyByteArray = new Bon().toBinary( new HashMap<>() );

    boolean hasRemovedPermission = false;
    Map<GUID, Map<String, Boolean>> permissions = getPermissions( true );
    if( !permissions.isEmpty() )
    {
      DrivePersistenceUtils.writeBytes( groupPermissionsFile, emptyByteArray );
      DriveEventType.ChangeGroupPermissions.logEntry( entry, new PermissionsChangeLog( permissions, new HashMap<>() ) );
      hasRemovedPermission = true;
    }
    permissions = getPermissions( false );
    if( !permissions.isEmpty() )
    {
      DrivePersistenceUtils.writeBytes( userPermissionsFile, emptyByteArray );
      DriveEventType.ChangeUserPermissions.logEntry( entry, new PermissionsChangeLog( permissions, new HashMap<>() ) );
      hasRemovedPermission = true;
    }
    if( hasRemovedPermission )
    {
      entry.getServer().notifyObservers( DriveObserver.EventType.PERMISSION, mountEntry == null ? entry : mountEntry );
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public List<String> getAvailablePermissions()
  {
    // Requires read access. Only permission types from plugin extensions whose provider is
    // "PERSISTENCE_PROVIDER" are listed, in the order the plugin manager returns them.
    entry.checkReadAccess();
    final List<String> definitions = new ArrayList<>();

    // we only have the available permission types from the extensions
    for( DrivePermissionType permission : ServerPluginManager.getInstance().get( DrivePermissionType.class ) )
    {
      if( "PERSISTENCE_PROVIDER".equals( permission.getProvider() ) )
      {
        definitions.add( permission.getPermissionTypeName() );
      }
    }

    return definitions;
  }

}
