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
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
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
 * A Manager that contains all {@link MountProvider}
 */
@InternalApi
public class MountManager {

    /**
     * Created lazily by getInstance.
     */
    private static MountManager instance;

    /**
     * Indexed map of {@link MountProvider} instances
     */
    public static final Map<String, MountProvider> PROVIDERS = ServerPluginManager.getInstance()
                                                                                  .get(MountProvider.class)
                                                                                  .stream()
                                                                                  .collect(Collectors.toMap(
                                                                                                            NamedExtension::getExtensionName,
                                                                                                            Function.identity()));

    /**
     * Find a persistence provider by name.
     * 
     * @param providerExtensionName is the extension name of the wanted mount provider
     * @return A corresponding provider
     */
    public static @Nullable MountProvider<?> getProvider( String providerExtensionName ) {
        // PROVIDERS is filled from all MountProvider plugins when the class loads, keyed by
        // extension name; a miss falls back to a lookup by name whose result is cached. A failed
        // lookup returns null and is not cached.
        MountProvider<?> provider = PROVIDERS.get(providerExtensionName);
        if (provider == null) {
            try {
                provider = ServerPluginManager.getInstance()
                                               .getSingleInstanceByName(MountProvider.class, providerExtensionName,
                                                                        false);
                PROVIDERS.put(providerExtensionName, provider);
            } catch (Exception e) {
                // return null if we can not find the provider
            }
        }
        return provider;
    }

    /**
     * Keyed by the user GUID's string form, not by the GUID itself.
     */
    private final ConcurrentHashMap<String, Set<GUID>> userDescriptionIDs = new ConcurrentHashMap<>();

    /**
     * Cache of descriptions that were added or loaded since the last reset.
     */
    private final ConcurrentHashMap<GUID, MountDescription> descriptionsByID = new ConcurrentHashMap<>();

    /**
     * Description ID to the entry names of its mount root entries; reset registers each
     * description's name here.
     */
    private final ConcurrentHashMap<GUID, List<String>> mountIDsByDescription = new ConcurrentHashMap<>();

    private Drive drive;

    /**
     * Set the drive to use instead of the default drive
     *
     * @param drive the drive
     */
    public void setDrive( Drive drive ) {
        this.drive = drive;
    }

    // the set drive or the default drive if none is set
    private ServerDrive getServerDrive() {
        // A drive passed to setDrive must be a ServerDrive, or this cast fails.
        return drive == null ? (ServerDrive)DriveHolder.getDrive() : (ServerDrive)drive;
    }

    public static synchronized MountManager getInstance() {
        if (instance == null) {
            instance = new MountManager();
        }
        return instance;
    }

    /**
     * Rebuilds every cache from persistence: loads each stored description, removes those whose
     * owner no longer exists, and re-registers root names and per-user IDs.
     */
    public void reset() {
        userDescriptionIDs.clear();
        descriptionsByID.clear();
        mountIDsByDescription.clear();
        List<? extends PersistenceEntry> mounts = Persistence.getRecoveryEnabledInstance()
                                                   .resolve("/drive/mountmanager/")
                                                   .getChildren();
        for (PersistenceEntry mount : mounts) {
            // Child names are description IDs; a name that is not a GUID gives null and is
            // skipped.
            MountDescription desc = loadMountDescription(GUID.valueOf(mount.getName()));
            if (desc != null) {
                if (UserManager.getInstance().getUserAccount(desc.getUserID()) == null) {
                    // remove description of a user that no longer exists
                    removeMountDescription(desc);
                } else {
                    addMountsID(desc.getID(), desc.getName());
                    Set<GUID> ids = userDescriptionIDs.get(desc.getUserID().toString());
                    if (ids == null) {
                        ids = loadUserDescriptionIDs(desc.getUserID());
                        userDescriptionIDs.put(desc.getUserID().toString(), ids);
                    }
                    ids.add(desc.getID());
                    // Persisted once per description, so a user's set is written again for each of
                    // their descriptions.
                    saveUserDescriptionIDs(desc.getUserID());
                }
            }
        }
    }

    /**
     * Package-private; construction runs reset and therefore reads persistence.
     */
    MountManager() {
        reset();
    }

