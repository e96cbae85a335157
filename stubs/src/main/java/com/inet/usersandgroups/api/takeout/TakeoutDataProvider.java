// Stand-in for the host platform: a module that contributes to the data export ("takeout") of a user; registered at
// ServerPluginManager.
package com.inet.usersandgroups.api.takeout;

import java.util.List;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Contributes to a user's data export.
 */
public interface TakeoutDataProvider
{
    /**
     * @param user the user
     * @return the data, or null if there is none
     */
    List<TakeoutData> getTakeoutData( UserAccount user );

    /**
     * @return the order among the providers (lower first)
     */
    int getPriority();
}
