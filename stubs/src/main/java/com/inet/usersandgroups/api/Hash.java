// Stand-in for the host platform: builds the keys under which users and groups are named in access maps.
package com.inet.usersandgroups.api;

import com.inet.id.GUID;

/**
 * Keys for users and groups in maps of rights.
 */
public class Hash
{
    /**
     * @param groupID the group
     * @return the key that names the group
     */
    public static String forGroup( GUID groupID )
    {
        return "g:" + groupID;
    }

    /**
     * @param userID the user
     * @return the key that names the user
     */
    public static String forUser( GUID userID )
    {
        return "u:" + userID;
    }
}
