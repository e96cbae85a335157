/*
 * Decides whether the share-dialog entry appears in the drive context menu. addForEntry judges a
 * single entry. addForMultiSelection repeats the EDITOR check and then defers to addForEntry, so
 * both paths apply the same rules.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension.AddType;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context menu entry that opens the share dialog
 */
public class ShareContextMenu extends AbstractContextMenuExtension {

    /**
     * Creates new extension
     */
    public ShareContextMenu() {
        super("share", "drive.share", 302);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        // The system-level check runs first, so a user it denies never gets the entry, whatever
        // their rights on the drive entry are.
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, DrivePermission.DRIVE_SHARE_LINK_PERMISSION)) {
            return AddType.none;
        }
        // All three must hold: the entry exists, it supports ShareFeature, and the current user
        // holds the EDITOR permission type on its ID.
        if (entry.exists() && entry.hasFeature(ShareFeature.class) && Drive.getInstance().getPermissionChecker().hasPermission(entry.getID(), false, "EDITOR")) {
            return AddType.normal;
        }
        return AddType.none;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry entry) {
        // A null selection yields false rather than an exception.
        if (entry == null) {
            return false;
        }

        if (!Drive.getInstance().getPermissionChecker().hasPermission(entry.getID(), false, "EDITOR")) {
            return false;
        }

        // Any AddType other than none counts as showing the entry.
        return addForEntry(entry) != AddType.none;
    }

}
