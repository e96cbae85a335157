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
 * A mount provider is the server implementation to handle the access to the connected drive storage structure.
 *
 * @param <T> is the provider storage structure
 */
@InternalApi
public interface MountProvider<T extends DriveEntry> extends NamedExtension {

    /**
     * Resolve a {@link DriveEntry} in the current persistence.
     *
     * @param parent is the parent reference
     * @param mountPointsFeature is the mount description of the mounted storage
     * @param firstID is the root entry id of the parent
     * @param pathOrID is the relative path to the parent entry
     * @return the new entry
     */
    T resolve( @Nonnull DriveEntry parent, @Nonnull MountDescription mountPointsFeature, @Nonnull String firstID,
               @Nonnull String pathOrID );

    /**
     * Can be used for specific provider configuration data.
     *
     * @return "data" attribute for the mount config dialog with specific information
     */
    default @Nullable String getConfigurationUIDirective() {
        // Null means the provider has no specific configuration data.
        return null;
    }

    /**
     * The name (may with id) that are displayed in the configuration dialog and as first entry in the hint
     *
     * @return The display name of the provider
     */
    @Nonnull
    String getDisplayName();

    /**
     * The icon that are displayed in the configuration dialog and as first entry in the hint
     *
     * @return The display icon of the provider
     */
    @Nullable
    URL getIconUrl();

    /**
     * clear the cache to get a new connection to the storage, result data (like the user name) and remove the cache
     * store for this storage.
     *
     * @param mountPoint the entry to delete the connection information for
     */
    void clearCache( @Nonnull MountDescription mountPoint );

    /**
     * Permission that are required by the provider. If the given user not have the required permission all mount
     * entries for this provider will return a broken entry.
     *
     * @return All permission that are required by the provider.
     */
    default @Nullable Permission[] getRequiredPermissions() {
        // The default null means no restriction; userHasPermission then returns true.
        return null;
    }

    /**
     * Help method to check if a user has one of the required permission for a mount point
     *
     * @param userUID is the user to check
     * @return true if the user has one permission or no permissions are set
     */
    default boolean userHasPermission( @Nonnull GUID userUID ) {
        // Any one of the listed permissions is enough. MountDescription.resolve also requires the
        // drive mount permission for all but the internal providers.
        Permission[] permission = getRequiredPermissions();
        return permission == null || permission.length == 0
            || SystemPermissionChecker.hasAnyPermission(userUID, permission);
    }

}
