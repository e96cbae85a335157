// Stand-in for the host platform: a plain session that names the user account a background job runs for.
package com.inet.thread;

import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A session for a user account.
 */
public class BaseRunnableSession implements RunnableSession
{
    @Nullable
    private final GUID userAccountID;

    /**
     * Creates a session for the user account of the calling thread (none if the thread works for no user).
     */
    public BaseRunnableSession()
    {
        this.userAccountID = UserManager.getInstance().getCurrentUserAccountID();
    }

    /**
     * Creates a session for a user account.
     * @param userAccountID the account, can be null
     */
    public BaseRunnableSession( @Nullable GUID userAccountID )
    {
        this.userAccountID = userAccountID;
    }

    @Override
    @Nullable
    public GUID getUserAccountID()
    {
        return userAccountID;
    }
}
