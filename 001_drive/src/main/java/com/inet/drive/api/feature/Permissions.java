package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Feature to manage access rights for the drive.
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface Permissions extends DriveFeature
{

    /**
     * The Name of permission type read/view the drive entry
     */
    @Nonnull
    public static final String                     VIEWER   = "VIEWER";

    /**
     * The Name of permission type read and modify the drive entry
     */
    @Nonnull
    public static final String                     EDITOR   = "EDITOR";

    /**
     * The Name of permission type read and add feedback to the drive entry
     */
    @Nonnull
    public static final String                     COMMENTATOR   = "COMMENTATOR";

    /**
     * The Name of permission type read/view a shared entry. This permission is just in the shared drive.
     */
    @Nonnull
    public static final String                     VIEWER_SHARED = "VIEWER_SHARED";

    /**
     * The Name of permission type read and modify a shared entry. This permission is just in the shared drive.
     */
    @Nonnull
    public static final String                     EDITOR_SHARED = "EDITOR_SHARED";

    /**
     * The name of permission type to read and add feedback to a shared entry. This permission is just in the shared drive.
     */
    @Nonnull
    public static final String                     COMMENTATOR_SHARED = "COMMENTATOR_SHARED";

    /**
     * The permissions that define that the content of an entry may be read.
     */
    @Nonnull
    public static final String[]                   READ_ACCESS = new String[]{ VIEWER, EDITOR };

    /**
     * The permission VIEWER with allowed set to true
     */
    @Nonnull
    public static final Permission                 VIEWER_PERMISSION = new Permission( VIEWER, Boolean.TRUE );

    /**
     * The permission EDITOR with allowed set to true
     */
    @Nonnull
    public static final Permission                 EDITOR_PERMISSION = new Permission( EDITOR, Boolean.TRUE );

    /**
     * Get the VIEWER and EDITOR as permission.
     *
     * @return the VIEWER and EDITOR as permission.
     */
    @Nonnull
    public static Permission[] getReadWriteAccess()
    {
        // Creates a new array on each call, so a caller that changes the array does not affect
        // other callers. The elements are the shared static Permission constants, however, and
        // their allowed state can be changed through setAllowed. A change made through one of them
        // is seen by every user of VIEWER_PERMISSION or EDITOR_PERMISSION.
        return new Permission[]{ VIEWER_PERMISSION, EDITOR_PERMISSION };
    }

    /**
     * Checks if the user has a permission.
     *
     * @param permission key of the requested permission
     * @return true if the user has the permission
     */
    boolean hasPermission( @Nonnull String permission );

    /**
     * {@inheritDoc}
     */
    @Override
    default @Nonnull String getExtensionName()
    {
        // The fixed extension name of the permissions feature. Permissions are keyed by user or
        // group GUID and then by permission name, mapped to a Boolean. setPermissions replaces
        // every existing entry, while addPermissions and removePermission change only the given
        // types.
        return "permissions";
    }

    /**
     * Add new permissions.
     *
     * @param guid id of the user or group
     * @param done if true the permission will also be recursive inherited by children
     * @param permissionTypes the permissions as definied in this interface
     */
    void addPermissions( @Nonnull GUID guid, boolean done, @Nonnull Permission... permissionTypes );

    /**
     * Remove one or more permissions.
     *
     * @param guid id of the user or group
     * @param done if true the permission will also be recursive inherited by children
     * @param permissionTypes the permissions as defined in this interface
     */
    void removePermission( @Nonnull GUID guid, boolean done, @Nonnull String... permissionTypes );

    /**
     * Overwrites all existing permissions with the provided setup.
     *
     * @param recursive if true all children of this entry will get the permissions too
     * @param permissions the new permissions object
     */
    void setPermissions( boolean recursive, @Nonnull Map<GUID, Map<String, Boolean>> permissions );

    /**
     * Clear all permissions on that drive entry.
     */
    void clearPermission();

    /**
     * Returns the permissions of this entry per user or group.
     *
     * @param recursive if true all permissions of this entry and all parent entries will get return
     * @return the permission object
     */
    @Nonnull
    Map<@Nonnull GUID, Map<String, Boolean>> getPermissions( boolean recursive );

    /**
     * Get a list of all keys for permissions that can be set to a user principal.
     * 
     * @return a list with keys or empty list
     */
    @Nonnull
    List<String> getAvailablePermissions();

}
