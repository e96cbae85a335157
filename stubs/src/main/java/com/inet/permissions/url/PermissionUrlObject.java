// Stand-in for the host platform: the folder permissions of the legacy report repository (access bits per user and
// per group: 4 read, 2 write, 1 execute) and the access they give the current user.
package com.inet.permissions.url;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Access bits per user and per group (role).
 */
public class PermissionUrlObject
{
    private final Map<GUID, Integer> users = new LinkedHashMap<>();

    private final Map<GUID, Integer> roles = new LinkedHashMap<>();

    /**
     * @param userID the user
     * @param access the access bits, added to those the user has
     */
    public void addUserPermission( GUID userID, int access )
    {
        users.merge( userID, Integer.valueOf( access ), ( a, b ) -> Integer.valueOf( a.intValue() | b.intValue() ) );
    }

    /**
     * @param groupID the group
     * @param access the access bits, added to those the group has
     */
    public void addRolePermission( GUID groupID, int access )
    {
        roles.merge( groupID, Integer.valueOf( access ), ( a, b ) -> Integer.valueOf( a.intValue() | b.intValue() ) );
    }

    /**
     * @param userID the user
     * @return the access bits given to the user directly
     */
    public int getUserPermission( GUID userID )
    {
        Integer access = users.get( userID );
        return access == null ? 0 : access.intValue();
    }

    /**
     * @param groupID the group
     * @return the access bits given to the group
     */
    public int getRolePermission( GUID groupID )
    {
        Integer access = roles.get( groupID );
        return access == null ? 0 : access.intValue();
    }

    /**
     * @return the users with entries
     */
    public Set<GUID> getUserIds()
    {
        return users.keySet();
    }

    /**
     * @return the groups with entries
     */
    public Set<GUID> getRoleIds()
    {
        return roles.keySet();
    }

    /**
     * @return whether there are no entries
     */
    public boolean isEmpty()
    {
        return users.isEmpty() && roles.isEmpty();
    }

    /**
     * The access of the current user: own bits and those of the user's groups; administrators have all (7).
     * @return the access bits
     */
    public int getAccess()
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        if( user == null ) {
            return 0;
        }
        if( user.getAccountType() == UserAccountType.Administrator ) {
            return 7;
        }
        int access = getUserPermission( user.getID() );
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( user.getID() ) ) {
            access |= getRolePermission( group.getID() );
        }
        return access;
    }

    /**
     * @param access the required access bits
     * @return whether the current user has all of them
     */
    public boolean checkAccess( int access )
    {
        return ( getAccess() & access ) == access;
    }
}
