package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.persistence.NameValidator;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the mount descriptions of all users.
 */
@InternalApi
public class MountManager {

    private static MountManager instance;

    /**
     * Exception to throw if the IO on the target endpoint failed by the mount process
     */
    public static class MountIOException extends DriveIOException {

        /**
         * Instance constructor
         *
         * @param msg for the exception
         */
        public MountIOException(String msg) {
            super(msg);
        }
    }

    /**
     * Exception to indicate that a user try to get the mount description from a other user
     */
    public static class MountOwnerException extends DriveIOException {

        public MountOwnerException(String userID) {
            super(DrivePlugin.MSG_SERVER.getMsg("provider.notConnection.otherUser", userID));
        }

        public MountOwnerException(String path, String userID) {
            super(DrivePlugin.MSG_SERVER.getMsg("provider.notConnection.owner", path, userID));
        }
    }

    /**
     * Exception to indicate that a broken link was requested. The link can not resolved to any entry and not to a
     * mount.
     */
    public static class MountLinkException extends DriveIOException {

        public MountLinkException(String link) {
            super(link);
        }
    }

    /**
     * Exception for a failure of a mount with the given message.
     */
    public static class MountDriveException extends DriveIOException {

        public MountDriveException(String link) {
            super(link);
        }
    }

    /**
     * Store all mount providers by their extension name.
     */
    public static final Map<String, MountProvider> PROVIDERS =
                                                             ServerPluginManager.getInstance().get(MountProvider.class)
                                                                     .stream().collect(Collectors.toMap(NamedExtension::getExtensionName,
                                                                                                        Function.identity()));

    /**
     * Get a provider instance
     *
     * @param providerExtensionName one provider extension name of plugins with mountProvider extension
     * @return a provider instance
     */
    @SuppressWarnings({"rawtypes"})
    public static @Nullable MountProvider<?> getProvider(String providerExtensionName) {
        // On a cache miss the plugin is looked up by name and added to PROVIDERS. Any exception
        // from that lookup leaves the result null.
        MountProvider provider = PROVIDERS.get(providerExtensionName);
        if (provider == null) {
            try {
                provider =
                         ServerPluginManager.getInstance().getSingleInstanceByName(MountProvider.class,
                                                                                   providerExtensionName, false);
                PROVIDERS.put(providerExtensionName, provider);
            } catch (Exception e) {
                //nothing to catch
            }
        }
        return provider;
    }

    /**
     * Assign a the server drive implementation after creation to the MountManager. Can be also Null, then the
     * default drive is used.
     *
     * @param drive which use the MountManager
     */
    public void setDrive(Drive drive) {
        this.drive = drive;
    }

    private ServerDrive getServerDrive() {
        // Without an assigned drive, the default drive from DriveProvider is used. Either one must
        // be a ServerDrive, or the cast fails.
        return drive == null ? (ServerDrive)DriveProvider.getDrive() : (ServerDrive)drive;
    }

    /**
     * @return Singleton of the mount manager
     */
    public static synchronized MountManager getInstance() {
        // Created on the first call. The constructor runs reset, which loads every stored
        // description.
        if (instance == null) {
            instance = new MountManager();
        }
        return instance;
    }

    /**
     * Clear all cached data and reload the persistence information about the mount descriptions and link id's from
     * persistence
     */
    public void reset() {
        // Caches are cleared before reloading, so descriptions that existed only in memory are
        // dropped.
        userMountIDs.clear();
        descriptions.clear();
        descriptionMountIDs.clear();

        //recover from persistence
        for (PersistenceEntry p : Persistence.getRecoveryEnabledInstance().resolve("/drive/mountmanager/")
                .getChildren()) { // mount descriptions
            // Each child name is parsed as a mount id. loadMountDescription returns null for a
            // null id, and such entries are skipped.
            MountDescription md = loadMountDescription(GUID.valueOf(p.getName()));
            if (md != null) {
                addMountsID(md.getID(), md.getName());
                descriptions.put(md.getID(), md);
                // The user's id set is loaded once per reset and then rewritten with this id
                // added. Descriptions found in storage are thereby restored to the user's list.
                Set<GUID> userIDs = userMountIDs.get(md.getUserID().toString());
                if (userIDs == null) {
                    userIDs = loadUserMountIDs(md.getUserID());
                    userMountIDs.put(md.getUserID().toString(), userIDs);
                }
                userIDs.add(md.getID());
                saveUserMountIDs(md.getUserID());
            }
        }
    }

    //caches
    private final ConcurrentHashMap<String, Set<GUID>> userMountIDs = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<GUID, MountDescription> descriptions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<GUID, List<String>> descriptionMountIDs = new ConcurrentHashMap<>();
    private Drive drive;

