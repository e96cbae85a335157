/*
 * Keeps an entry's user and group permission maps as Bon-encoded binary in two files next to the
 * entry's storage path, one ending in .puser and one in .pgroup. The add, remove, set and clear
 * methods each check write permission first. Add, remove and set read the current map with
 * getPermissions, change it and pass it to savePermissions, which writes only when the content
 * differs, then notifies drive observers and logs a PermissionsChangeLog unless an operation is
 * running. clearPermission writes empty maps itself instead of going through savePermissions.
 */
package com.inet.drive.server.persistence;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.eventlog.EventLogType;
import com.inet.drive.server.eventlog.PermissionsChangeLog;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The default implementation for {@link Permissions} with persistence on the filesystem.
 */
@InternalApi
public class PersistencePermissions implements Permissions
{

    private final PersistenceEntry entry;

    private final String userPermissionsPath;

    private final String groupPermissionsPath;

    /**
     * Stays null unless setMountDriveEntry is called; savePermissions then notifies observers with
     * entry instead, while clearPermission always notifies with entry.
     */
    private MountDriveEntry mountDriveEntry;

    /**
     * @param driveEntry the {@link MountDriveEntry} which is passed to the observers instead of the entry on
     *            permission changes
     */
    public void setMountDriveEntry( MountDriveEntry driveEntry )
    {
        this.mountDriveEntry = driveEntry;
    }

    /**
     * Create permissions for the entry
     * 
     * @param entry The entry for which the permissions are requested
     */
    public PersistencePermissions( PersistenceEntry entry )
    {
        this.entry = entry;
        // Both paths come from the same storage path, so a storage path "x" gives "x.puser" and
        // "x.pgroup".
        userPermissionsPath = entry.getStoragePath( entry.getID() ) + ".puser";
        groupPermissionsPath = entry.getStoragePath( entry.getID() ) + ".pgroup";
    }

    /**
     * Set owner information when a new one is created
     * 
     * @param entry The entry for which the permissions are requested
     * @param creatorID the id of the user that is create the entry
     */
    public PersistencePermissions( PersistenceEntry entry, GUID creatorID )
    {
        // The paths must be set by the delegated constructor first, because the write below uses
        // userPermissionsPath.
        this( entry );

        // in every case set creator as owner
        Map<GUID, Map<String, Boolean>> permissions = new HashMap<>();
        Map<String, Boolean> perms = new HashMap<>();

        // grant every read and write permission
        Permission[] readWriteAccess = Permissions.getReadWriteAccess();
        for( Permission perm : readWriteAccess )
        {
            perms.put( perm.getPermissionType(), Boolean.TRUE );
        }
        permissions.put( creatorID, perms );
        // This write skips savePermissions, so no observer is notified and no event is logged, and
        // any existing user file is replaced by the creator-only map; the group file is left
        // alone.
        byte[] data = new Bon().toBinary( permissions );
        PersistenceStorage.write( userPermissionsPath, data );
    }

    private void savePermissions( Map<GUID, Map<String, Boolean>> permissions, boolean group )
    {
        // The stored state is read before writing, because it is needed both for the comparison
        // and as the old side of the change log.
        Map<GUID, Map<String, Boolean>> oldPermissions = getPermissions( group );
        // A save with identical content writes nothing and sends no notification or log entry.
        if( permissionsDiffer( oldPermissions, permissions ) )
        {
            byte[] data = new Bon().toBinary( permissions );
            PersistenceStorage.write( group ? groupPermissionsPath : userPermissionsPath, data );
            entry.getDrive().notifyObservers( DriveObserver.EventType.PERMISSION,
                    mountDriveEntry == null ? entry : mountDriveEntry );
            /*
             * Write an event log entry only if the change is not part of a running operation.
             */
            if( DriveUtils.getOperation() == null )
            {
                // The file write and the observer notification above still happen during a running
                // operation; only the event log is skipped.
                PermissionsChangeLog permissionsChangeLog = new PermissionsChangeLog( oldPermissions, permissions );
                if( group )
                {
                    EventLogType.ChangeGroupPermissions.log( entry, permissionsChangeLog );
                }
                else
                {
                    EventLogType.ChangeUserPermissions.log( entry, permissionsChangeLog );
                }
            }
        }
    }

