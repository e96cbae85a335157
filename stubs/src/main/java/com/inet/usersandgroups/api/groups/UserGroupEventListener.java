// Stand-in for the host platform: listener for group changes, registered at ServerPluginManager; the stand-in users
// store calls it when groups are created, changed or deleted at run time.
package com.inet.usersandgroups.api.groups;

import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Receives group events.
 */
public interface UserGroupEventListener
{
    /** @param groupInfo the group whose data changed */
    void groupDataUpdated( UserGroupInfo groupInfo );

    /** @param groupInfo the new group */
    void groupCreated( UserGroupInfo groupInfo );

    /**
     * @param previousGroupName the old name
     * @param groupInfo the group
     */
    void groupRenamed( String previousGroupName, UserGroupInfo groupInfo );

    /** @param groupInfo the group that got another parent */
    void groupParentChanged( UserGroupInfo groupInfo );

    /** @param groupInfo the deleted group */
    void groupDeleted( UserGroupInfo groupInfo );

    /** @param groupInfo the deactivated group */
    void groupDeactivated( UserGroupInfo groupInfo );

    /**
     * @param groupInfo the group
     * @param addedMemberships added members
     * @param removedMemberships removed members
     */
    void groupMembersUpdated( UserGroupInfo groupInfo, Map<GUID, Set<MembershipType>> addedMemberships, Map<GUID, Set<MembershipType>> removedMemberships );

    /** @param groupInfo the reactivated group */
    void groupReactivated( UserGroupInfo groupInfo );
}