    MountManager() {
        reset();
    }

    /**
     * Get a read-only copy of the mountIDs for the description.
     *
     * @param mID of the mount description
     * @return list of mount id's
     */
    public @Nonnull
    List<String> getMountsIDForDescriptionID(@Nonnull GUID mID) {
        List<String> l = descriptionMountIDs.get(mID);
        // Returns a copy, so callers may modify it. An unknown id gives an empty list.
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /**
     * Add a mountID for given description
     *
     * @param descriptionID id of the description
     * @param mountID       of the mount
     */
    public void addMountsID(GUID descriptionID, String mountID) {
        // Duplicates are kept, and each one needs its own removeMountsID call.
        descriptionMountIDs.computeIfAbsent(descriptionID, l -> new ArrayList<>()).add(mountID);
    }

    /**
     * Remove a mountID for given description
     *
     * @param descriptionID id of the description
     * @param mountID       of the mount
     */
    public void removeMountsID(@Nonnull GUID descriptionID, String mountID) {
        List<String> l = descriptionMountIDs.get(descriptionID);
        if (l != null) {
            // List.remove drops one occurrence. The key is removed once its list becomes empty.
            l.remove(mountID);
            if (l.isEmpty()) {
                descriptionMountIDs.remove(descriptionID);
            }
        }
    }

    /**
     * Add a description of the internal provider. To store some user based parameters
     *
     * @param userID of the user account
     * @return the internal description
     * @throws DriveOperationConflictException declared by {@link #addMountDescription(String, Map, GUID, String)}
     */
    public MountDescription addInternalDescription(@Nonnull GUID userID) throws DriveOperationConflictException {
        // Internal descriptions get an empty name, and addMountDescription skips name validation
        // for them.
        return addMountDescription("PERSISTENCE_PROVIDER", new HashMap<>(), userID, "");
    }

    /**
     * Create a new mount description for the given extension name.
     *
     * @param provider extension name of the plugin of the provider
     * @param providerConfig configuration for the mount instance
     * @param userID of the user account
     * @param name of the mount which will also the display name
     * @return the mount
     * @throws DriveOperationConflictException if the name is not valid for the user account.
     */
    public MountDescription addMountDescription(@Nonnull String provider,
                                                Map<String, String> providerConfig,
                                                @Nonnull GUID userID,
                                                String name) throws DriveOperationConflictException {

        // Internal and sharing descriptions skip the name rules. Other names must be non-blank,
        // contain no slash and pass NameValidator.
        if (!provider.equals("PERSISTENCE_PROVIDER") && !provider.equals("sharing")) {
            if(name.isBlank() || name.contains("/")) {
                throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.invalidname",
                                                                                  name));
            }
            NameValidator.getInstance().validate(name, true, null, false);
        }

        MountDescription description = new MountDescription(provider, providerConfig, userID, name);
        // Persisted before it is cached or added to the user set, so a failing save leaves no
        // cache entry.
        description.save();
        descriptions.put(description.getID(), description);
        Set<GUID> userIDs = userMountIDs.get(userID.toString());
        if (userIDs == null) {
            userIDs = loadUserMountIDs(userID);
            userMountIDs.put(userID.toString(), userIDs);
        }
        userIDs.add(description.getID());

