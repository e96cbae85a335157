package com.inet.drive.setup.repository;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.DrivePlugin;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.regex.Pattern;

/**
 * Holds information about the current user and the user directory configuration.
 */
public class CurrentUserContext
{
    private String userName;

    private String domain;

    private String loginId;

    private boolean administrator;

    private boolean directoriesEnabled;

    private GUID userAccountId;

    private final static ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<Boolean>(ConfigKey.USERDIRECTORIES_ENABLED);
    private final static ConfigValue<Boolean> guestAccountEnabled = new ConfigValue<Boolean>(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);

    /**
     * Creates the context of the current user.
     */
    public CurrentUserContext() {
        // Takes a snapshot when constructed; later changes to the session or configuration are not
        // reflected.
        loadUserContext();
    }

    /**
     * isActive is read before any early return, so it holds even with no current user. Each early
     * return leaves the remaining fields null or false.
     */
    private void loadUserContext() {
        directoriesEnabled = userDirectoriesEnabled.get();
        boolean guestAccountEnabled = CurrentUserContext.guestAccountEnabled.get();
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if( currentUser == null )
        {
            return;
        }

        // A guest is treated like no user when guest accounts are disabled, so it is never an
        // administrator.
        if( currentUser.getAccountType() == UserAccountType.Guest && !guestAccountEnabled )
        {
            return;
        }
        administrator = SystemPermissionChecker.isAdministrator();
        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        if( loginProcessor == null )
        {
            return;
        }
        userAccountId = loginProcessor.getUserAccountID();
        loginId = loginProcessor.getLoginID();
        if (loginId == null)
        {
            return;
        }
        // Splits on '/' or '\'. "DOM\joe" gives domain "DOM" and user "joe", and "joe" gives the
        // user only. Three or more segments leave both null.
        String[] split = splitPath(loginId, false);
        if (split.length == 1)
        {
            userName = (split[0].length() > 0) ? split[0] : null;
        }
        else if (split.length == 2)
        {
            domain  = (split[0].length() > 0) ? split[0] : null;
            userName = (split[1].length() > 0) ? split[1] : null;
        }
    }

    /**
     * Has the current context user a name.
     * @return true if context user has a name
     */
    public boolean hasUserName() {
        return userName != null;
    }

    /**
     * Gets the login id of the current user.
     * @return the LoginId
     */
    public String getLoginId() {
        return loginId;
    }

    /**
     * Gets the user account id of the current user.
     * @return the user account id
     */
    public GUID getUserAccountId() {
        return userAccountId;
    }

    /**
     * Active directories configuration.
     * @return true if directories enabled in this system.
     */
    public boolean isActive() {
        return directoriesEnabled;
    }

    /**
     * Get the administrator status of the current user
     * @return true if session user is administrator
     */
    public boolean isAdministrator() {
        return administrator;
    }

    /**
     * With externalLogin false, as in loadUserContext, this never throws.
     */
    private String[] splitPath(String path, boolean externalLogin) {
        Pattern p = Pattern.compile("[/\\\\]");
        PathSplitter splitter = new PathSplitter(path, p);

        if (externalLogin && splitter.absolute) {
            throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("error.IAE.path.relative", path));
        }

        return splitter.getSegments();
    }

    /**
     * A small helper class used to split paths by {@link #splitPath(String, boolean)}.
     */
    private static class PathSplitter
    {
        private String[] parts;

        private int firstIndex = -1;

        private int lastIndex = -1;

        private boolean absolute;

        PathSplitter(String input, Pattern pattern)
        {
            input = input.trim();
            // Pattern.split keeps leading empty strings but drops trailing ones: "/a/" gives ["",
            // "a"].
            parts = pattern.split(input);

            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].trim().length() == 0)
                {
                    continue;
                }

                if (firstIndex == -1)
                {
                    firstIndex = i;
                }
                lastIndex = i;
            }

            // A path is absolute if it starts with a separator, or if its first segment contains
            // ':', as in "C:".
            if (firstIndex > 0 || (firstIndex == 0 && parts[0].contains(":")))
            {
                absolute = true;
            }
            else
            {
                // Input made of a single separator character, such as "/", also counts as
                // absolute.
                absolute = input.length() > 0 && pattern.matcher(input).matches();
            }
        }

        private int getSize()
        {
            int size = 0;

            if (lastIndex != -1)
            {
                // Blank segments inside the path are kept: "a//b" gives ["a", "", "b"], a size of
                // 3. Blank-only input gives size 0.
                size = lastIndex - firstIndex + 1;
            }

            return size;
        }

        private String[] getSegments()
        {
            final int size = getSize();
            String[] segments = new String[size];

            for (int i = 0; i < size; i++)
            {
                segments[i] = parts[firstIndex + i];
            }

            return segments;
        }
    }
}
