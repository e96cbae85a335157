/*
 * Reacts to user and group change events by refreshing the permissions of users known to the
 * SessionRegistry. Group events narrow the registry's user IDs to the group's members before
 * refreshing. An account update refreshes only that account, a membership update also covers
 * removed members, and renames and parent changes trigger nothing.
 */
package com.inet.drive.webgui.server.state;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Listens to changes of users and groups, in order to adjust client sessions permissions accordingly.
 */
public class UserChangeListener extends UserEventAdapter implements UserGroupEventListener {

  /**
   * Refreshes all user sessions for users in a specific group
   * @param groupInfo the group which changed
   */
  private void refreshGroupMembers( UserGroupInfo groupInfo ) {
    List<GUID> userIDs = SessionRegistry.getInstance().getUserIDs();
    @Nonnull
    Set<GUID> memberIDs = groupInfo.getMemberIDs();
    // Keeps only registry users who are members. For example, registry users [A, B, C] and members
    // {B, C, D} give [B, C]; D is not in the registry and is skipped.
    userIDs = userIDs.stream().filter( id -> memberIDs.contains( id ) ).collect( Collectors.toList() );
    SessionRegistry.getInstance().refreshPermissions( userIDs );
  }

  @Override
  public void userAccountUpdated( @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter ) {
    // Unlike the group handlers, the ID is passed on without checking it against the registry's
    // user IDs.
    List<GUID> userIDs = Collections.singletonList( userAccountAfter.getID() );
    SessionRegistry.getInstance().refreshPermissions( userIDs );
  }

  @Override
  public void groupDataUpdated( @Nonnull UserGroupInfo groupInfo ) {
    refreshGroupMembers( groupInfo );

  }

  @Override
  public void groupCreated( @Nonnull UserGroupInfo groupInfo ) {
    refreshGroupMembers( groupInfo );
  }

  @Override
  public void groupRenamed( @Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo ) {
    //Not needed
  }

  @Override
  public void groupParentChanged( @Nonnull UserGroupInfo groupInfo ) {
    //Not needed
  }

  @Override
  public void groupDeleted( @Nonnull UserGroupInfo groupInfo ) {
    refreshGroupMembers( groupInfo );
  }

  @Override
  public void groupDeactivated( @Nonnull UserGroupInfo groupInfo ) {
    refreshGroupMembers( groupInfo );
  }

  @Override
  public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo, @Nonnull Map<GUID, Set<MembershipType>> addedMemberships,
                                   @Nonnull Map<GUID, Set<MembershipType>> removedMemberships ) {
    refreshGroupMembers( groupInfo );
    // Removed users are no longer in the group's member set, so the previous call misses them.
    // They are refreshed here separately, again limited to IDs the registry knows.
    List<GUID> removedIDs = SessionRegistry.getInstance().getUserIDs().stream().filter( id -> removedMemberships.containsKey( id ) ).collect( Collectors.toList() );
    SessionRegistry.getInstance().refreshPermissions( removedIDs );
  }

  @Override
  public void groupReactivated( @Nonnull UserGroupInfo groupInfo ) {
    refreshGroupMembers( groupInfo );
  }

}
