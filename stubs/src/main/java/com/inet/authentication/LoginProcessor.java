// Stand-in for the host platform: the sign-in of the current thread: the user of the current UserAccountScope.
package com.inet.authentication;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The sign-in of the current thread.
 */
public class LoginProcessor
{
    private final GUID userID;

    private LoginProcessor( GUID userID )
    {
        this.userID = userID;
    }

    /**
     * @return the sign-in of the current thread, or null if no user works on this thread
     */
    public static LoginProcessor getCurrent()
    {
        GUID id = UserManager.getInstance().getCurrentUserAccountID();
        return id == null ? null : new LoginProcessor( id );
    }

    /**
     * @return the id of the signed-in user
     */
    public GUID getUserAccountID()
    {
        return userID;
    }

    /**
     * @return the login name of the signed-in user (the id for built-in or unknown accounts)
     */
    public String getLoginID()
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        return account == null ? userID.toString() : account.getName();
    }
}