    /**
     * Get the entry names for the {@link MountDescription} from a id
     *
     * @param mID is the mount ID for the description
     * @return a copy of the mount IDs for the description
     */
    public @Nonnull List<String> getMountsIDForDescriptionID( @Nonnull GUID mID ) {
        List<String> ids = mountIDsByDescription.get(mID);
        // Returns a copy, so callers may iterate while removeMountsID changes the stored list, as
        // removeMountDescription does.
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /**
     * Set the root entry name for the {@link MountDescription}
     *
     * @param descriptionID is the mount ID for the description
     * @param mountID is entry name for the root {@link MountRootEntry}
     */
    public void addMountsID( GUID descriptionID, String mountID ) {
        // Duplicates are kept; the same name added twice must be removed twice.
        List<String> ids = mountIDsByDescription.computeIfAbsent(descriptionID, p -> new ArrayList<>());
        ids.add(mountID);
    }

    /**
     * Remove the root entry name for the mount point
     *
     * @param descriptionID that contains the mount entry
     * @param mountID the id of the mount entry to remove
     */
    public void removeMountsID( @Nonnull GUID descriptionID, String mountID ) {
        List<String> ids = mountIDsByDescription.get(descriptionID);
        if (ids != null) {
            ids.remove(mountID);
            // Empty lists are dropped, so the map only holds descriptions that still have entries.
            if (ids.isEmpty()) {
                mountIDsByDescription.remove(descriptionID);
            }
        }
    }

    /**
     * Add an mount description for the internal provider
     *
     * @param userID is the user to create the mount description for
     * @return the {@link MountDescription}
     * @throws DriveOperationConflictException if the params are not valid
     */
    public MountDescription addInternalDescription( @Nonnull GUID userID ) throws DriveOperationConflictException {
        return addMountDescription("PERSISTENCE_PROVIDER", new HashMap<>(), userID, "");
    }

    /**
     * Add an mount description
     *
     * @param provider is the provider extension name
     * @param providerConfig a map of configurations parameters that is required for the provider
     * @param userID is the user to create the mount description for
     * @param name the name of the description (the name used as entry name in the drive)
     * @return the {@link MountDescription}
     * @throws DriveOperationConflictException if the params are not valid
     */
    public MountDescription addMountDescription( @Nonnull String provider, Map<String, String> providerConfig,
                                                 @Nonnull GUID userID,
                                                 String name ) throws DriveOperationConflictException {
        // Internal providers skip name checks; all others need a non-blank name without "/" that
        // does not clash with the drive root folder.
        if (!provider.equals("PERSISTENCE_PROVIDER")
            && !provider.equals("sharing")) {
            if (name.isBlank() || name.contains("/")) {
                throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.invalidname", name));
            }
            DrivePersistenceUtils.getDriveRootFolder().checkNameConflict(name, true, null, false);
        }
        MountDescription desc = new MountDescription(provider, providerConfig, userID, name);
        // Persisted before the caches and the user's ID set are updated; CREATED is sent last.
        desc.save();
        descriptionsByID.put(desc.getID(), desc);
        Set<GUID> ids = userDescriptionIDs.get(userID.toString());
        if (ids == null) {
            ids = loadUserDescriptionIDs(userID);
            userDescriptionIDs.put(userID.toString(), ids);
        }
        ids.add(desc.getID());
        saveUserDescriptionIDs(userID);
        getServerDrive().notifyObservers(DriveObserver.EventType.CREATED, desc.getRoot());
        return desc;
    }

    /**
     * remove an old mount description
     *
     * @param desc the mount description
     */
    public void removeMountDescription( MountDescription desc ) {
        GUID id = desc.getID();
        GUID userID = desc.getUserID();
        // A copy, because removeMountsID changes the stored list inside the loop.
        List<String> mountIDs = getMountsIDForDescriptionID(id);
        for (String mID : mountIDs) {
            removeMountsID(id, mID);
            try {
                // remove old link structure
                deleteEntryWithRetry(mID, 0);
            } catch (DriveOperationConflictException e) {
                // A link that still fails after the retries is only logged; the removal goes on.
                String errorMsg = "";
                for (DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts()) {
                    errorMsg += conflict.getExistingEntryID() + " - " + conflict.getConflict() + "\n";
                }
                DrivePlugin.LOGGER
                    .warn("Couldn't delete link with the id " + mID + "\nProblem by delete was " + errorMsg);
            }
        }
        // The stored description is deleted even when some links could not be removed.
        desc.delete();
        Set<GUID> ids = userDescriptionIDs.get(userID.toString());
        if (ids != null) {
            ids.remove(id);
        }
        // Saved even when the user has no set; an empty set deletes the user's entry.
        saveUserDescriptionIDs(userID);
        descriptionsByID.remove(id);
        getServerDrive()
                        .notifyObservers(DriveObserver.EventType.REMOVED,
                                         new DriveObserver.EventType.RemoveEvent(DriveIDUtils.getMountRootID(id), null, desc.getName()));
    }

    /**
     * Runs privileged so links can be deleted regardless of the current user. On conflict it
     * retries after 10 ms; starting at count 0 that is at most 11 attempts before the conflict is
     * thrown.
     */
    private void deleteEntryWithRetry( String id, int count ) throws DriveOperationConflictException {
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            DriveEntry linkEntry = getServerDrive().resolve(id);
            // An entry that no longer resolves counts as deleted.
            if (linkEntry != null) {
                linkEntry.delete(null);
            }
        } catch (DriveOperationConflictException e) {
            if (count >= 10) {
                throw e;
            }
            try {
                // An interrupt only shortens the pause; the retry still happens.
                Thread.sleep(10);
            } catch (InterruptedException e2) {
                // doesn't matter
            }
            deleteEntryWithRetry(id, count + 1);
        }
    }

