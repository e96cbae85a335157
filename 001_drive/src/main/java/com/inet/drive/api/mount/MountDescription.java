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
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.webgui.server.DriveHolder;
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
 * An mount description is a entry between the main drive and a mount drive entry structure.
 */
@JsonData
@InternalApi
public class MountDescription {

    /**
     * This value could be used to store the refresh token with {@link #getOAuthConfig(OauthMountProvider)}
     */
    public static final String REFRESH_TOKEN = "refreshToken";

    /**
     * Cached result of getProviderInstance; marked transient because it is derived from the
     * provider name.
     */
    private transient MountProvider<?> mountProvider;

    private String name;

    private String id;

    private GUID userID;

    @Nonnull
    private String provider;

    /**
     * Updated by setName and setProviderConfig.
     */
    private long modified; // timestamp of the last change

    private Map<String, String> providerConfig;

    /**
     * No-argument constructor for creating instances from stored JSON.
     */
    @SuppressWarnings("unused")
    private MountDescription() {

    }

    /**
     * Create a new instance with the corresponding provider informations.
     *
     * @param provider is the provider name for the provider implementation corresponding to a
     *            {@link com.inet.drive.api.mount.MountManager#getProvider(String)}
     * @param providerConfig the provider configuration
     * @param userID that is required for rights and persistence
     * @param name the name of the description
     */
    protected MountDescription( @Nonnull String provider, Map<String, String> providerConfig, @Nonnull GUID userID,
                                String name ) {
        this.provider = provider;
        this.providerConfig = providerConfig;
        this.userID = userID;
        // A fresh GUID string per description; save also uses it as the persistence key and as the
        // crypto password and salt.
        this.id = GUID.generateNew().toString();
        this.name = name;
    }

    /**
     * @return the provider specific configuration to get access to the storage
     */
    public @Nonnull Map<String, String> getProviderConfig() {
        // Only the owner or a privileged account passes; others get AccessForbiddenException
        // before anything is loaded.
        checkAccess();
        // Reloads the config from persistence on every call, so changes saved by another instance
        // are seen.
        load();
        // Never returns null; a missing config becomes an empty map kept in the field, so puts by
        // callers such as getOAuthConfig land in this instance.
        if (providerConfig == null) {
            providerConfig = new HashMap<>();
        }
        return providerConfig;
    }

    /**
     * @return epoch time stamp when this entry last changed
     */
    public long getModified() {
        return modified;
    }

    /**
     * Passes for privileged accounts or when the current user is the owner; otherwise throws.
     */
    private void checkAccess() {
        if (!PersistencePermissionChecker.isPrivilegedAccount(UserManager.getInstance().getCurrentUserAccount())
                && !userID.equals(UserManager.getInstance().getCurrentUserAccountID())) {
            throw new AccessForbiddenException("Only the owner can access to the connection information.");
        }
    }

    /**
     * Looked up once and cached; throws ClientMessageException when no plugin supplies the named
     * provider.
     */
    private @Nonnull MountProvider<?> getProviderInstance() {
        if (this.mountProvider == null) {
            MountProvider<?> p = MountManager.getProvider(provider);
            if (p == null) {
                throw new ClientMessageException(
                    DrivePlugin.MSG_SERVER.getMsg("drive.mount.missingplugin", provider), true);
            }
            this.mountProvider = p;
        }
        return mountProvider;
    }

    /**
     * @return the root of the corresponding provider instance
     */
    public @Nonnull DriveEntry getRoot() {
        return new MountRootEntry(this);
    }

    /**
     * Get the name of the provider to get access to the storage
     *
     * @return the provider name
     * @see MountManager#getProvider(String)
     */
    public @Nonnull String getProvider() {
        return provider;
    }

