package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

import javax.annotation.Nonnull;

/**
 * Permission for Drive 
 */
@InternalApi
public class DrivePermission
{
    /**
     * The key for the permission category.
     */
    public static final String CATEGORY_KEY = "drive";

    /**
     * Permission to use the drive file manager
     */
    @Nonnull
    public static final Permission DRIVE_PERMISSION = SystemPermissionManager.add( CATEGORY_KEY, "drive", null, true, DrivePlugin.class);

    /**
     * Permission to mount files
     */
    @Nonnull
    public static final Permission DRIVE_MOUNT_PERMISSION = SystemPermissionManager.add( CATEGORY_KEY + ".mount", "drive", CATEGORY_KEY, true, DrivePlugin.class);

    /**
     * Permission to share files and folders
     */
    @Nonnull
    public static final Permission DRIVE_SHARE_LINK_PERMISSION =
                       SystemPermissionManager.add( CATEGORY_KEY + ".share", "drive", CATEGORY_KEY, true, DrivePlugin.class);

    /**
     * Register the category to allow adding permissions to it.
     */
    public static void registerPermissionsCategory() {
        // The category key is shared with the permissions above: "drive.mount" and "drive.share"
        // are built from it and use it as their parent. Changing CATEGORY_KEY renames the category
        // and every permission key together.
        Permission.createCategory( CATEGORY_KEY, 4500, DrivePlugin.class);
    }

}
