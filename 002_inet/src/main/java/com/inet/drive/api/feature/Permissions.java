package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The feature for managing permissions
 */
@InternalApi
public interface Permissions extends DriveFeature
{

    /**
     * VIEWER and EDITOR together form READ_ACCESS. The *_SHARED types below are separate strings
     * and are not part of it.
     */
    @Nonnull
    public static final String VIEWER = "VIEWER";

    @Nonnull
    public static final String EDITOR = "EDITOR";

    @Nonnull
    public static final String COMMENTATOR = "COMMENTATOR";

    /**
     * The shared variants are distinct permission types, so checking VIEWER never matches
     * VIEWER_SHARED.
     */
    @Nonnull
    public static final String VIEWER_SHARED = "VIEWER_SHARED";

    @Nonnull
    public static final String EDITOR_SHARED = "EDITOR_SHARED";

    @Nonnull
    public static final String COMMENTATOR_SHARED = "COMMENTATOR_SHARED";

    /**
     * The permission types for a read access
     */
    @Nonnull
    public static final String[] READ_ACCESS = new String[]{VIEWER, EDITOR};

    /**
     * The allowed viewer permission
     */
    @Nonnull
    public static final Permission VIEWER_PERMISSION = new Permission( VIEWER, true );

    /**
     * The allowed editor permission
     */
    @Nonnull
    public static final Permission EDITOR_PERMISSION = new Permission( EDITOR, true );

    /**
     * Gets the permissions for read and write access.
     *
     * @return the permissions
     */
    @Nonnull
    public static Permission[] getReadWriteAccess()
    {
        // Returns a new array on each call, but its elements are the shared static Permission
        // constants. Calling setAllowed on an element changes VIEWER_PERMISSION or
        // EDITOR_PERMISSION for every caller.
        return new Permission[]{VIEWER_PERMISSION, EDITOR_PERMISSION};
    }

    /**
     * Gets the all defined permissions on this entry. the result can be modified.
     *
     * @param ownerPermission true if the permissions should be only for the current user.
     *
     * @return the permissions per user, never {@code null}
     */
    @Nonnull
    Map<@Nonnull GUID, Map<String, Boolean>> getPermissions( boolean ownerPermission );

    /**
     * Gets the all permissions that are can be used for the entry.
     *
     * @return a list of all permissions that can be choosen for this entry
     */
    @Nonnull
    List<String> getAvailablePermissions();

    /**
     * clear permission on this entry.
     */
    void clearPermission();

    /**
     * Adds permissions for a user.
     *
     * @param userID the user to add
     * @param ownerPermission true if the permissions should be only for the current user.
     * @param allowed the permissions allowed. Can be not null.
     */
    void addPermissions( @Nonnull GUID userID, boolean ownerPermission, @Nonnull Permission... allowed );

    /**
     * Gets the name of the feature.
     *
     * @return The feature name
     */
    @Override
    @Nonnull
    default String getExtensionName()
    {
        // Fixed feature name that every Permissions implementation inherits.
        return "permissions";
    }

    /**
     * Removes permission of the user. This removes only the permission informations but does not unshare the file.
     *
     * @param userID the user ID for which the permission should be removed
     * @param ownerPermission true if only from owner of the entry
     * @param removedPermissions the removed permissions
     */
    void removePermission( @Nonnull GUID userID, boolean ownerPermission, @Nonnull String... removedPermissions );

    /**
     * Update permission of the file.
     *
     * @param ownerPermission true if the permissions should be only for the current user.
     * @param userPermissions map of userID and the status of the permission if this permission is allowed/denied or is
     *            explicit allowed/denied to this user on this entry.
     */
    void setPermissions( boolean ownerPermission, @Nonnull Map<GUID, Map<String, Boolean>> userPermissions );

    /**
     * Test whether entry has the given permission.
     *
     * @param permissionType the permission type to test
     * @return true if the permission is available
     */
    boolean hasPermission( @Nonnull String permissionType );
}
