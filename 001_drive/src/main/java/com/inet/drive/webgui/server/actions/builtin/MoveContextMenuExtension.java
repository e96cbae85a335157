/*
 * Answers AddType.none for entries matched by the inherited isUserHomeFolder check and
 * AddType.normal for all others. Every multi-selection is accepted without inspecting the folder.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to move entries
 */
public class MoveContextMenuExtension extends AbstractContextMenuExtension {

    public MoveContextMenuExtension() {
        super("drive.move", "drive.move", 1_300);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        if (isUserHomeFolder(entry)) {
            return AddType.none;
        }
        return AddType.normal;
    }

    /**
     * No home-folder check is made here, unlike in addForEntry; true is returned even for a null
     * folder.
     */
    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        return true;
    }

}
