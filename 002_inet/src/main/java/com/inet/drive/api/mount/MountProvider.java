package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.NamedExtension;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that provides the entries of a mount.
 */
@InternalApi
public interface MountProvider<T extends DriveEntry> extends NamedExtension {

    /**
     * Resolve one or many AbstractDriveEntries
     *
     * @param parent           the entry of the root directory of this provider
     * @param description      from the MountDescription from which the provider was called, to get his config
     * @param relativePrefix   first path or id of the entry
     * @param path             remote path of the entry to get
     * @return null if resolving isn't possible else the resolved DriveEntry
     */
    T resolve(@Nonnull DriveEntry parent,
                           @Nonnull MountDescription description,
                           @Nonnull String relativePrefix,
                           @Nonnull String path);

    /**
     * Return the UI directive for the configuration of the provider.
     *
     * @return name of the ui element or null
     */
    default @Nullable String getConfigurationUIDirective() {
        // Null means the provider has no configuration UI.
        return null;
    }

    /**
     * @return display name to show in GUI for the mount
     */
    @Nonnull
    String getDisplayName();

    /**
     * @return icon URL to show in GUI for the mount or null
     */
    @Nullable
    URL getIconUrl();

    /**
     * Clear all chashed informations, because the description was changed
     *
     * @param description to clear cache for
     */
    void clearCache(@Nonnull MountDescription description);

    /**
     * The server permission required by a mount when it should be created.
     *
     * @return the required permission or null
     */
    default @Nullable Permission[] getRequiredPermissions() {
        // Null or empty means no extra permission is needed. On denial, MountDescription.resolve
        // names only the first entry.
        return null;
    }

    /**
     * Checks if the given user has one of the required permission.
     *
     * @param userID of the user to check for
     * @return true the user can add a mount of this provider
     * @see #getRequiredPermissions()
     */
    default boolean userHasPermission(@Nonnull GUID userID) {
        Permission[] requiredPermissions = getRequiredPermissions();
        // Null and an empty array both mean any user may add a mount of this provider.
        if (requiredPermissions == null || requiredPermissions.length == 0) {
            return true; //no permission required
        } else {
            // Holding any one of the listed permissions is enough.
            return SystemPermissionChecker.hasAnyPermission(userID, requiredPermissions);
        }
    }
}
