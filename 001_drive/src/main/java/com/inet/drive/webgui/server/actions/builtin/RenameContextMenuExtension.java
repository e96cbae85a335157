/*
 * Answers AddType.none for entries matched by the inherited isUserHomeFolder check and
 * AddType.normal for all others. Every multi-selection is refused, so renaming works on one entry
 * at a time.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to rename an entry
 */
public class RenameContextMenuExtension extends AbstractContextMenuExtension {

    public RenameContextMenuExtension() {
        super("drive.rename", "drive.rename", 1_100);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        if (isUserHomeFolder(entry)) {
            return AddType.none;
        }
        return AddType.normal;
    }

    /**
     * False for any folder, including null.
     */
    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        return false;
    }

}
