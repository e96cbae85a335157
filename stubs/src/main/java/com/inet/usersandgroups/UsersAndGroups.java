// Stand-in for the host platform: constants of the users and groups module (built-in groups, its permissions).
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;

/**
 * Constants of the users and groups module.
 */
public class UsersAndGroups
{
    /** Id of the built-in administrators group; its members are administrators. */
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "usersandgroupsadmin0group" );

    /** Id of the built-in group of all users. */
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "usersandgroupsallusersgrp" );

    /** Key of the built-in administrators group. */
    public static final UserGroupKey GROUP_ADMINISTRATORS = new UserGroupKey( UserStore.ADMIN_GROUP_NAME, UserGroupKey.TYPE_SYSTEM );

    /** Key of the built-in group of all users. */
    public static final UserGroupKey GROUP_ALLUSERS = new UserGroupKey( UserStore.ALLUSERS_GROUP_NAME, UserGroupKey.TYPE_SYSTEM );

    /** The right to manage users and groups. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    /** The right to administrate the users and groups manager. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = Permission.valueOfExistingOrCreate( "usersandgroupsmanager.admin" );

    /**
     * Returns the display name of a group including the names of its parent groups ("Parent / Child").
     * @param group the group
     * @return the name
     */
    public static String getFullGroupDisplayName( UserGroupInfo group )
    {
        StringBuilder name = new StringBuilder( group.getDisplayName() );
        UserGroupInfo parent = group.getParent();
        for( int i = 0; parent != null && i < 20; i++ ) {
            name.insert( 0, parent.getDisplayName() + " / " );
            parent = parent.getParent();
        }
        return name.toString();
    }
}
