/*
 * Refuses single entries only when the inherited isUserHomeFolder check matches. It judges
 * multi-selections by the given folder's Capabilities feature and by the permission checker of the
 * drive from DriveHolder.getDrive().
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.server.DriveHolder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to delete entries
 */
public class DeleteContextMenuExtension extends AbstractContextMenuExtension {

    public DeleteContextMenuExtension() {
        super("drive.delete", "drive.delete", 1_400);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        // User home folders get AddType.none; any other entry, file or folder, gets
        // AddType.normal.
        if (isUserHomeFolder(entry)) {
            return AddType.none;
        }
        return AddType.normal;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        // A null folder returns true before any drive lookup, so no permission check runs in that
        // case.
        if (folder == null) { // normal menu without entry click or folder entry selection
            return true;
        }
        // The "EDITOR" permission check on the folder ID is a plain argument, so it is evaluated
        // on every call with a non-null folder, before executeFeature applies
        // Capabilities::canDeleteChildren.
        return folder.executeFeature(Capabilities.class, Capabilities::canDeleteChildren,
                                     DriveHolder.getDrive().getPermissionChecker().hasPermission(folder.getID(), false, "EDITOR"));
    }

}