    /**
     * @param map0 the first permissions
     * @param map1 the second permissions
     * @return true if the parameter are not the same
     */
    private static boolean permissionsDiffer( Map<GUID, Map<String, Boolean>> map0,
            Map<GUID, Map<String, Boolean>> map1 )
    {
        // Key sets are compared first, so an added or removed grantee is reported without looking
        // at any values.
        if( !Objects.equals( map0.keySet(), map1.keySet() ) )
        {
            return true;
        }
        for( GUID key : map0.keySet() )
        {
            Map<String, Boolean> perm0 = map0.get( key );
            Map<String, Boolean> perm1 = map1.get( key );
            // Since the key sets are equal here, perm1 is null only when map1 maps this key to a
            // null value.
            if( perm1 == null )
            {
                return true;
            }
            Set<String> permKeys = perm0.keySet();
            if( !permKeys.equals( perm1.keySet() ) )
            {
                return true;
            }
            for( String permKey : permKeys )
            {
                Boolean bb0 = perm0.get( permKey );
                Boolean bb1 = perm1.get( permKey );
                // Values are compared by equality, so {read:TRUE} against {read:null} differs even
                // though the key sets match.
                if( !Objects.equals( bb0, bb1 ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @Nonnull
    public Map<GUID, Map<String, Boolean>> getPermissions( boolean forGroupIDs )
    {
        byte[] data = PersistenceStorage.read( forGroupIDs ? groupPermissionsPath : userPermissionsPath );
        // A missing or empty file gives a new mutable HashMap, so callers can put into the result
        // and save it.
        if( data == null || data.length == 0 )
        {
            return new HashMap<>();
        }
        // The concrete subclass keeps the generic key and value types in its superclass
        // declaration, which a reflection-based decoder can read, unlike a raw HashMap class.
        PermissionsMap map = new Bon().fromBinary( data, PermissionsMap.class );
        return map == null ? new HashMap<>() : map;
    }

    /**
     * Class with no body that can be used in serialization
     */
    private static class PermissionsMap extends HashMap<GUID, Map<String, Boolean>>
    {
    }

    @Override
    public boolean hasPermission( @Nonnull String permissionName )
    {
        return entry.hasPermission( false, permissionName );
    }

    @Override
    public void addPermissions( @Nonnull GUID userOrGroupID, boolean isGroupID,
            @Nonnull Permission... newPermissions )
    {
        entry.checkWritePermission();
        // get the old permissions
        Map<GUID, Map<String, Boolean>> permissions = getPermissions( isGroupID );
        // get the permissions
        Map<String, Boolean> old = permissions.get( userOrGroupID );
        // A new grantee may only get TRUE or null values; a FALSE value throws before anything is
        // saved, though earlier permissions of the same call were already put into the local map.
        if( old == null )
        {
            // new entry
            old = new HashMap<>();
            permissions.put( userOrGroupID, old );
            for( int i = 0; i < newPermissions.length; i++ )
            {
                if( newPermissions[i].isAllowed() != null )
                {
                    if( Boolean.FALSE.equals( newPermissions[i].isAllowed() ) )
                    {
                        throw new IllegalArgumentException(
                                DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error",
                                        newPermissions[i].getPermissionType() ) );
                    }
                }
                old.put( newPermissions[i].getPermissionType(), newPermissions[i].isAllowed() );
            }
        }
        else
        {
            // changed perms
            for( int i = 0; i < newPermissions.length; i++ )
            {
                // Null removes the permission key, TRUE stores it and FALSE throws; for example
                // old {read:TRUE} with read=null ends as {}.
                if( old.get( newPermissions[i].getPermissionType() ) != newPermissions[i].isAllowed() )
                {
                    if( newPermissions[i].isAllowed() == null )
                    {
                        old.remove( newPermissions[i].getPermissionType() );
                    }
                    else
                    {
                        if( Boolean.FALSE.equals( newPermissions[i].isAllowed() ) )
                        {
                            throw new IllegalArgumentException(
                                    DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error",
                                            newPermissions[i].getPermissionType() ) );
                        }
                        old.put( newPermissions[i].getPermissionType(), newPermissions[i].isAllowed() );
                    }
                }
            }
            // A grantee left with no keys is dropped, so the key sets differ and savePermissions
            // writes the change.
            if( old.isEmpty() )
            {
                permissions.remove( userOrGroupID );
            }
        }
        savePermissions( permissions, isGroupID );
    }

    @Override
    public void removePermission( @Nonnull GUID userOrGroupID, boolean isGroupID, String... permissions )
    {
        entry.checkWritePermission();
        // get the old permissions
        Map<GUID, Map<String, Boolean>> perms = getPermissions( isGroupID );
        // get the permissions
        Map<String, Boolean> old = perms.get( userOrGroupID );
        // An unknown user or group id throws, and nothing is saved.
        if( old == null )
        {
            // wrong id
            throw new IllegalArgumentException(
                    DrivePlugin.MSG_SERVER.getMsg( "drive.permission.error.idnotfound", userOrGroupID ) );
        }
        for( int i = 0; i < permissions.length; i++ )
        {
            // Names the grantee does not hold are ignored, and unlike addPermissions a grantee
            // left with an empty map stays in the stored map.
            if( old.get( permissions[i] ) != null )
            {
                old.remove( permissions[i] );
            }
        }
        savePermissions( perms, isGroupID );
    }

    @Override
    public void setPermissions( boolean isGroupID, @Nonnull Map<GUID, Map<String, Boolean>> permissions )
    {
        entry.checkWritePermission();
        // The caller's map is saved as given, without the FALSE check that addPermissions applies.
        savePermissions( permissions, isGroupID );
    }

    @Override
    public void clearPermission()
    {
        entry.checkWritePermission();
        DriveObserver.EventType eventType = null;
        // One encoded empty map is reused for both files.
        byte[] data = new Bon().toBinary( new HashMap<>() );
        Map<GUID, Map<String, Boolean>> groupPermissions = getPermissions( true );
        // Each file is written and logged only when it held something; these logs are written even
        // while an operation runs, unlike in savePermissions.
        if( !groupPermissions.isEmpty() )
        {
            eventType = DriveObserver.EventType.PERMISSION;
            PersistenceStorage.write( groupPermissionsPath, data );
            EventLogType.ChangeGroupPermissions.log( entry,
                    new PermissionsChangeLog( groupPermissions, new HashMap<GUID, Map<String, Boolean>>() ) );
        }
        Map<GUID, Map<String, Boolean>> userPermissions = getPermissions( false );
        if( !userPermissions.isEmpty() )
        {
            eventType = DriveObserver.EventType.PERMISSION;
            PersistenceStorage.write( userPermissionsPath, data );
            EventLogType.ChangeUserPermissions.log( entry,
                    new PermissionsChangeLog( userPermissions, new HashMap<GUID, Map<String, Boolean>>() ) );
        }
        // Observers get at most one notification, even when both files were cleared.
        if( eventType != null )
        {
            entry.getDrive().notifyObservers( eventType, entry );
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @Nonnull
    public List<String> getAvailablePermissions()
    {
        entry.checkReadPermission();

        List<String> list = new ArrayList<>();
        for( DrivePermissionType perm : ServerPluginManager.getInstance().get( DrivePermissionType.class ) )
        {
            // Only permission types whose provider string equals "PERSISTENCE_PROVIDER" are
            // listed, in the order the plugin manager returns them.
            if( "PERSISTENCE_PROVIDER".equals( perm.getProvider() ) )
            {
                list.add( perm.getPermissionTypeName() );
            }
        }
        return list;
    }

}
