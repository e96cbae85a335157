package com.inet.drive.webgui.server.actions.permissions;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.drive.api.DrivePermissionType;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data object for the permissions of an entry
 */
@JsonData
public class PermissionsData {

    /**
     * Fields are read by the JSON mapper; the no-argument constructor leaves all lists null.
     */
    private String id;

    private boolean inherit;

    /**
     * Set only by the three-argument constructor; stays null after the four-argument one.
     */
    private List<String> publicPermissions;

    private List<PermissionsEntry> groups;

    private List<PermissionsEntry> users;

    /**
     * Defaults to false; the setter returns this so calls can be chained.
     */
    private boolean ignoreWarnings = false;

    /**
     * Only needed for json serialization
     */
    protected PermissionsData()
    {

    }

    /**
     * @return the id of the entry
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the list of all users and their permissions
     */
    public @Nullable List<PermissionsEntry> getUserPermissions()
    {
        return users;
    }

    /**
     * @return the list of all groups and their permissions
     */
    public @Nullable List<PermissionsEntry> getGroupPermissions()
    {
        return groups;
    }

    /**
     * @return the inherit flag
     */
    public boolean isInherit()
    {
        return inherit;
    }

    /**
     * @return the permissions for the public key
     */
    public List<String> getPublicPermissions()
    {
        return publicPermissions;
    }

    /**
     * @return true if warnings should be ignored
     */
    public boolean isIgnoreWarnings()
    {
        return ignoreWarnings;
    }


    /**
     * Set if warnings should be ignored
     *
     * @param ignoreWarnings true if warnings should be ignored
     * @return this instance
     */
    public PermissionsData setIgnoreWarnings(boolean ignoreWarnings)
    {
        this.ignoreWarnings = ignoreWarnings;
        return this;
    }

    /**
     * Create a new {@link PermissionsData} object
     *
     * @param entryID the id of the entry
     * @param groups the list of the groups for the entry and their permissions
     * @param users the list of the users for the entry and their permissions
     * @param inherited the inherit flag
     */
    public PermissionsData(@Nonnull String entryID, @Nonnull List<PermissionsEntry> groups, @Nonnull List<PermissionsEntry> users, boolean inherited)
    {
        this.id = entryID;
        // The caller's lists are stored, not copied, so later changes to them show up here.
        this.groups = groups;
        this.users = users;
        this.inherit = inherited;
    }

    /**
     * Create a new {@link PermissionsData} object with empty user and group lists
     *
     * @param entryID the id of the entry
     * @param publicPermissions the permissions for the public key
     * @param inherited the inherit flag
     */
    public PermissionsData(@Nonnull String entryID, List<String> publicPermissions, boolean inherited)
    {
        // Starts with empty mutable user and group lists, so callers can add entries afterwards.
        this(entryID, new ArrayList<>(), new ArrayList<>(), inherited);
        // May be null, as the parameter has no @Nonnull.
        this.publicPermissions = publicPermissions;
    }

    /**
     * An entry in the user and group permissions list
     */
    @JsonData
    public static class PermissionsEntry extends LocalizedKey {

        @Nullable
        private List<String> permissions;

        /**
         * Only forOwner and forOwnerInLink set this to true.
         */
        private boolean owner = false;

        /**
         * Editable unless setEditable(false) is called.
         */
        private boolean editable = true;

        /**
         * Empty constructor needed by the JSON mapper
         */
        private PermissionsEntry() {
            // The mapper fills key, name and fields afterwards; until then permissions is null.
            super("", "");
        }

        /**
         * Create a new {@link PermissionsEntry} entry for the owner of the entry with all available permissions
         *
         * @param id the GUID of the owner
         * @param displayName the display name of the owner
         * @return the new {@link PermissionsEntry}
         */
        public static PermissionsEntry forOwner(@Nonnull GUID id, @Nonnull String displayName)
        {
            // Null permissions makes the constructor grant every registered DrivePermissionType.
            return new PermissionsEntry(id, displayName, null, true);
        }

        /**
         * Create a new {@link PermissionsEntry} entry for the owner of the entry with a given list of permissions
         *
         * @param id the GUID of the owner
         * @param displayName the display name of the owner
         * @param permissions the permissions of the owner
         * @return the new {@link PermissionsEntry}
         */
        public static PermissionsEntry forOwnerInLink(@Nonnull GUID id, @Nonnull String displayName, @Nonnull List<String> permissions)
        {
            // Unlike forOwner, the owner inside a link gets only the given permissions.
            return new PermissionsEntry(id, displayName, permissions, true);
        }

        /**
         * Create a new {@link PermissionsEntry} entry for a user or group with a given list of permissions
         *
         * @param id the GUID of the user or group
         * @param displayName the display name of the user or group
         * @param permissions the permissions for the user or group
         * @return the new {@link PermissionsEntry}
         */
        public static PermissionsEntry forUserOrGroup(@Nonnull GUID id, @Nonnull String displayName, @Nonnull List<String> permissions)
        {
            return new PermissionsEntry(id, displayName, permissions, false);
        }

        /**
         * Create a new {@link PermissionsEntry} object
         *
         * @param id the GUID of the entry
         * @param displayName the display name of the entry
         * @param permissions the permissions of the entry, or null for all available permission types
         * @param isOwner true if the entry has owner permissions
         */
        private PermissionsEntry(@Nonnull GUID id, @Nonnull String displayName, @Nullable List<String> permissions, boolean isOwner)
        {
            // The key is the GUID's string form.
            super(id.toString(), displayName);
            if (permissions != null) {
                this.permissions = permissions;
            } else {
                // Takes the permission type names registered at construction time; types
                // registered later are not included.
                this.permissions = ServerPluginManager.getInstance().get(DrivePermissionType.class).stream()
                                                      .map(drivePermissionType -> drivePermissionType.getPermissionTypeName())
                                                      .collect(Collectors.toList());
            }
            this.owner = isOwner;
        }

        /**
         * @return the list of permissions of the entry
         */
        public @Nonnull List<String> getPermissions()
        {
            // Null only after the JSON constructor; a new empty list is returned then, so
            // additions to it are lost.
            return permissions != null ? permissions : new ArrayList<>();
        }

        /**
         * @return true if this is the entry of the owner
         */
        public boolean isOwner()
        {
            return owner;
        }

        /**
         * Set the editable flag
         * 
         * @param editable true if the permissions should be editable
         */
        public void setEditable(boolean editable)
        {
            this.editable = editable;
        }
    }
}
