package com.inet.drive.setup.repository.permission;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Migrates permissions in the old repository format to the permissions feature of a drive folder.
 */
@InternalApi
public class PermissionMigrator
{

    /**
     * Migrate the given permissions to feature
     * 
     * @param folder DriveEntry folder
     * @param permissions Permissions in old repositoryPermission format
     * @throws IllegalArgumentException if the folder is not a folder
     * @throws JsonException if the source stream could not be loaded as json data
     * @throws FileNotFoundException if the source could not be read
     */
    public static void migrateOldRepositoryPermission( DriveEntry folder, InputStream permissions )
                    throws IllegalArgumentException,
                    JsonException,
                    FileNotFoundException
    {
        // The stream is not closed here; the caller owns it.
        applyPermissions( folder, PermissionJsonUtils.read( permissions ) );
    }

    /**
     * Migrate the given permissions to feature
     * 
     * @param folder DriveEntry folder
     * @param permissions Permissions in old repositoryPermission format
     * @throws IllegalArgumentException if the folder is not a folder
     * @throws JsonException if the source stream could not be loaded as json data
     * @throws FileNotFoundException if the source could not be read
     * @throws IOException if the {@link FileInputStream} could not be closed
     */
    public static void migrateOldRepositoryPermission( DriveEntry folder, File permissions )
                    throws IllegalArgumentException,
                    JsonException,
                    FileNotFoundException,
                    IOException
    {
        // try-with-resources closes the file even when parsing or applying throws.
        try (FileInputStream in = new FileInputStream( permissions ))
        {
            applyPermissions( folder, PermissionJsonUtils.read( in ) );
        }
    }

    /**
     * Migrate the given permissions to feature
     * 
     * @param folder DriveEntry folder
     * @param permissions Permissions in old repositoryPermission format
     * @throws IllegalArgumentException if the folder is not a folder
     * @throws JsonException if the source stream could not be loaded as json data
     */
    public static void migrateOldRepositoryPermission( DriveEntry folder, String permissions )
                    throws IllegalArgumentException,
                    JsonException
    {
        applyPermissions( folder, PermissionJsonUtils.read( permissions ) );
    }

    /**
     * Permissions are only added. Entries already present on the folder are never removed here.
     */
    private static void applyPermissions( DriveEntry driveEntry, PermissionUrlObject permission )
                    throws IllegalArgumentException
    {
        // Parsing happens before this check, so malformed JSON throws JsonException before a
        // non-folder entry is rejected.
        if( !driveEntry.hasFeature( Folder.class ) )
        {
            throw new IllegalArgumentException( "DriveEntry must be a folder" );
        }

        // A null parse result migrates nothing and raises no error.
        if( permission != null ) // add permission
        {
            if( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( "\tmigrate folder permissions" );
            }
            Permissions permissions = driveEntry.getFeature( DriveEntry.PERMISSIONS );
            // An entry without a permissions feature silently migrates nothing.
            if( permissions != null )
            {
                PermissionUrlObject lPermissions = permission;
                // Bit 4 maps to viewer, bit 2 to editor and bit 1 to the "execute" permission.
                // Each set bit adds its own entry, so 7 grants all three and 6 grants viewer and
                // editor. The flag true marks the ID as a role.
                for( GUID lGUID : lPermissions.getRoleIds() )
                {
                    int acess = lPermissions.getRolePermission( lGUID );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( "\t\tgroup permission :" + acess );
                    }
                    if( ( acess & 4 ) == 4 )
                    {
                        permissions.addPermissions( lGUID, true, Permissions.VIEWER_PERMISSION );
                    }
                    if( ( acess & 2 ) == 2 )
                    {
                        permissions.addPermissions( lGUID, true, Permissions.EDITOR_PERMISSION );
                    }
                    if( ( acess & 1 ) == 1 )
                    {
                        permissions.addPermissions( lGUID, true, new Permission( "execute", Boolean.TRUE ) );
                    }
                }

                // Same bit mapping for users, with the flag false marking the ID as a user.
                for( GUID lGUID : lPermissions.getUserIds() )
                {
                    int acess = lPermissions.getUserPermission( lGUID );
                    if( SetupLogger.LOGGER.isDebug() )
                    {
                        SetupLogger.LOGGER.debug( "\tuser permission :" + lGUID + ":" + acess );
                    }
                    if( ( acess & 4 ) == 4 )
                    {
                        permissions.addPermissions( lGUID, false, Permissions.VIEWER_PERMISSION );
                    }
                    if( ( acess & 2 ) == 2 )
                    {
                        permissions.addPermissions( lGUID, false, Permissions.EDITOR_PERMISSION );
                    }
                    if( ( acess & 1 ) == 1 )
                    {
                        permissions.addPermissions( lGUID, false, new Permission( "execute", Boolean.TRUE ) );
                    }
                }
            }

        }
    }
}