    /**
     * Helper method to get a list of all mount descriptions for the user or the void list
     *
     * @param userID is the user to get the descriptions for
     * @return A possible empty list for the corresonding owner.
     */
    public @Nonnull List<MountDescription> getMountDescriptions( @Nullable GUID userID ) {
        // A set removes duplicate descriptions; the order of the returned list is unspecified. A
        // null user gives an empty list.
        Set<MountDescription> list = new HashSet<>();
        if (userID != null) {
            Set<GUID> ids = getUserDescriptionIDs(userID);
            for (GUID id : ids) {
                // IDs without a loadable description are skipped.
                MountDescription description = getMountDescription(id);
                if (description != null) {
                    list.add(description);
                }
            }
        }
        return new ArrayList<>(list);
    }

    /**
     * Try to get a {@link MountDescription} for a corresponding id
     *
     * @param mountID the mount description id to identify the description
     * @return a description or null if the id not exists or could not load
     */
    public @Nullable MountDescription getMountDescription( GUID mountID ) {
        if (mountID == null) {
            return null;
        }
        // A cache miss is loaded from persistence and cached on success.
        MountDescription desc = descriptionsByID.get(mountID);
        if (desc == null) {
            desc = loadMountDescription(mountID);
        }
        return desc;
    }

    private @Nonnull Set<GUID> getUserDescriptionIDs( GUID userID ) {
        Set<GUID> ids = userDescriptionIDs.get(userID.toString());
        if (ids == null) {
            ids = loadUserDescriptionIDs(userID);
            userDescriptionIDs.put(userID.toString(), ids);
        }
        return loadUserDescriptionIDs(userID);
    }

    /**
     * Method to get a list of all mount descriptions for all user.<br>
     * <b>ONLY USE FOR INTERNAL FUNCTIONALITIES!</b>
     *
     * @return a possible empty list
     */
    public List<MountDescription> getAllMountDescriptions() {
        // Only cached descriptions, that is, those loaded or added since the last reset.
        return new ArrayList<>(descriptionsByID.values());
    }

    private void saveUserDescriptionIDs( @Nonnull GUID userID ) {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance()
                                            .resolve("/drive/mountmanager/user/" + userID);
        Set<GUID> ids = userDescriptionIDs.get(userID.toString());
        // A missing or empty set deletes the stored entry instead of writing an empty JSON array.
        if (ids == null || ids.isEmpty()) {
            if (entry.exists()) {
                entry.deleteValue();
            }
        } else {
            entry.setString(new Json().toJson(ids));
        }
    }

    /**
     * A null ID gives null; only descriptions that load are cached.
     */
    private @Nullable MountDescription loadMountDescription( @Nullable GUID mountID ) {
        if (mountID == null) {
            return null;
        }
        return MountDescriptionLoader.load(mountID.toString(), r -> {
            if (r != null) {
                descriptionsByID.put(mountID, r);
            }
        });
    }

    private @Nonnull Set<GUID> loadUserDescriptionIDs( @Nonnull GUID userID ) {
        PersistenceEntry entry = Persistence.getRecoveryEnabledInstance()
                                            .resolve("/drive/mountmanager/user/" + userID);
        // A missing entry or unreadable JSON gives an empty set; unreadable JSON is also logged.
        String data = entry.getString();
        if (data != null) {
            try {
                //noinspection unchecked
                return (Set<GUID>)new Json().fromJson(data,
                                                      new JsonParameterizedType(HashSet.class, new Type[]{ GUID.class }));
            } catch (Exception e) {
                DrivePlugin.LOGGER.warn(e);
            }
        }
        return new HashSet<>();
    }

    /**
     * Internal errors from the mounts
     */
    public static class MountOperationException extends DriveIOException {
        /**
         * DriveIOException instance of errors from the mount.
         *
         * @param msg the message
         */
        public MountOperationException( String msg ) {
            super(msg);
        }
    }

    /**
     * Thrown if connection is not established
     */
    public static class NotConnectionException extends DriveIOException {

        /**
         * DriveIOException instance thrown if there is no connection to the other user.
         * 
         * @param otherUser other user.
         */
        public NotConnectionException( String otherUser ) {
            super(DrivePlugin.MSG_SERVER.getMsg("provider.notConnection.otherUser", otherUser));
        }

        /**
         * DriveIOException instance thrown if there is no connection between the other user and the owner.
         *
         * @param otherUser other user
         * @param owner current owner
         */
        public NotConnectionException( String otherUser, String owner ) {
            super(DrivePlugin.MSG_SERVER.getMsg("provider.notConnection.owner", otherUser, owner));
        }
    }

    /**
     * Thrown if target is not in the correct state.
     */
    public static class MountStateException extends DriveIOException {
        /**
         * DriveIOException instance to throw an exception if the target mount is not in the correct state.
         * 
         * @param msg the message
         */
        public MountStateException( String msg ) {
            super(msg);
        }
    }

    /**
     * Special internal error kind for mount storage problems
     */
    public static class MountStorageException extends DriveIOException {
        /**
         * DriveIOException instance which can be thrown if unexpected problems with the mount storage occur
         *
         * @param msg the message
         */
        public MountStorageException( String msg ) {
            super(msg);
        }
    }

}
