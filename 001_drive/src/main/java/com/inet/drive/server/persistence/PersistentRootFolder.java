package com.inet.drive.server.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add to each user a home folder, who has not created it, he will receive it automatically.
 */
public class PersistentRootFolder extends PersistentFolder {

    public static final ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<Boolean>(ConfigKey.USERDIRECTORIES_ENABLED);

    public static final ConfigValue<Boolean> guestAccountEnabled =
        new ConfigValue<Boolean>(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);

    /**
     * @return the file which hold all users home folderss
     */
    public static PersistenceEntry getRootFolderFile() {
        // This file stores the map from user ID string to home folder file name.
        return Persistence.getRecoveryEnabledInstance().resolve(DrivePersistenceUtils.getDriveRootPath() + "/.rootfolder");
    }

    private static class OperationCounter implements OperationProgressListener {

        private int operationCount;

        public int getOperationCount() {
            // Reports the number of startOperationFor calls, e.g. three started elements give 3,
            // and none gives 0.
            return operationCount;
        }

        @Override
        public void collectElements(int numOfElement, long sizeOfElements, @Nonnull String currentFileName) {
            // we don't care about that
        }

        @Override
        public void operateElements(@Nonnull HashSet<String> elementsForOperation) {
            // we don't care about that
        }

        @Override
        public void startOperationFor(@Nonnull String fileName) {
            operationCount++;
        }

        @Override
        public @Nullable UploadListener getUploadListener() {
            return null;
        }
    }

    /**
     * Listen for user deletions
     */
    public final static UserEventAdapter userAccountListener = new UserEventAdapter() {

        public void userAccountBeforeDeleted(@Nonnull UserAccount user) {
            if (!DriveUtils.hasValidLicense()) {
                return;
            }

            // Runs privileged so the user's folders can be removed whatever rights the current
            // caller has. Without a valid license nothing is deleted.
            try (UserAccountScope u = UserAccountScope.createPrivileged()) {
                deleteHomeFolder(user);
                deletePrivateFolders(user);
            }
        }

        private void deleteHomeFolder(UserAccount user) {
            // find a home folder for that user
            String homeFolderFileName = DriveUtils.getHomeFolderID(user);
            Drive drive = DriveHolder.getDrive();
            GUID userId = user.getID();
            if (homeFolderFileName != null) {
                DriveEntry entryToDelete = drive.resolve(homeFolderFileName);
                if (entryToDelete != null) {
                    // if we have an home folder we will delete it
                    OperationCounter counter = new OperationCounter();
                    // Up to 100 attempts with a 10 ms pause after each failed one, so a locked
                    // home folder is retried for roughly one second before giving up.
                    int count = 100;

                    do {
                        try {
                            entryToDelete.delete(counter);
                            break;
                        } catch (DriveOperationConflictException e) {
                            boolean isLockedError = false;
                            for (DriveOperationConflictException.SingleEntryConflict c : e.getConflicts()) {
                                if (DriveOperationConflictException.CONFLICT.locked.equals(c.getConflict())) {
                                    // it seems the folder is locked, we should wait for 10ms and try again
                                    isLockedError = true;
                                    break;
                                }
                            }

                            // only lock conflicts are retried
                            if (!isLockedError) {
                                // Any conflict other than a lock ends the retry at once, and the
                                // message carries how many elements were started before it.
                                throw new RuntimeException(
                                    DrivePlugin.MSG_SERVER.getMsg("drive.home.deletion.message.error", e, counter.getOperationCount()));
                            }
                        }

                        count--;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            // we don't care about that we try it again
                        }

                    } while (count > 0);

                    // Only reached with count at 0 when every attempt hit a lock conflict; a
                    // successful delete leaves the loop through break with count still positive.
                    if (count <= 0) {
                        throw new RuntimeException(DrivePlugin.MSG_SERVER.getMsg("drive.home.deletion.message.errorlock"));
                    }

                }
            }

            // delete mounted folders
            for (String mountIdForUser : DriveUtils.getMountsForUser(DriveHolder.getDrive(), userId.toString())) {
                // A conflict on one mount is swallowed so the remaining mounts and the mount
                // descriptions are still removed.
                try {
                    DriveEntry mountedFolder = drive.resolve(mountIdForUser);
                    if (mountedFolder != null) {
                        // just delete the mounted folder link
                        mountedFolder.delete(null);
                    }
                } catch (DriveOperationConflictException e) {
                    // should not happen, just catch the error and don't delete it
                }
            }

            // remove mount descriptions
            MountManager mountmanager = MountManager.getInstance();
            for (MountDescription desc : mountmanager.getMountDescriptions(user.getID())) {
                mountmanager.removeMountDescription(desc);
            }
        }

