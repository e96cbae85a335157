/*
 * Copies a repository source into the server drive during setup and moves its permissions across.
 * migrateRepository is the only public entry point, and it runs in a fixed order. First it copies
 * the repository root permissions to the drive root and the shared folder tree under "/". Then,
 * under each user's scope, it sets that user's report permission and copies the user's home folder
 * into "/Home/". Last, it converts the repository browser and reporting permissions of groups and
 * users. Renames of clashing drive entries are collected in a shared map and reported as warnings
 * at the end, while a ProgressCounter sends progress to the listener.
 */
package com.inet.drive.setup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.RepositoryItem;
import com.inet.drive.setup.repository.RepositorySource;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.id.GUID;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One instance covers one run: the conflicts map only grows, so reusing an instance would repeat
 * earlier renames in the final report.
 */
public class RepositoryMigration {

    /**
     * Set once by the constructor and read by every migration step, including the per-user home
     * lookup.
     */
    private RepositorySource               repository;

    /**
     * Used only by ProgressCounter, which reaches it through the enclosing instance on
     * construction and on every advance.
     */
    private StepExecutionProgressListener  progressListener;

    /**
     * Maps the old path of an existing drive entry to the name it was renamed to; filled only by
     * renameConflictingEntry on a successful rename and read once after all migration steps.
     */
    private HashMap<String, String>        conflicts = new HashMap<>();

    /**
     * Neither argument is checked; a null listener fails with a NullPointerException only when
     * migrateRepository constructs its ProgressCounter.
     */
    public RepositoryMigration(RepositorySource repo, StepExecutionProgressListener progressListener) {
        this.repository = repo;
        this.progressListener = progressListener;
    }

    /**
     * Check if the migration of the repository is applicable.
     * 
     * @return always true
     */
    public static boolean isApplicable(RepositorySource repository) {
        // drive migration is always applicable!
        return true;
    }

    /**
     * Migrate repository to Drive.
     * 
     * @throws Exception if the migration fails
     */
    public void migrateRepository() throws Exception {
        // The privileged scope spans the whole run; the per-user scopes opened below are nested
        // inside it and closed before the next account is taken.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // The cast requires the holder to return a ServerDrive; any other drive type throws
            // ClassCastException before anything is migrated.
            ServerDrive drive = (ServerDrive)DriveHolder.getDrive();
            // The same root entry is used for the repository root permissions, the shared tree and
            // every user's report permission. resolvePath finds "/" only through the search index, which is still being
            // rebuilt when RootIDMigrationStep reset the drive just before.
            DriveEntry rootEntry = drive.resolve("/");
            // Root permissions are copied before any child entry is created.
            migrateRootPermissions(rootEntry, repository);
            // Constructing the counter already publishes a 0 percent progress info to the
            // listener.
            ProgressCounter progress = new ProgressCounter();

            // The total is the repository item count, while advance is called once for each file
            // and subfolder that migrateFolder visits, in the shared tree and in every user's home
            // tree alike.
            int allFiles = repository.getAllItems().size();
            progress.setTotal(allFiles);
            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("Found resources to migrate :" + allFiles);
            }

            // The shared tree is copied with folder permissions, and its root-level "users" folder
            // is skipped here.
            migrateFolder(repository.getRootFolder(), rootEntry, progress, true);

