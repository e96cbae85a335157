// Stand-in for the host platform: sets the user account under which the current thread works, until close();
// scopes nest and closing one restores the previous account.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * The user of the current thread for a block of code: {@code try( UserAccountScope s = UserAccountScope.create( id ) ) {...}}.
 */
public class UserAccountScope implements AutoCloseable
{
    private static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final GUID previous;

    private final Thread thread;

    private boolean closed;

    private UserAccountScope( GUID userID )
    {
        this.previous = CURRENT.get();
        this.thread = Thread.currentThread();
        if( userID == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( userID );
        }
    }

    /**
     * Works as the given user until close.
     * @param userID the user, null for no user
     * @return the scope
     */
    public static UserAccountScope create( GUID userID )
    {
        return new UserAccountScope( userID );
    }

    /**
     * Works as the privileged account (all rights) until close.
     * @return the scope
     */
    public static UserAccountScope createPrivileged()
    {
        return new UserAccountScope( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * @return the id of the user of the current thread or null
     */
    static GUID current()
    {
        return CURRENT.get();
    }

    /**
     * Restores the user that was current before this scope.
     */
    @Override
    public void close()
    {
        if( closed || thread != Thread.currentThread() ) {
            return;
        }
        closed = true;
        if( previous == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( previous );
        }
    }
}
