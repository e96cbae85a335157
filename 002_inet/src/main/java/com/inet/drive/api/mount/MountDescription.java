package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.authentication.AccessForbiddenException;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.server.oauth.OAuthConfig;
import com.inet.drive.server.oauth.OAuthProvider;
import com.inet.drive.server.persistence.DriveAdministration;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.NameValidator;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Description of a mount. A user can create many mounts and eack have a description which define how the data are
 * loaded.
 */
@JsonData
@InternalApi
public class MountDescription {

    /**
     * Value of the refresh token attribute
     */
    public static final String REFRESH_TOKEN = "refreshToken";

    /**
     * Transient, so it is not written by save(). It is filled lazily by getProviderInstance.
     */
    private transient MountProvider<?> mountProvider;

    private String name;

    private String id;

    private GUID userID;

    private @Nonnull
    String provider;

    private long modified;

    private Map<String, String> providerConfig;

    /**
     * New mount description
     */
    private MountDescription() {

    }

    /**
     * Create a new MountDescription
     *
     * @param provider          ExtensionName of the mount provider plugin (possible values can be obtained with
     *                          {@link MountManager#PROVIDERS})
     * @param providerConfig    Map for the mount provider to store in the configuration
     * @param userID            of the mount description owner
     * @param name              editable name of this mounts
     */
    protected MountDescription(@Nonnull String provider, Map<String, String> providerConfig, @Nonnull GUID userID, String name) {
        this.provider = provider;
        this.providerConfig = providerConfig;
        this.userID = userID;
        // A fresh GUID per description. It is also the persistence key suffix and both crypto
        // arguments in save and load, so it must not change after the first save.
        this.id = GUID.generateNew().toString();
        this.name = name;
    }

    /**
     * @return configuration of the mount-provider.
     */
    public @Nonnull
    Map<String, String> getProviderConfig() {
        // Non-owners who are not administrators get AccessForbiddenException before anything is
        // read from persistence.
        checkAccess();
        // Reloads from persistence on every call and replaces the in-memory map with the stored
        // one. A stored value can therefore override unsaved changes.
        load();
        // Never returns null. When nothing is stored, an empty map is created, but it is not
        // persisted here.
        if (providerConfig == null) {
            providerConfig = new HashMap<>();
        }
        return providerConfig;
    }

    public long getModified() {
        return modified;
    }

    private void checkAccess() {
        // Administrators and the owner of the description pass. Every other current user is
        // rejected.
        if (!DriveAdministration.isAdministrator(UserManager.getInstance().getCurrentUserAccount()) && !userID.equals(UserManager.getInstance()
                                                                                               .getCurrentUserAccountID())) {
            throw new AccessForbiddenException("Only the owner can access to the connection information.");
        }
    }

    private @Nonnull
    MountProvider<?> getProviderInstance() {
        // Cached after the first successful lookup. While the provider plugin is missing, each
        // call throws a ClientMessageException.
        if (mountProvider == null) {
            MountProvider<?> mountProvider = MountManager.getProvider(provider);
            if (mountProvider == null) {
                throw new ClientMessageException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.missingplugin", provider), true);
            }
            this.mountProvider = mountProvider;
        }
        return mountProvider;
    }

    /**
     * @return DriveEntry as root of the mount
     */
    public @Nonnull
    DriveEntry getRoot() {
        return new MountRootDriveEntry(this);
    }

    public @Nonnull
    String getProvider() {
        return provider;
    }

    /**
     * Create an OAuthConfig instance. If provided the mount use OAuth for authentication this method can be used to
     * manage the token. A changed refresh token is stored in the provider config.
     *
     * @param provider The OAuth provider config class defined by the extension
     * @return OAuthConfig
     */
    public @Nonnull
    OAuthConfig getOAuthConfig(OAuthProvider<?> provider) {
        Map<String, String> providerConfig = getProviderConfig();
        // Callback handed to OAuthConfig. It writes the refresh token into this same config map
        // and persists the whole description.
        Consumer<OAuthConfig> storeConfig = oAuthConfig -> {
            this.providerConfig.put(REFRESH_TOKEN, oAuthConfig.getRefreshToken());
            save();
        };
        String refreshToken = providerConfig.get(REFRESH_TOKEN);
        return new OAuthConfig(provider, refreshToken, storeConfig);
    }

