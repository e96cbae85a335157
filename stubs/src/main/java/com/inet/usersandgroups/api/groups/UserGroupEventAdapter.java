// Stand-in for the host platform: a group listener that ignores every event; subclasses override what they need.
package com.inet.usersandgroups.api.groups;

import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Empty implementation of {@link UserGroupEventListener}.
 */
public class UserGroupEventAdapter implements UserGroupEventListener
{
    @Override
    public void groupDataUpdated( UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupCreated( UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupParentChanged( UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupDeleted( UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupDeactivated( UserGroupInfo groupInfo )
    {
    }

    @Override
    public void groupMembersUpdated( UserGroupInfo groupInfo, Map<GUID, Set<MembershipType>> addedMemberships, Map<GUID, Set<MembershipType>> removedMemberships )
    {
    }

    @Override
    public void groupReactivated( UserGroupInfo groupInfo )
    {
    }
}
