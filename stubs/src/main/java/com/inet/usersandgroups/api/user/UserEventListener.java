// Stand-in for the host platform: listener for user account changes, registered at ServerPluginManager; the stand-in
// users store calls it when accounts are created, changed or deleted at run time.
package com.inet.usersandgroups.api.user;

/**
 * Receives user account events.
 */
public interface UserEventListener
{
    /** @param userAccount the new account */
    void userAccountCreated( UserAccount userAccount );

    /**
     * @param userAccountBefore the account before the change
     * @param userAccountAfter the account after the change
     */
    void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter );

    /** @param userAccount the account about to be deleted */
    void userAccountBeforeDeleted( UserAccount userAccount );

    /** @param userAccount the deleted account */
    void userAccountDeleted( UserAccount userAccount );
}
