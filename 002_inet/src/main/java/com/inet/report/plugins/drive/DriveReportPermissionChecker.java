package com.inet.report.plugins.drive;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.error.BaseErrorCode;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Permission checker for reports stored on a drive.
 *
 */
@InternalApi
public class DriveReportPermissionChecker implements PluginPermissionChecker {

    private static final ConfigValue<Boolean> repoLocationEnabled = new ConfigValue<>(ConfigKey.REPOLOCATION_ENABLED);

    private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * The execute permission on a drive folder to allow the user to see and start all reports in this folder
     */
    public static final DrivePermissionType EXECUTE = new DrivePermissionType("reporting",
                                                                              "execute",
                                                                              () -> ReportingServerPlugin.MSG
                                                                                      .getMsg("permission.execute"));

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkExecutePermission(URL url) throws AccessDeniedException {
        // first check if excute rights are set. Alsways allow user with "all reports" permission
        if (systemPermissionEnabled.get() && SystemPermissionChecker.checkAccess(PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS)) {
            // With system permissions enabled, holders of execute-all-reports skip the drive
            // lookup entirely.
            return true;
        }
        try {
            // Non-drive URLs resolve to null and so return false. A mount of another user also
            // gives false, while AccessDeniedException propagates.
            return getDriveEntry(url) != null;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the content for a report stored as {@link Drive}-{@link Content} file.
     * 
     * @param url {@link URL} to the report in the {@link Drive}
     * @return the report content, or {@code null} if the report is not found or the files content is not accessible
     * @throws AccessDeniedException if the access was denied
     * @throws IOException If an I/O error occurred
     */
    public static byte[] getReportData(URL url) throws AccessDeniedException, IOException {
        DriveEntry entry = getDriveEntry(url);
        if (entry != null && entry.hasFeature(Content.class)) {
            if (isExecutePermissionDenied(entry.getID())) {
                return null;
            }
            // The content is read in a privileged scope, after the execute check above has passed.
            try (UserAccountScope us = UserAccountScope.createPrivileged()) {
                try (InputStream in = entry.getFeature(Content.class).getInputStream()) {
                    return IOFunctions.readBytes(in);
                }
            }
        }
        return null;
    }

    /**
     * Returns the {@link DriveEntry} associated with an {@link URL} from the plugin.
     * 
     * @param url {@link URL} to the report in the {@link Drive}
     * @return the DriveEntry or null
     * @throws AccessDeniedException if the entry is located in a foreign home folder or the user has no execute permission
     * @throws FileNotFoundException if the entry is located in a mount that does not belong to the current user
     */
    @Nullable
    public static DriveEntry getDriveEntry(@Nullable URL url) throws AccessDeniedException, FileNotFoundException {
        if (url == null || !isDriveProtocol(url)) {
            return null;
        }
        DriveEntry entry;
        String path = EncodingFunctions.decodeUrlPath(url.getPath());
        // Only repo URLs expand the "~/" prefix, for example repo:~/a.rpt becomes /Home/a.rpt.
        if ("repo".equals(url.getProtocol().toLowerCase()) && path.startsWith("~/")) {
            path = "/Home/" + path.substring(2);
        }

        try {
            Drive drive = Drive.getInstance();
            entry = null;

            // first try to resolve the entry without a privileged UserAccountScope
            GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
            // Anonymous callers skip the unprivileged lookup.
            if (userAccountID != null) {
                entry = drive.resolve(path);
            }
            if (entry == null) {
                // The privileged fallback finds entries the user cannot see, so the checks below
                // can reject them with a specific error instead of returning null.
                try (UserAccountScope us = UserAccountScope.createPrivileged()) {
                    entry = drive.resolve(path);
                    if (entry == null) {
                        return null;
                    }
                }
            }
            // Home folder entries are reserved to their owner. An anonymous caller is always
            // denied here.
            GUID homeAccountID = entry.getMetaData(MetaData.HOMEFOLDER);
            if (homeAccountID != null && !homeAccountID.equals(userAccountID)) {
                throw new AccessDeniedException("Access denied for '" + path + "'. File is located in foreign home folder.",
                                                BaseErrorCode.forbidden);
            }

            String driveEntryID = entry.getID();
            String mountRootID = DriveIDUtils.getMountRootID(driveEntryID);
            // if you have a mount description of an other user, you see the mount point as not found file
            if (mountRootID != null) {
                @Nullable
                MountDescription mountDescription = MountManager.getInstance().getMountDescription(GUID.valueOf(mountRootID));
                // A mount belongs to exactly one user. Anyone else, including anonymous callers,
                // gets FileNotFoundException, so the mount's existence is not revealed.
                if (mountDescription == null || userAccountID == null || !userAccountID.equals(mountDescription.getUserID())) {
                    throw new FileNotFoundException(url.toString());
                }
            }
            if (isExecutePermissionDenied(driveEntryID)) {
                throw new AccessDeniedException(DriveMessages.MSG.getMsg("noExecutePermission", path),
                                                userAccountID == null ? BaseErrorCode.UserNotLoggedIn : BaseErrorCode.forbidden);
            }

            return entry;
        } catch (AccessDeniedException ade) {
            // Every AccessDeniedException leaving this method carries the requested URL.
            ade.setUrl(url);
            throw ade;
        }
    }

    /**
     * the check for the rights
     * 
     * @param driveEntryID id to access
     * @return true if the execute permission is denied
     */
    private static boolean isExecutePermissionDenied(@Nonnull String driveEntryID) {
        // Denied only when all three hold. With system permissions disabled, execution is never
        // denied here.
        return systemPermissionEnabled.get()
                && !SystemPermissionChecker.checkAccess(PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS)
                && !Drive.getInstance().getPermissionChecker().hasPermission(driveEntryID, false, EXECUTE.getPermissionTypeName());
    }

    /**
     * Check if the url is a good drive protocol url.
     * 
     * @param url to check for protocol
     * @return true if protocol fits
     */
    public static boolean isDriveProtocol(@Nonnull URL url) {
        String urlProtocol = url.getProtocol();
        // The protocol comparison is case-sensitive.
        return "drive".equals(urlProtocol) || "repo".equals(urlProtocol);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkReportLocation(URL reportLocation) throws AccessDeniedException {
        // Only drive URLs are accepted, and only while repository locations are enabled.
        if (isDriveProtocol(reportLocation) && repoLocationEnabled.get()) {
            return true;
        }
        return false;
    }
}