    /**
     * Create an {@link OauthHttpClient} with a persistence for a refreshToken for a {@link OauthMountProvider}
     *
     * @param oauthProvider the client
     * @return an initialized OauthHttpClient
     */
    public @Nonnull OauthHttpClient getOAuthConfig( OauthMountProvider<?> oauthProvider ) {
        Map<String, String> config = getProviderConfig();
        // Handed to the client: stores the client's token key as the refresh token and persists
        // the whole description.
        Consumer<OauthHttpClient> consumer = oauthConfig -> {
            (providerConfig != null ? providerConfig : config).put(REFRESH_TOKEN, oauthConfig.getTokenKey());
            save();
        };
        // Null until a refresh token has been stored.
        String refreshToken = config.get(REFRESH_TOKEN);
        return new OauthHttpClient(oauthProvider, refreshToken, consumer);
    }

    /**
     * Resolve a {@link DriveEntry} in the mounted persistence
     *
     * @param parent is the parent reference
     * @return the new entry
     */
    public @Nullable DriveEntry resolve( @Nullable LinkDriveEntry parent ) {
        return resolve(parent, "/");
    }

    /**
     * Resolve a {@link DriveEntry} in the current persistence
     *
     * @param parent is the parent reference
     * @param pathOrID is the relative path to the parent entry
     * @return the new entry
     */
    public @Nullable DriveEntry resolve( @Nullable DriveEntry parent, @Nonnull String pathOrID ) {
        // Uses "/" as the first ID, so pathOrID is resolved from the mount root.
        return resolve(parent, "/", pathOrID);
    }

    /**
     * Resolve a {@link DriveEntry} in the current persistence.
     * This method checks the permissions of the owner before the request is forwarded to
     * {@link MountProvider#resolve(DriveEntry, MountDescription, String, String)}
     *
     * @param parent is the parent reference that must be mounted with this description
     * @param id the first path or id to resolve from
     * @param pathOrID is a relative path to the parent entry
     * @return the new entry
     */
    public @Nullable DriveEntry resolve( @Nullable DriveEntry parent, @Nonnull String id,
                                         @Nonnull String pathOrID ) {
        // The parent's mount feature is read in a privileged scope, independent of the current
        // user's rights; a parent mounted by another description yields null.
        if (parent != null) {
            try (UserAccountScope uas = UserAccountScope.createPrivileged()) {
                Mount mountFeature = parent.getFeature(DriveEntry.MOUNT);
                if (mountFeature == null || !mountFeature.getDescription().getID().equals(this.getID())) {
                    return null;
                }
            }
        }
        try {
            MountProvider<?> p = this.getProviderInstance();
            // The internal providers "PERSISTENCE_PROVIDER" and "sharing" skip the permission
            // check.
            if (!"PERSISTENCE_PROVIDER".equals(p.getExtensionName()))
                if (!"sharing".equals(p.getExtensionName())) {
                    // The owner, not the current user, needs both the drive mount permission and
                    // one of the provider's required permissions.
                    if (!SystemPermissionChecker.hasAnyPermission(this.getUserID(), DrivePermission.DRIVE_MOUNT_PERMISSION)
                            || !p.userHasPermission(this.getUserID())) {
                        Permission[] requiredPermissions = p.getRequiredPermissions();
                        String name = p.getDisplayName();
                        // Without a usable first required permission, the general message is used;
                        // otherwise that permission is named.
                        if (requiredPermissions == null || requiredPermissions.length <= 0
                                || requiredPermissions[0] == null) {
                            throw new AccessDeniedException(
                                DrivePlugin.MSG_SERVER.getMsg("drive.mount.permission.general", name));
                        }
                        String permissionDisplayName = requiredPermissions[0].getDisplayName();
                        throw new AccessDeniedException(
                            DrivePlugin.MSG_SERVER.getMsg("drive.mount.permission.mount", permissionDisplayName, name));
                    }
                }
            return p.resolve(parent, this, id, pathOrID);
        } catch (Throwable th) {
            // internal providers rethrow the error instead of returning a broken entry
            if (getProvider().equals("PERSISTENCE_PROVIDER")
                    || getProvider().equals("sharing")) {
                // Allowed to rethrow Throwable because the try block throws no checked exceptions.
                throw th;
            }
            // Every other failure, including the AccessDeniedException above, is returned as a
            // broken entry instead of being thrown.
            return new BrokenMountDriveEntry(th);
        }
    }

