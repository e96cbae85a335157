// Stand-in for the host platform: supplies a warning shown before a user account is deleted (e.g. that the user's
// files will be removed).
package com.inet.usersandgroupsmanager.api;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Message about consequences of deleting a user.
 */
public interface UserDeletionMessageProvider
{
    /**
     * @param userAccount the user to delete
     * @return the message, or null if there is nothing to say
     */
    String getUserDeletionMessage( UserAccount userAccount );
}
