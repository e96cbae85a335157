/*
 * Answers AddType.normal for every single entry and true for every multi-selection, so copying is
 * never restricted by the entry, the folder or the drive's permissions.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to copy entries
 */
public class CopyContextMenuExtension extends AbstractContextMenuExtension {

    public CopyContextMenuExtension() {
        super("drive.copy", "drive.copy", 1_200);
    }

    /**
     * The entry argument is not read; the result is the same for files, folders and home folders.
     */
    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        return AddType.normal;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        return true;
    }

}