            // Neither repository.getUserFolder() nor resolvePath("/Home/") takes a user argument,
            // so both rely on the scope opened for each account in this loop.
            Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs();
            while (it.hasNext()) {
                GUID userId = it.next();
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug("Use user with id :" + userId);
                }
                // The scope makes this account the current user and is closed at the end of each
                // iteration.
                try (UserAccountScope u = UserAccountScope.create(userId)) {
                    if (SetupLogger.LOGGER.isDebug()) {
                        UserAccount current = UserManager.getInstance().getCurrentUserAccount();
                        if (current == null) {
                            SetupLogger.LOGGER.debug("Current user not available");
                        } else {
                            SetupLogger.LOGGER.debug("Current user is :" + current.getDisplayName());
                        }
                    }
                    // Gives this user viewer rights on the drive root if the user, or one of the
                    // user's groups, holds the reporting permission.
                    migrateUserReportPermission(rootEntry);

                    // A null folder means the repository has no home folder for this user; this is
                    // logged only at debug level.
                    RepositoryFolder home = repository.getUserFolder();
                    if (home != null) {
                        if (SetupLogger.LOGGER.isDebug()) {
                            SetupLogger.LOGGER.debug("Migrate user home");
                        }
                        // A null result skips this user's home with a warning; the rest of the run
                        // continues.
                        DriveEntry entry = drive.resolvePath("/Home/");
                        if (entry != null) {
                            // Passing false keeps folder permissions out of the home tree, so only
                            // the shared tree gets them.
                            migrateFolder(home, entry, progress, false);
                        } else {
                            if (SetupLogger.LOGGER.isWarning()) {
                                String name = "N/A";
                                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                                if (currentUser != null) {
                                    name = currentUser.getDisplayName();
                                }
                                SetupLogger.LOGGER.warn("	Cannot migrate User home since user as no Drive home folder. User :" + name);
                            }
                        }
                    } else {
                        if (SetupLogger.LOGGER.isDebug()) {
                            String name = "N/A";
                            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                            if (currentUser != null) {
                                name = currentUser.getDisplayName();
                            }
                            SetupLogger.LOGGER.debug("	no repository home folder for user :" + name);
                        }
                    }
                }
            }
            // Runs only after all content and per-user steps, and resolves the root again on its
            // own.
            grantDrivePermissions(drive);

            // report the entries that were renamed because of name conflicts
            if (conflicts.size() > 0) {
                // Each conflict adds two info lines: the generic conflict message and "old path
                // --> new name".
                for (String entry : conflicts.keySet()) {
                    StepExecutionWarnings.get().info(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.migration.conflicts"));
                    StepExecutionWarnings.get().info(()->entry + " --> " + conflicts.get(entry));
                }
            }
        }
    }

    /**
     * Called only for subfolders, and only when migratePermissions is true. The item is cast to
     * AbstractFolder, so any other RepositoryItem type throws ClassCastException. A null
     * permission object or a missing Permissions feature leaves the entry unchanged. Roles are
     * added with the group flag true and users with false.
     */
    private void migrateFolderPermissions(@Nonnull RepositoryItem item, @Nonnull DriveEntry entry) {

        PermissionUrlObject pers = ((AbstractFolder)item).getPermissions().getPermissions();
        if (pers != null) {
            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("	migrate folder permissions");
            }
            // Without a Permissions feature on the new entry, the folder permissions are dropped
            // without a warning.
            Permissions permissionsFeature = entry.getFeature(DriveEntry.PERMISSIONS);
            if (permissionsFeature != null) {
                // permission bits: 4 = view, 2 = edit, 1 = execute
                for (GUID role : pers.getRoleIds()) {
                    // Each set bit adds one grant on its own, so for example 6 (4|2) gives viewer
                    // and editor without execute, and 5 gives viewer and execute.
                    int drivePers = pers.getRolePermission(role);
                    if (SetupLogger.LOGGER.isDebug()) {
                        SetupLogger.LOGGER.debug("		group permission :" + drivePers);
                    }
                    if ((drivePers & 4) == 4) {
                        permissionsFeature.addPermissions(role, true, Permissions.VIEWER_PERMISSION);
                    }
                    if ((drivePers & 2) == 2) {
                        permissionsFeature.addPermissions(role, true, Permissions.EDITOR_PERMISSION);
                    }
                    if ((drivePers & 1) == 1) {
                        // Execute has no predefined constant, so it is added as a Permission named
                        // "execute" with the value true.
                        permissionsFeature.addPermissions(role, true, new Permission("execute", Boolean.TRUE));
                    }
                }
                for (GUID user : pers.getUserIds()) {
                    // User grants follow the same bit mapping as the roles above.
                    int drivePers = pers.getUserPermission(user);
                    if (SetupLogger.LOGGER.isDebug()) {
                        SetupLogger.LOGGER.debug("	user permission :" + user + ":" + drivePers);
                    }
                    if ((drivePers & 4) == 4) {
                        // The false flag marks the id as a user rather than a group.
                        permissionsFeature.addPermissions(user, false, Permissions.VIEWER_PERMISSION);
                    }
                    if ((drivePers & 2) == 2) {
                        permissionsFeature.addPermissions(user, false, Permissions.EDITOR_PERMISSION);
                    }
                    if ((drivePers & 1) == 1) {
                        permissionsFeature.addPermissions(user, false, new Permission("execute", Boolean.TRUE));
                    }
                }
            }
        }
    }

    /**
     * Renames the entry already in the drive, not the incoming item, so the migrated item keeps
     * its repository name. An entry without a parent is left as it is. If the entry has no
     * MetaData feature, nothing is renamed or recorded and the caller still goes on to create the
     * new child.
     */
    private void renameConflictingEntry(DriveEntry ex) {
        // The path is read before the rename, so the conflicts map is keyed by the old location.
        @Nonnull
        String path = ex.getPath();
        if (SetupLogger.LOGGER.isDebug()) {
            SetupLogger.LOGGER.debug("	The entry already exists and will be renamed:" + path);
        }
        String conName = ex.getName();
        DriveEntry parent = ex.getParent();
        if (parent == null) {
            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("	Cannot rename file " + path + " since it's a root entry");
            }
            return;
        }
        // The new name is derived from the old name and the parent entry by ResolveRenameHandler.
        String newName = ResolveRenameHandler.getRenameName(conName, parent);
        MetaData metaDataFeature = ex.getFeature(MetaData.class);
        if (metaDataFeature != null) {
            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("	Renaming file " + path + " to " + newName);
            }
            try {
                // Renaming is done by setting the NAME metadata, and the conflict is recorded only
                // if that call succeeds.
                metaDataFeature.setMetaData(MetaData.NAME, newName);
                conflicts.put(path, newName);
            } catch (DriveEntry.UnmodifiableEntryException | DriveOperationConflictException e1) {
                SetupLogger.LOGGER.error(e1);
                SetupLogger.LOGGER.error(path + "/" + conName);
                StepExecutionWarnings.get().error(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.migration.error", e1.getMessage()));
            }
        }
    }

    /**
     * Copies a repository folder into a drive folder, depth first: all files first, then each
     * subfolder, recursing into every newly created child. A null target returns at once, and a
     * target without a Folder feature ends this branch with an error warning. Failures of one
     * child are reported and do not stop its siblings.
     */
    private void migrateFolder(RepositoryFolder folder, DriveEntry driveFolder, ProgressCounter progress, boolean migratePermissions) {
        if (driveFolder == null) {
            return;
        }
        @Nullable
        Folder driveFolderFeature = driveFolder.getFeature(Folder.class);
        if (driveFolderFeature == null) {
            SetupLogger.LOGGER.error(driveFolder.getPath() + " is not a folder!");
            StepExecutionWarnings.get().error(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.migration.error", driveFolder.getPath() + " is not a folder!"));
            return;
        }
        // Progress advances before the work, so files that fail are still counted.
        for (RepositoryFile file : folder.getFiles()) {
            progress.advance();

            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("		file resouce :" + file.getPath());
            }
            String name = file.getName();
            // An existing child with the same name is renamed first, so the new file can be
            // created under the repository name.
            DriveEntry ex = DriveEntryHelper.findChildByName(driveFolderFeature, name);
            if (ex != null) {
                renameConflictingEntry(ex);
            }

            // The content comes as a stream from the repository item, and the cast requires every
            // RepositoryFile to be an AbstractRepositoryItem.
            DataEntry entry = new DataEntry(name, ((AbstractRepositoryItem)file).openStream(false));

            try {
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug("		migrating file :" + driveFolder.getPath() + "/" + name);
                }
                // The privileged scope around the create matters in the per-user pass, where that
                // user's scope is current.
                try (UserAccountScope u = UserAccountScope.createPrivileged()) {
                    driveFolderFeature.createChild(entry);
                }
            } catch (DriveOperationConflictException e) {
                SetupLogger.LOGGER.error(e);
                SetupLogger.LOGGER.error(driveFolder.getPath() + "/" + name);
                StepExecutionWarnings.get().error(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.migration.error", e.getMessage()));
            }
        }

        // Subfolders are handled only after all files of this folder.
        for (RepositoryFolder sub : folder.getFolders()) {
            progress.advance();
            String name = sub.getName();
            // the users folder on the root level is migrated into the home folders of the users
            if ("users".equals(name) && driveFolder.getParent() == null) {
                continue;
            }
            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("	folder resource :" + name);
            }

            DriveEntry ex = DriveEntryHelper.findChildByName(driveFolderFeature, name);
            if (ex != null) {
                renameConflictingEntry(ex);
            }

            DriveEntry newEntry = null;
            try {
                // The folder is created without the privileged scope that file creation opens.
                newEntry = driveFolderFeature.createChild(name);
                if (migratePermissions) {
                    // Permissions are set on the new folder before its contents are copied into
                    // it.
                    migrateFolderPermissions(sub, newEntry);
                }
                migrateFolder(sub, newEntry, progress, migratePermissions);
            } catch (DriveEntry.UnmodifiableEntryException | DriveOperationConflictException e) {
                SetupLogger.LOGGER.error(e);
                StepExecutionWarnings.get().error(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.migration.error", e.getMessage()));
            }
        }
    }

    /**
     * Applies the repository root's permissions to the given drive entry with the same bit mapping
     * as migrateFolderPermissions, under its own privileged scope. A null entry or a missing
     * Permissions feature changes nothing, and null permissions are only logged at debug level.
     */
    private void migrateRootPermissions(DriveEntry driveFolder, RepositorySource repo) {
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // The root folder's type exposes getPermissions directly, so no cast is needed here.
            PermissionUrlObject pers = repo.getRootFolder().getPermissions().getPermissions();
            if (pers != null) {
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug("	migrate root permissions");
                }
                if (driveFolder != null) {
                    Permissions permissionsFeature = driveFolder.getFeature(DriveEntry.PERMISSIONS);
                    if (permissionsFeature != null) {
                        // permission bits: 4 = view, 2 = edit, 1 = execute
                        for (GUID role : pers.getRoleIds()) {
                            // Role and user grants follow the bit mapping noted above, with the
                            // same group flags as for subfolders.
                            int drivePers = pers.getRolePermission(role);
                            if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug("		group permission :" + drivePers);
                            }
                            if ((drivePers & 4) == 4) {
                                permissionsFeature.addPermissions(role, true, Permissions.VIEWER_PERMISSION);
                            }
                            if ((drivePers & 2) == 2) {
                                permissionsFeature.addPermissions(role, true, Permissions.EDITOR_PERMISSION);
                            }
                            if ((drivePers & 1) == 1) {
                                permissionsFeature.addPermissions(role, true, new Permission("execute", Boolean.TRUE));
                            }
                        }
                        for (GUID user : pers.getUserIds()) {
                            int drivePers = pers.getUserPermission(user);
                            if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug("	user permission :" + user + ":" + drivePers);
                            }
                            if ((drivePers & 4) == 4) {
                                permissionsFeature.addPermissions(user, false, Permissions.VIEWER_PERMISSION);
                            }
                            if ((drivePers & 2) == 2) {
                                permissionsFeature.addPermissions(user, false, Permissions.EDITOR_PERMISSION);
                            }
                            if ((drivePers & 1) == 1) {
                                permissionsFeature.addPermissions(user, false, new Permission("execute", Boolean.TRUE));
                            }
                        }
                    }
                }
            } else if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("No root folder in drive.");
            }
        }
    }
    
    /**
     * Removes the viewer permission of all users from the drive root entry, replaces the repository browser
     * permission of groups and users with the Drive permission and migrates the report permissions of the groups.
     *
     * @param drive server drive
     */
    private void grantDrivePermissions(Drive drive) {
        // remove the viewer permission of all users from the root entry
        DriveEntry driveRootEntry = drive.resolve("/");
        // A missing root or Permissions feature skips only the removal; the group and user
        // conversion below still runs.
        if (driveRootEntry != null) {
            Permissions driverRootPermissions = driveRootEntry.getFeature(DriveEntry.PERMISSIONS);
            if (driverRootPermissions != null) {
                try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    try {
                        // The permission is named by the string "VIEWER" with the group flag true;
                        // an IllegalArgumentException from this call is ignored, so the run
                        // continues.
                        driverRootPermissions.removePermission(UsersAndGroups.GROUPID_ALLUSERS, true, "VIEWER");
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }

        // For each group, a group that holds repository_browser, even inactive, gets the Drive
        // permission through an update with an empty second set. The group's report permission is
        // then migrated.
        for (UserGroupInfo group : UserGroupManager.getInstance().getAllGroups()) {
            try {
                // valueOfExistingOrCreate registers the permission if needed, so the lookup
                // resolves even where no plugin defines it.
                com.inet.permissions.Permission p = com.inet.permissions.Permission.valueOfExistingOrCreate("repository_browser");
                if (group.getPermissionsIncludingInactive().contains(p)) {
                    UserGroupManager.getInstance()
                        .updateGroupPermissions(group.getID(), Collections.singleton(DrivePermission.DRIVE_PERMISSION), Collections.emptySet());
                }
                // Runs for every group whatever its repository_browser state, but an
                // IllegalArgumentException thrown above skips it for that group.
                migrateGroupReportPermission(drive, group);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
        // A second pass over all accounts; the scope makes each one current so
        // getCurrentUserAccount returns it.
        Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs();
        while (it.hasNext()) {
            try (UserAccountScope u = UserAccountScope.create(it.next())) {
                UserAccount current = UserManager.getInstance().getCurrentUserAccount();
                if (current != null) {
                    try {
                        com.inet.permissions.Permission p = com.inet.permissions.Permission.valueOfExistingOrCreate("repository_browser");
                        // Inactive permissions count too, so users whose browser permission is
                        // currently inactive are converted as well.
                        if (current.getPermissionsIncludingInactive().contains(p)) {
                            UserManager.getInstance()
                                .updateUserPermissions(current.getID(), Collections.singleton(DrivePermission.DRIVE_PERMISSION), Collections.emptySet());
                        }
                    } catch (IllegalArgumentException e) {
                        // not registered
                    }
                }
            }
        }
    }

    /**
     * Gives the current user viewer rights on the drive root when the user holds reporting
     * directly or through a group, the admin group included. If "reporting" is not registered,
     * valueOf throws IllegalArgumentException and the method does nothing. Any failure while
     * granting becomes an error warning.
     */
    private void migrateUserReportPermission(DriveEntry driveRootEntry) {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser == null) {
            return;
        }
        try {
            boolean hasReportingPermission = false;
            // Unlike valueOfExistingOrCreate, valueOf does not create the permission, so an
            // unknown name ends in the outer catch.
            com.inet.permissions.Permission reportPermission = com.inet.permissions.Permission.valueOf("reporting");
            // Only active direct permissions are checked here; group membership is checked next,
            // and only if this fails.
            if (currentUser.getPermissions().contains(reportPermission)) {
                hasReportingPermission = true;
            }
            if (!hasReportingPermission) {
                hasReportingPermission = hasReportingPermission(currentUser);
            }
            if (hasReportingPermission) {
                try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    if (driveRootEntry != null) {
                        Permissions driverRootPermissions = driveRootEntry.getFeature(DriveEntry.PERMISSIONS);
                        if (driverRootPermissions != null) {
                            if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug("Migrate Execute All Reports permission for user :" + currentUser.getDisplayName());
                            }
                            // set execute all report permission to user
                            driverRootPermissions.addPermissions(currentUser.getID(), false, Permissions.VIEWER_PERMISSION);
                        }
                    }
                } catch (Exception e) {
                    SetupLogger.LOGGER.error(e);
                    StepExecutionWarnings.get().error(() -> DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.executeallreports.error", e.getMessage()));
                }
            }
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * Gives the group viewer rights on the drive root if it holds reporting, resolving the root on
     * every call. An unregistered "reporting" permission skips the group, and a failure while
     * granting becomes an error warning.
     */
    private void migrateGroupReportPermission(Drive drive, UserGroupInfo group) {
        try {
            com.inet.permissions.Permission reportPermission = com.inet.permissions.Permission.valueOf("reporting");
            if (group.getPermissions().contains(reportPermission)) {
                try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    DriveEntry driveRootEntry = drive.resolve("/");
                    if (driveRootEntry != null) {
                        Permissions driverRootPermissions = driveRootEntry.getFeature(DriveEntry.PERMISSIONS);
                        if (driverRootPermissions != null) {
                            if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug("Migrate Execute All Reports permission for group :" + group.getDisplayName());
                            }
                            // set execute all report permission to group
                            driverRootPermissions.addPermissions(group.getID(), true, Permissions.VIEWER_PERMISSION);
                        }
                    }
                } catch (Exception e) {
                    SetupLogger.LOGGER.error(e);
                    StepExecutionWarnings.get().error(()->DrivePlugin.MSG_SERVER.getMsg("repositoryMigration.executeallreports.error", e.getMessage()));
                }
            }
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * Returns true at the first group that is the admin group or holds reporting, and false for a
     * user with no groups. An IllegalArgumentException from valueOf reaches the caller's catch.
     */
    private boolean hasReportingPermission(UserAccount current) {
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser(current.getID());
        com.inet.permissions.Permission reportPermission = com.inet.permissions.Permission.valueOf("reporting");
        for (UserGroupInfo group : groups) {
            if (group.getID().equals(UsersAndGroups.GROUPID_ADMIN)) {
                return true;
            }
            if (group.getPermissions().contains(reportPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An inner class, so that it can reach progressListener. It mutates one
     * StepExecutionProgressInfo and sends that same object on every update.
     */
    private class ProgressCounter {
        private int total;

        private int done;

        /**
         * Starts at 0 percent with an empty text supplier.
         */
        private StepExecutionProgressInfo progressInfo = new StepExecutionProgressInfo(0, () -> "");

        public ProgressCounter() {
            progressListener.progressInfoUpdated(progressInfo);
        }

        /**
         * Must be called before the first advance, since total starts at 0 and advance divides by
         * it.
         */
        public void setTotal(int total) {
            this.total = total;
        }

        public void advance() {
            done++;
            // Integer division truncates: with done 3 and total 8, the value is 300 / 8 = 37
            // percent.
            progressInfo.setProgressAsPercentage((done * 100) / total);
            progressListener.progressInfoUpdated(progressInfo);
        }
    }

}
