/*
 * Answers AddType.normal for every single entry but false for every multi-selection, so copying
 * the path works on exactly one entry at a time.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to copy the path of an entry
 */
public class CopyPathContextMenuExtension extends AbstractContextMenuExtension {

    public CopyPathContextMenuExtension() {
        super("drive.copypath", "drive.copypath", 2_000);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        return AddType.normal;
    }

    /**
     * The folder argument is ignored; false is returned even when it is null.
     */
    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        return false;
    }
}