    /**
     * Resolve the root of the mount
     *
     * @param parent the link (path) which point to the mount. null eq /
     * @return null if the path is not exists
     */
    public @Nullable
    DriveEntry resolve(@Nullable LinkDriveEntry parent) {
        return resolve(parent, "/");
    }

    /**
     * Resolve a path to a subentry of the mount
     *
     * @param parent   the link (path) which point to the mount. null eq /
     * @param pathOrID path or id of the entry to resolve
     * @return null if the path is not exists
     */
    public @Nullable
    DriveEntry resolve(@Nullable DriveEntry parent, @Nonnull String pathOrID) {
        return resolve(parent, "/", pathOrID);
    }

    /**
     * Resolve a path to a subentry of the mount
     *
     * @param parent        the link (path) which point to the mount. null eq /
     * @param firstPathOrID first path or id given to the provider
     * @param pathOrID      path or id of the entry to resolve
     * @return null if the path is not exists, a broken entry if the mount fails
     */
    public @Nullable
    DriveEntry resolve(@Nullable DriveEntry parent, @Nonnull String firstPathOrID, @Nonnull String pathOrID) {
        //check the absolute path
        if (parent != null) {
            // The mount feature of the parent is read in a privileged scope, independent of the
            // current user's rights.
            try (UserAccountScope userAccountScope = UserAccountScope.createPrivileged()) {
                Mount mount = parent.getFeature(DriveEntry.MOUNT);
                // A parent that is in no mount or in another mount yields null, not a broken
                // entry.
                if (mount == null || !mount.getDescription().getID().equals(getID())) { // Check if the parent is in our mount
                    return null;
                }
            }
        }

        //check the permission
        try {
            // Internal persistence and sharing providers skip the check. All other providers need
            // DRIVE_MOUNT_PERMISSION and the provider's own permission for the owner of the
            // description, not for the current user.
            MountProvider<?> provider = getProviderInstance();
            // Check permissions
            if ("PERSISTENCE_PROVIDER".equals(provider.getExtensionName()) || "sharing".equals(
                    provider.getExtensionName())) {
                //no permission check for the internal and the sharing provider
            } else if (!SystemPermissionChecker.hasAnyPermission(getUserID(), DrivePermission.DRIVE_MOUNT_PERMISSION)
                    || !provider.userHasPermission(getUserID())) {
                Permission[] requiredPermissions = provider.getRequiredPermissions();
                String providerName = provider.getDisplayName();
                String reason;
                // Only the first required permission is named in the message. Without one, the
                // general message is used.
                if (requiredPermissions != null && requiredPermissions.length > 0 && requiredPermissions[0] != null) {
                    reason = requiredPermissions[0].getDisplayName();
                    throw new AccessDeniedException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.permission.mount", reason,
                                                                                  providerName));
                } else {
                    throw new AccessDeniedException(DrivePlugin.MSG_SERVER.getMsg("drive.mount.permission.general",
                                                                                  providerName));
                }
            }
            return provider.resolve(parent, this, firstPathOrID, pathOrID);
        } catch (Throwable th) {
            // Failures of the internal and sharing providers propagate. For every other provider
            // any Throwable, including the AccessDeniedException above, is returned as a
            // BrokenMountDriveEntry.
            if (getProvider().equals("PERSISTENCE_PROVIDER") || getProvider().equals("sharing")) {
                throw th;
            }
            return new BrokenMountDriveEntry(th);
        }
    }

    /**
     * Return name to display for this mount.
     *
     * @return the name of the mount
     */
    public @Nonnull
    String getName() {
        // The name can be null after JSON loading or construction, so callers get an empty string
        // instead.
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * @return the name of the provider
     */
    public @Nonnull
    String getProviderName() {
        try {
            return getProviderInstance().getDisplayName();
        } catch (Exception ex) {
            return provider;
        }
    }

    /**
     * @return the global unique id of the mount
     */
    public @Nonnull
    GUID getID() {
        // An id that GUID.valueOf does not parse yields a placeholder GUID instead of null.
        GUID result = GUID.valueOf(id);
        return result == null ? new GUID("invalid") : result;
    }

    /**
     * @return the user id of the mount
     */
    public @Nonnull
    GUID getUserID() {
        return userID;
    }

    /**
     * Set the name of the mount and persist the changes.
     *
     * @param name to set
     * @throws DriveOperationConflictException if the name is not valid for the user account.
     */
    public void setName(String name) throws DriveOperationConflictException {
        // An unchanged name returns before the access check, without saving and without an event.
        if (Objects.equals(this.name, name)) {
            return;
        }
        checkAccess();
        String oldName = this.name;
        // Names of the internal provider are not validated.
        if (!provider.equals("PERSISTENCE_PROVIDER")) {
            NameValidator.getInstance().validate(name, true, null, false);
        }
        this.name = name;
        this.modified = System.currentTimeMillis();
        save();
        // Observers receive both the old and the new name, keyed by the root entry ID.
        DriveProvider.getDrive()
                       .notifyObservers(DriveObserver.EventType.MODIFIED,
                                        new DriveObserver.EventType.MetaDataChange(getRoot().getID(), MetaData.NAME,
                                                                                 oldName, name));
    }

    /**
     * Set a new name without observer progress.
     *
     * @param name the new mount name
     */
    public void setNameSilent(String name) {
        // No access check, no validation, no modified timestamp and no observer event. It only
        // persists.
        this.name = name;
        save();
    }

    /**
     * Set the config for the provider implementation. After a change the provider will clear his cash.
     *
     * @param providerConfig for the mount
     */
    public void setProviderConfig(Map<String, String> providerConfig) {
        checkAccess();
        this.providerConfig = providerConfig;
        this.modified = System.currentTimeMillis();
        // The new config is persisted before the provider cache is cleared and the mount
        // resynchronized.
        save();
        getProviderInstance().clearCache(this);
        try {
            Synchronization sync = getRoot().getFeature(DriveEntry.SYNCHRO);
            if (sync != null) {
                sync.synchronize();
            }
        } catch (Throwable ex) {
            // A failed resynchronization is only logged at debug level. The REFRESH event is still
            // sent.
            DrivePlugin.LOGGER.debug("Could not clear the cache for the connection setting " + getID());
        }
        DriveProvider.getDrive().notifyObservers(DriveObserver.EventType.REFRESH, getID());
    }

    @Override
    public @Nonnull
    String toString() {
        return "MountDescription{" + "name='" + name + '\'' + ", id=" + id + ", userID=" + userID + ", provider='" + provider + '\'' + '}';
    }

    /**
     * write the description as encrypted json into persistence
     */
    void save() {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve(getLockKey());
        try (ServerLock lock = Persistence.getRecoveryEnabledInstance()
                .getWriteLock(getLockKey(), 200)) {
            // The id serves as both crypto arguments. MountManager.loadMountDescription decrypts
            // with the same values, so both places must change together.
            entry.getCryptoInstance(id.toCharArray(), id.getBytes(StandardCharsets.UTF_8))
                    .setString(new Json().toJson(this));
        }
    }

    /**
     * Load the configuration of the Description from persistence
     */
    void load() {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve(getLockKey());
        try (ServerLock readLock = Persistence.getRecoveryEnabledInstance().getReadLock(getLockKey(), 200)) {
            String value = entry.getCryptoInstance(id.toCharArray(), id.getBytes(StandardCharsets.UTF_8)).getString();
            if (value != null) {
                // Only providerConfig is taken from the stored JSON. Name, modified and other
                // in-memory fields stay as they are.
                MountDescription tempI = new Json().fromJson(value, MountDescription.class);
                providerConfig = tempI.providerConfig;
            }
        }
    }

    /**
     * delete the description of the mount
     */
    void delete() {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve(getLockKey());
        try (ServerLock lock = Persistence.getRecoveryEnabledInstance()
                .getWriteLock(getLockKey(), 200)) {
            entry.deleteValue();
        }
    }

    private @Nonnull String getLockKey() {
        // This is the same prefix that MountManager.reset enumerates and loadMountDescription
        // reads.
        return "/drive/mountmanager/" + id;
    }
}