        saveUserMountIDs(userID);
        getServerDrive().notifyObservers(DriveObserver.EventType.CREATED, description.getRoot());
        return description;
    }

    /**
     * Remove the mount description. Additionally old mount points which uses the mountDescription are also removed.
     *
     * @param mountDescription to remove
     */
    public void removeMountDescription(MountDescription mountDescription) {
        GUID mountID = mountDescription.getID();
        GUID userID = mountDescription.getUserID();

        Set<GUID> tmpUserMountIDs = userMountIDs.get(userID.toString());
        if (tmpUserMountIDs != null) {
            tmpUserMountIDs.remove(mountID);
        }
        // Iterates over a copy, because removeMountsID changes the underlying list.
        for (String id : getMountsIDForDescriptionID(mountID)) {
            removeMountsID(mountID, id);
            try {
                deleteEntryWithRetry(id, 0);
            } catch (DriveOperationConflictException oce) {
                String errorMsg = "";
                for (DriveOperationConflictException.SingleEntryConflict con : oce.getConflicts()) {
                    errorMsg += con.getExistingEntryID() + " - " + con.getConflict() + "\n";
                }
                DrivePlugin.LOGGER.warn("Couldn't delete link with the id " + id + "\nProblem by delete was " + errorMsg);
            }
        }
        // The user set is written without this mount before the description itself is deleted from
        // persistence.
        saveUserMountIDs(userID);
        descriptions.remove(mountID);
        mountDescription.delete();
        getServerDrive().notifyObservers(DriveObserver.EventType.REMOVED,
                                         new DriveObserver.EventType.RemoveEvent(DriveIDUtils.getMountRootID(mountID), null, mountDescription.getName()));
    }

    /**
     * Retries on a conflict with retryCount 0 to 10, which is 11 attempts with 10 ms pauses,
     * before rethrowing. An interrupt during the pause is swallowed and the retry continues.
     */
    private void deleteEntryWithRetry(String id, int retryCount) throws DriveOperationConflictException {
        // Resolves and deletes in a privileged scope, independent of the current user's rights.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            DriveEntry linkToDelete = getServerDrive().resolve(id);
            if (linkToDelete != null) {
                linkToDelete.delete(null);
            }
        } catch (DriveOperationConflictException oce) {
            if (retryCount >= 10) {
                throw oce;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //nothing to catch
            }
            deleteEntryWithRetry(id, retryCount + 1);
        }

    }

    /**
     * Get all mount descriptions of a user.
     *
     * @param userID id of the user
     * @return all mount descriptions of the user, empty if userID is null
     */
    public @Nonnull
    List<MountDescription> getMountDescriptions(@Nullable GUID userID) {
        // Collected in a HashSet, so the order of the returned list is not defined.
        Set<MountDescription> mounts = new HashSet<>();
        if (userID != null) {
            for (GUID mountID : getMountIDsForUser(userID)) {
                MountDescription d = getMountDescription(mountID);
                if (d != null) {
                    mounts.add(d);
                }
            }
        }

        return new ArrayList<>(mounts);
    }

    /**
     * @param mountID the id of the mount description
     * @return Mount description on mount id
     */
    public @Nullable
    MountDescription getMountDescription(GUID mountID) {
        if (mountID == null) {
            return null;
        }
        // On a cache miss the description is loaded from persistence. A found description is
        // cached; a missing one is not.
        MountDescription mountDescription = descriptions.get(mountID);
        if (mountDescription == null) {
            mountDescription = loadMountDescription(mountID);
            if (mountDescription != null) {
                descriptions.put(mountID, mountDescription);
            }
        }
        return mountDescription;
    }

    private @Nonnull
    Set<GUID> getMountIDsForUser(GUID userID) {
        if (userMountIDs.get(userID.toString()) == null) {
            Set<GUID> ids = loadUserMountIDs(userID);
            userMountIDs.put(userID.toString(), ids);
        }
        return loadUserMountIDs(userID);
    }

    /**
     * Return all mount descriptions for all users.
     *
     * @return all mount descriptions
     */
    public List<MountDescription> getAllMountDescriptions() {
        // Returns only cached descriptions, copied into a new list.
        return new ArrayList<>(descriptions.values());
    }

    private void saveUserMountIDs(@Nonnull GUID userID) {
        PersistenceEntry e = Persistence.getRecoveryEnabledInstance().resolve("/drive/mountmanager/user/" + userID);
        Set<GUID> ids = userMountIDs.get(userID.toString());
        // An empty or missing set deletes the stored entry instead of writing an empty list.
        if (ids != null && !ids.isEmpty()) {
            e.setString(new Json().toJson(ids));
        } else if (e.exists()) {
            e.deleteValue();
        }
    }

    private @Nullable
    MountDescription loadMountDescription(@Nullable GUID mountID) {
        if (mountID == null) {
            return null;
        }
        PersistenceEntry p = Persistence.getRecoveryEnabledInstance().resolve("/drive/mountmanager/" + mountID);
        try (ServerLock readLock = Persistence.getRecoveryEnabledInstance().getReadLock(
                "/drive/mountmanager/" + mountID, 200)) {
            // The mount id serves as both crypto arguments, matching MountDescription.save.
            String value = p.getCryptoInstance(mountID.toString().toCharArray(),
                                               mountID.toString().getBytes(StandardCharsets.UTF_8)).getString();
            // Returns null when no value could be read or the entry does not exist.
            if (value != null && p.exists()) {
                return new Json().fromJson(value, MountDescription.class);
            }
        }
        return null;
    }

    private @Nonnull
    Set<GUID> loadUserMountIDs(@Nonnull GUID userID) {
        PersistenceEntry p = Persistence.getRecoveryEnabledInstance().resolve("/drive/mountmanager/user/" + userID);
        String v = p.getString();
        if (v != null) {
            try {
                // A value that cannot be parsed is logged and treated as no mounts. The result is
                // never null.
                Set<GUID> ids = new Json().fromJson(v, new JsonParameterizedType(HashSet.class, new Type[]{GUID.class}));
                if (ids != null) {
                    return ids;
                }
            } catch (Exception ex) {
                DrivePlugin.LOGGER.warn(ex);
            }
        }
        return new HashSet<>();
    }
}
