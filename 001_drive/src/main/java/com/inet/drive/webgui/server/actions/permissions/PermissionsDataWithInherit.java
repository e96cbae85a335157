package com.inet.drive.webgui.server.actions.permissions;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DrivePermissionType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension for {@link PermissionsData} with additional inherited permissions from the parent entry
 */
@JsonData
public class PermissionsDataWithInherit extends PermissionsData {

    private List<PermissionsEntry> groupsInherit;

    private List<PermissionsEntry> usersInherit;

    /**
     * Both mixed labels stay null when the four-list constructor is used.
     */
    private String mixedLabelOnEntry;

    private String mixedLabelOnInherit;

    /**
     * These flags stay false and parentLinkID stays null until their setters are called.
     */
    private boolean readOnly;

    private boolean canInherit;

    private boolean reducedPermissions;

    private boolean isInLink;

    private String parentLinkID;

    /**
     * Filled only by setAvailablePermissions; empty until then.
     */
    private List<String> permissionsKeys = new ArrayList<>();

    private List<String> permissionsNames = new ArrayList<>();

    private List<String> allowedPermissionKeys = new ArrayList<>();

    /**
     * Create a new {@link PermissionsDataWithInherit} object
     *
     * @param entryID the id of the entry
     * @param groups the list of groups with permissions for the entry
     * @param users the list of users with permissions for the entry
     * @param groupsInherit the list of groups with permissions for the parent entry of the entry
     * @param usersInherit the list of users with permissions for the parent entry of the entry
     * @param inherited the inherit flag
     */
    public PermissionsDataWithInherit(@Nonnull String entryID, @Nonnull List<PermissionsEntry> groups,
                                      @Nonnull List<PermissionsEntry> users, @Nonnull List<PermissionsEntry> groupsInherit,
                                      @Nonnull List<PermissionsEntry> usersInherit, boolean inherited)
    {
        // Inherited lists are stored as given, not copied.
        super(entryID, groups, users, inherited);
        this.groupsInherit = groupsInherit;
        this.usersInherit = usersInherit;
    }

    /**
     * Create a new {@link PermissionsDataWithInherit} object
     *
     * @param entryID the id of the entry
     * @param inherited the inherit flag
     * @param publicPermissions the permissions for the public key
     * @param mixedPermissionsOnEntry The label to display if there are different permissions for users or groups 
     * @param mixedPermissionsOnInherit the label to display if there are different permissions for users or groups from the parent
     */
    public PermissionsDataWithInherit(@Nonnull String entryID, boolean inherited, List<String> publicPermissions, String mixedPermissionsOnEntry, String mixedPermissionsOnInherit)
    {
        super(entryID, publicPermissions, inherited);
        this.mixedLabelOnEntry = mixedPermissionsOnEntry;
        this.mixedLabelOnInherit = mixedPermissionsOnInherit;
        // This constructor starts with empty inherited lists and empty own user and group lists.
        this.groupsInherit = new ArrayList<>();
        this.usersInherit = new ArrayList<>();
    }

    /**
     * Set the available and allowed permission types
     *
     * @param permissions the available permissions
     * @param allowedPermissions the allowed permissions, or null to allow all available permissions
     */
    public void setAvailablePermissions(List<DrivePermissionType> permissions, List<String> allowedPermissions)
    {
        // permissions must not be null. Keys and names are appended in the same order, so the same
        // index in both lists is the same type. A second call appends all types again.
        permissions.forEach(drivePermissionType -> {
            permissionsKeys.add(drivePermissionType.getPermissionTypeName());
            permissionsNames.add(drivePermissionType.getDisplayName());
        });
        if (allowedPermissions != null) {
            // The caller's list is kept, not copied.
            allowedPermissionKeys = allowedPermissions;
        } else {
            // Null means every available key is allowed; both fields then share one list, so later
            // additions to permissionsKeys also appear here.
            allowedPermissionKeys = permissionsKeys;
        }
    }

    /**
     * @param canInherit true if permissions can be set to inherited for the entry
     */
    public void setCanInherit(boolean canInherit)
    {
        this.canInherit = canInherit;
    }

    /**
     * @param reducedPermissions true if only a reduced amount of permissions should be allowed to use
     */
    public void setShowReducedPermissions(boolean reducedPermissions)
    {
        this.reducedPermissions = reducedPermissions;
    }

    /**
     * @param isInLink true if the entry is in a link
     */
    public void setInLink(boolean isInLink)
    {
        this.isInLink = isInLink;
    }

    /**
     * @param parentLinkID the id of the parent link
     */
    public void setParentLinkID(String parentLinkID)
    {
        this.parentLinkID = parentLinkID;
    }

    /**
     * @return the label for displaying if there are different permissions for users or groups 
     */
    public @Nullable String getMixedLabelOnEntry()
    {
        return mixedLabelOnEntry;
    }

    /**
     * @return the label for displaying if there are different permissions for users or groups from the parent entry
     */
    public String getMixedLabelOnInherit()
    {
        return mixedLabelOnInherit;
    }

    /**
     * @param readOnly true if permissions are readonly
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * @return the list of users with their permissions for the parent entry of the entry
     */
    public List<PermissionsEntry> getUserPermissionsInherited()
    {
        return usersInherit;
    }

    /**
     * @return the list of groups with their permissions for the parent entry of the entry
     */
    public List<PermissionsEntry> getGroupPermissionsInherited()
    {
        return groupsInherit;
    }

}
