/*
 * Allows going to the source only for mounts whose provider key is "PERSISTENCE_PROVIDER" or
 * "sharing" and whose origin ID still resolves in the current drive. The multi-selection check
 * applies the same test to the folder itself.
 */
package com.inet.drive.webgui.server.actions.builtin;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.server.DriveHolder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry based contextmenu to go to the origin of a mounted entry
 */
public class GoToSourceContextMenuExtension extends AbstractContextMenuExtension {

    public GoToSourceContextMenuExtension() {
        super("goToSource", "drive.goto", 306);
    }

    @Override
    public AddType addForEntry(@Nonnull DriveEntry entry) {
        // Maps the mount to its origin ID for the two accepted keys and to null for any other key;
        // the supplier also yields null, so parentPath holds either an origin ID or null.
        String parentPath = entry.executeFeature(Mount.class, mount -> {
                                                     String key = mount.getProviderKey();
                                                     if (key.equals("PERSISTENCE_PROVIDER") || key.equals("sharing")) {
                                                         return mount.getOriginID();
                                                     }
                                                     return null;
                                                 },
                                                 () -> null);
        // A non-null origin ID is not enough: resolve must also return an entry, otherwise
        // AddType.none.
        if (parentPath != null && DriveHolder.getDrive().resolve(parentPath) != null) {
            return AddType.normal;
        }
        return AddType.none;
    }

    @Override
    public boolean addForMultiSelection(@Nullable DriveEntry folder) {
        // A null folder gives false; a folder mounted via "sharing" whose origin resolves gives
        // true.
        if (folder != null && addForEntry(folder) != AddType.none) {
            return true;
        }
        return false;
    }

}
