// Stand-in for the host platform: the kind of a group membership.
package com.inet.usersandgroups.api.groups;

/**
 * How a user belongs to a group.
 */
public enum MembershipType
{
    /** An ordinary member. */
    Member
}
