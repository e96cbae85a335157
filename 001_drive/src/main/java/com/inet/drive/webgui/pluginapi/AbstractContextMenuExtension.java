package com.inet.drive.webgui.pluginapi;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base implementation for {@link ContextMenuExtension}
 */
@InternalApi
public abstract class AbstractContextMenuExtension implements ContextMenuExtension {

    @Nonnull
    private String extensionName;

    @Nonnull
    private String actionKey;
    private int priority;

    private List<String> implicitPermissions;

    /**
     * @param extensionName name of this extension
     * @param actionKey the action key
     * @param priority       priority for the sort order
     * @param implicitPermissions ids of permissions that are implicitly granted for this action, may be null
     */
    public AbstractContextMenuExtension(@Nonnull String extensionName, @Nonnull String actionKey, int priority, String... implicitPermissions) {
        this.extensionName = extensionName;
        this.actionKey = actionKey;
        this.priority = priority;
        // The list is null only if null is passed explicitly. A call with no permissions gives an
        // empty list. The list is wrapped as read-only so callers cannot change it.
        this.implicitPermissions = implicitPermissions != null ? Collections.unmodifiableList(Arrays.asList(implicitPermissions)) : null;
    }

    /**
     * Returns the action key
     *
     * @return the action key
     */
    @Override
    public String getActionKey() {
        return actionKey;
    }

    /**
     * Returns the name of this extension.
     *
     * @return the name
     */
    @Override
    public @Nonnull String getExtensionName() {
        return extensionName;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * @param driveEntry to check
     * @return true, if the entry is a user Home folder
     */
    protected boolean isUserHomeFolder(DriveEntry driveEntry) {
        // The name must equal "Home" exactly; the comparison is case-sensitive.
        if (driveEntry.hasFeature(Folder.class) && driveEntry.hasFeature(MetaData.class) && "Home".equals(driveEntry.getName())) {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // With no current user, any folder that matches the checks above counts as a home
            // folder.
            if (currentUser == null) {
                return true;
            }

            GUID idCurrentUser = currentUser.getID();
            // skip the privileged account
            if (!UserManager.PRIVILEGED_ACCOUNT_ID.equals(idCurrentUser)) {
                String homeFolderID = DriveUtils.getHomeFolderID(currentUser);
                return driveEntry.getID().equals(homeFolderID);
            }
        }
        return false;
    }

    @Override
    public List<String> getImplicitPermissions(@Nonnull DriveEntry driveEntry) {
        // Implicit permissions are granted only when the extension is actually shown for the
        // entry, as either normal or defaultAction.
        if (addForEntry(driveEntry) != AddType.none) {
            return implicitPermissions;
        }
        return null;
    }

}