        private void deletePrivateFolders(UserAccount user) {
            Drive drive = DriveHolder.getDrive();
            IndexSearchEngine searchEngine = DriveSearchIndex.getInstance().getSearchEngine();
            GUID userID = user.getID();
            SearchCommand command =
                new SearchCommand(new SearchExpression[] { new SearchCondition(DriveSearchIndex.privateFolderTag.getTag(), SearchCondition.SearchTermOperator.Equals, userID) });
            // The search result is cast unchecked; its entries are used as drive file names.
            for (String fileName : (Set<String>) (Set) searchEngine.simpleSearch(command)) {
                DriveEntry folder = drive.resolve(fileName);
                if (folder == null) {
                    continue;
                }
                Permissions p = folder.getFeature(DriveEntry.PERMISSIONS);
                if (p == null) {
                    continue;
                }
                Map<GUID, ?> permissions = p.getPermissions(true);
                Map<GUID, ?> otherPermissions = p.getPermissions(false);
                // A private folder is only deleted when the first permission map is empty and the
                // second holds exactly one entry, the departing user; shared folders are left in
                // place.
                if (permissions.isEmpty() && otherPermissions.size() == 1 && otherPermissions.containsKey(userID)) {
                    // rights for users that don't exists are ignored, so the above test is only true if the only right is the user
                    try {
                        folder.delete(null);
                    } catch (DriveOperationConflictException e) {
                        // swallow the exception because we still want to delete the user
                        DrivePlugin.LOGGER.warn(DrivePlugin.MSG_SERVER
                            .getMsg("drive.privatefolder.deletion.error", folder.getID(), e));
                    }
                }
            }
        }

    };

    /**
     * Create a new RootFolder instance
     *
     * @param folderFile the physical root folder
     */
    public PersistentRootFolder(PersistentDriveEntry folderFile) {
        super(folderFile);
        // init rootfolder file with an empty ConcurrentHashMap object
        if (!getRootFolderFile().exists()) {
            ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
            DrivePersistenceUtils.writeMetaData(getRootFolderFile(), map);
        }
    }

    @Override
    void addChild(String childFilename, String childName) throws DriveOperationConflictException {
        // A child named "Home" is never added as a regular child; it is only recorded as the
        // current user's home folder, and with no logged-in user nothing is stored.
        if ("Home".equals(childName)) {
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if (user != null) {
                updateHomeFolderMapping(user.getID().toString(), childFilename, true);
            } else {
                DrivePlugin.LOGGER.debug("No user logged in to add a child for root");
            }

        } else {
            try {
                // Names that are not a GUID throw IllegalArgumentException and are added normally;
                // a 25-character GUID name is rejected, and that conflict is not caught here.
                GUID.checkID(childName);
                if (childName.length() == 25) {
                    throw new DriveOperationConflictException(false,
                        List.of(new DriveOperationConflictException.SingleEntryConflict(childName,
                            DriveOperationConflictException.CONFLICT.invalidName,
                            DrivePlugin.MSG_SERVER.getMsg("drive.entry.invalidnameGUID"))));
                }
            } catch (IllegalArgumentException e) {
                // expected
            }
            // other children are added as normal
            super.addChild(childFilename, childName);
        }
    }

    @Override
    boolean removeChild(String childFileToRemove) throws DriveOperationConflictException {
        // The child is removed from the folder before the home mapping is cleared.
        boolean removedChild = super.removeChild(childFileToRemove);
        ConcurrentHashMap<String, Object> userHomeFolderMap = getUserHomeFolderMap();
        // containsValue being true means the map has at least one key, so the first next() call
        // cannot fail. Only the first user mapped to this file is cleared.
        if (userHomeFolderMap.containsValue(childFileToRemove)) {
            // if contains the value we have to remove it
            Iterator<String> iterator = userHomeFolderMap.keySet().iterator();

            do {
                String key = iterator.next();
                if (childFileToRemove.equals(userHomeFolderMap.get(key))) {
                    // if the id of the file (id as the value) is equal to the given id we found the user
                    updateHomeFolderMapping(key, childFileToRemove, false);
                    // Returns true once a home mapping was removed, even if the parent removal
                    // reported false.
                    return true;
                }
            } while (iterator.hasNext());
        }
        return removedChild;
    }

    private void updateHomeFolderMapping(String userID, String homeFolderFileName, boolean isCreated) {
        // Read, change and write all happen under the write lock so concurrent updates to the
        // shared map cannot overwrite each other. Creating replaces any earlier mapping for the
        // user.
        try (ServerLock serverLock = DrivePersistenceUtils.lockForWrite(getRootFolderFile())) {
            // change the file
            ConcurrentHashMap<String, Object> map = DrivePersistenceUtils.readMetaData(getRootFolderFile());
            boolean saveMetaData = false;
            if (isCreated) {
                saveMetaData = true;
                map.put(userID, homeFolderFileName);
            } else if (map.containsKey(userID)) {
                saveMetaData = true;
                map.remove(userID);
            }
            // The file is only rewritten when an entry was actually added or removed.
            if (saveMetaData) {
                DrivePersistenceUtils.writeMetaData(getRootFolderFile(), map);
            }
        } catch (TimeoutException e) {
            DrivePlugin.LOGGER.debug(e.getMessage(), e);
            throw new LockException();
        }
    }

    /**
     * Read the user home map file
     *
     * @return the user home map (values should be file names or null)
     */
    public static ConcurrentHashMap<String, Object> getUserHomeFolderMap() {
        // Every call rereads the file, so the result is a snapshot; changes to it are not written
        // back by this method. A ConcurrentHashMap cannot hold null values.
        try (ServerLock serverLock = DrivePersistenceUtils.lockForRead(getRootFolderFile())) {
            return DrivePersistenceUtils.readMetaData(getRootFolderFile());
        } catch (TimeoutException e) {
            DrivePlugin.LOGGER.debug(e.getMessage(), e);
            throw new LockException();
        }
    }

    @Override
    public @Nonnull List<DriveEntry> getChildren() {
        List<DriveEntry> children = super.getChildren();
        // create the home folder only if it is enabled!
        if (PersistencePermissionChecker.isPrivilegedAccount(UserManager.getInstance().getCurrentUserAccount())
            || userDirectoriesEnabled.get()) {
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if (user != null) {
                UserAccountType accountType = user.getAccountType();
                if (accountType == UserAccountType.Temp) {
                    return children;
                }
                if (accountType != UserAccountType.Guest || guestAccountEnabled.get()) {
                    GUID userID = user.getID();
                    // The privileged account gets every mapped home folder instead of one of its
                    // own; mappings that no longer resolve are skipped.
                    if (!UserManager.PRIVILEGED_ACCOUNT_ID.equals(userID)) {
                        // for each simple user we will create the home folder
                        DriveEntry folder = getOrCreateHomeFolder(user);
                        if (folder != null) {
                            children.add(folder);
                        }
                    } else {
                        // read all user folders
                        ConcurrentHashMap<String, Object> userHomeFolderMap = getUserHomeFolderMap();
                        for (Object id : userHomeFolderMap.values()) {
                            DriveEntry folder = driveFolder.getServer().resolve(id.toString());
                            if (folder != null) {
                                children.add(folder);
                            }
                        }
                    }
                }
            }
        }
        return children;
    }

    @Override
    public boolean checkNameAvailable(String newName, boolean folder, @Nullable String skipId)
            throws DriveOperationConflictException {
        // Names in the root also clash with the mount points of all users.
        return checkNameConflict(newName, folder, skipId, true);
    }

    /**
     * Compare the given name against all children of the root folder and the names of the mount points.
     *
     * @param newName the name to check
     * @param folder true if the conflict should be reported as a folder conflict
     * @param skipId the id of an entry or mount description that is ignored in the check (e.g. on rename), or null
     * @param includeMounts true if the mount points of all users are checked, otherwise only those of the current user
     * @return always false
     * @throws DriveOperationConflictException if the name is already used; the conflict names the existing entry
     */
    public boolean checkNameConflict(@Nonnull String newName, boolean folder, @Nullable String skipId, boolean includeMounts)
            throws DriveOperationConflictException {
        try {
            try (ServerLock ignore = DrivePersistenceUtils.lockForRead(folderEntry)) {
                // check if a mount point has the same name
                List<MountDescription> mountDescriptions = includeMounts ? MountManager.getInstance().getAllMountDescriptions()
                    : MountManager.getInstance().getMountDescriptions(UserManager.getInstance().getCurrentUserAccountID());
                for (MountDescription mount : mountDescriptions) {
                    // A mount whose id string equals skipId is ignored, so a mount can keep its own name.
                    if (mount.getName().equals(newName) && !mount.getID().toString().equals(skipId)) {
                        throwAlreadyExists(DriveIDUtils.getMountRootID(mount.getID()), skipId, newName, folder);
                    }
                }
                Set<String> children = DrivePersistenceUtils
                    .readIdSet(Persistence.getRecoveryEnabledInstance().resolve(folderEntryPath));
                String existingID = findChildIdByName(children, newName, skipId);
                if (existingID != null) {
                    // an entry with the given name already exists
                    throwAlreadyExists(existingID, skipId, newName, folder);
                }
            }
        } catch (TimeoutException e) {
            DrivePlugin.LOGGER.debug(e.getMessage(), e);
            throw new LockException();
        } catch (DriveOperationConflictException e) {
            // the conflict found above
            throw e;
        } catch (JsonException | IOException e) {
            // Unreadable child id sets are reported as a corrupt folder.
            throwCorrupt(skipId, folderEntryPath, e);
        }
        return false;
    }

    private @Nullable DriveEntry getOrCreateHomeFolder(UserAccount user) {
        ConcurrentHashMap<String, Object> userHomeFolderMap = getUserHomeFolderMap();
        Object result = userHomeFolderMap.get(user.getID().toString());
        // Lock-free fast path for the common case of an existing home folder.
        if (result != null) {
            DriveEntry homeFolder = driveFolder.getServer().resolveEntry(result.toString());
            if (homeFolder != null) {
                return homeFolder;
            }
        }
        PersistentDriveEntry userHomeFolder;
        try {
            try (ServerLock ignors = getHomeLock(user.getID())) {
                // The user is reloaded inside the lock because it may have been deleted or changed
                // while waiting.
                user = UserManager.getInstance().getUserAccount(user.getID()); //reload user after lock
                if (user == null) {
                    // the user is deleted in the meantime before we get the lock
                    return null;
                }

                String homeFolderID = user.getValue(DriveUtils.USERFIELD_DRIVE_HOMEFOLDER);//first check the user
                // If the user record already points at an existing home folder, another process
                // created it; null is returned and nothing is added to the children.
                if (homeFolderID != null && driveFolder.getServer().resolveEntry(homeFolderID) != null) {
                    // after lock the folder already exists => this seems to be secondary process
                    return null;
                }

                // The map is read again under the lock because another thread may have created the
                // folder meanwhile.
                userHomeFolderMap = getUserHomeFolderMap();
                result = userHomeFolderMap.get(user.getID().toString());
                if (result != null) {
                    DriveEntry homeFolder = driveFolder.getServer().resolveEntry(result.toString());
                    if (homeFolder != null) {
                        return homeFolder;
                    }
                }

                userHomeFolder = PersistentDriveEntry.createUserHome(driveFolder, driveFolder.getServer(),
                    user.getID(), user.getDisplayName());
            }
        } catch (DriveOperationConflictException e) {
            // should never happen
            throw new RuntimeException(e);
        } catch (Throwable e) {
            // Any failure, including a lock timeout, is logged and yields no home folder rather
            // than breaking the folder listing.
            DrivePlugin.LOGGER.error("Couldn't create the user home folder for user " + user.getID(), e);
            return null;
        }

        // we have to notify observers because creating the folder for e new user will not trigger a notification from a user
        driveFolder.getServer().notifyObservers(DriveObserver.EventType.CREATED, userHomeFolder);

        return userHomeFolder;
    }

    /**
     * One lock per user, keyed "<userId>_HOME", so home creation for different users does not
     * block, with a timeout of 1000.
     */
    private ServerLock getHomeLock(GUID userID) {
        return Persistence.getRecoveryEnabledInstance().getWriteLock(userID.toString() + "_HOME", 1000);
    }
}
