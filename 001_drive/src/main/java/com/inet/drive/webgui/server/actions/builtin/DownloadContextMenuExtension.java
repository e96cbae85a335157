/*
 * Refuses the download only per entry, by runtime type, while accepting every multi-selection
 * whatever folder is passed.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.persistence.NonDownloadableEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to download entries
 */
public class DownloadContextMenuExtension extends AbstractContextMenuExtension {

    public DownloadContextMenuExtension() {
        super("drive.download", "drive.download", 1_000);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        // This is a type check, so every NonDownloadableEntry subtype is refused as well, whatever
        // its content; all other entries get AddType.normal.
        if (entry instanceof NonDownloadableEntry) {
            return AddType.none;
        }
        return AddType.normal;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        return true;
    }

}