    /**
     * @return the name of this mounted entry
     */
    public @Nonnull String getName() {
        // Never null.
        return name == null ? "" : name;
    }

    /**
     * @return the name of the provider on initialisation or default:the name of the provider id
     */
    public @Nonnull String getProviderName() {
        try {
            return this.getProviderInstance().getDisplayName();
        } catch (Exception e) {
            // Falls back to the raw provider name when no provider is installed, since
            // getProviderInstance throws then.
            return provider;
        }
    }

    /**
     * @return the id of this entry
     */
    public @Nonnull GUID getID() {
        GUID guid = GUID.valueOf(id);
        // An unparseable id gives a GUID built from "invalid" instead of null.
        return guid == null ? new GUID("invalid") : guid;
    }

    /**
     * @return the user that had created this entry. This is also the user that have access to the corresponding drive
     *         storage.
     */
    public @Nonnull GUID getUserID() {
        return userID;
    }

    /**
     * rename the description entry
     *
     * @param name the new name
     */
    public void setName( String name ) throws DriveOperationConflictException {
        // An unchanged name returns before the access check: nothing is saved and no event is
        // sent.
        if (Objects.equals(this.name, name)) {
            return;
        }
        checkAccess();
        String oldName = this.name;
        // skip rename check for internal provider
        if (!provider.equals("PERSISTENCE_PROVIDER")) {
            DrivePersistenceUtils.getDriveRootFolder().checkNameConflict(name, true, null, false);
        }
        this.name = name;
        // Order: set name and timestamp, persist, then notify observers with the old and new
        // names.
        modified = System.currentTimeMillis();
        save();
        DriveHolder.getDrive().notifyObservers(DriveObserver.EventType.MODIFIED,
                                               new DriveObserver.EventType.MetaDataChange(getRoot().getID(), MetaData.NAME, oldName,
                                                                            name));

    }

    /**
     * Silent rename the mount description without sending an update. This must only silently used to migrate names to
     * used charset of the server
     *
     * @param name the new name
     */
    public void setNameSilent( String name ) {
        // No access check, no timestamp change and no observer event.
        this.name = name;
        save();
    }

    /**
     * Change the drive provider configuration.
     *
     * @param providerConfig new config
     */
    public void setProviderConfig( Map<String, String> providerConfig ) {
        checkAccess();
        this.providerConfig = providerConfig;
        modified = System.currentTimeMillis();
        save();
        // Runs after save, so the next connection uses the new config.
        getProviderInstance().clearCache(this);
        try {
            DriveEntry entry = getRoot();
            Synchronization sync = entry.getFeature(DriveEntry.SYNCHRO);
            if (sync != null) {
                sync.synchronize();
            }
        } catch (Throwable r) {
            DrivePlugin.LOGGER.debug("Could not clear the cache for the connection setting " + getID());
        }
        DriveHolder.getDrive().notifyObservers(DriveObserver.EventType.REFRESH, getID());
    }

    @Override
    public @Nonnull String toString() {
        return "MountDescription{" + "name='" + name + '\'' + ", id=" + id + ", userID=" + userID
            + ", provider='" + provider + "'}";
    }

    void save() {
        // Stored encrypted as the JSON of the whole description, under the same lock key that
        // delete uses.
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve(getLockKey());
        try (ServerLock lock =
                Persistence.getRecoveryEnabledInstance().getWriteLock(getLockKey(), 200)) {
            entry.getCryptoInstance(id.toCharArray(), id.getBytes(StandardCharsets.UTF_8)).setString(new Json().toJson(this));
        }
    }

    void load() {
        // Only providerConfig is taken from the stored copy; all other fields stay as they are.
        MountDescriptionLoader.load(id, r -> this.providerConfig = r.providerConfig);
    }

    void delete() {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve(getLockKey());
        try (ServerLock lock =
                Persistence.getRecoveryEnabledInstance().getWriteLock(getLockKey(), 200)) {
            entry.deleteValue();
        }
    }

    private @Nonnull String getLockKey() {
        // One persistence entry per description below "/drive/mountmanager/"; reset lists the
        // children of that folder.
        return "/drive/mountmanager/" + id;
    }

}
