// Stand-in for the host platform: a user listener that ignores every event; subclasses override what they need.
package com.inet.usersandgroups.api.user;

/**
 * Empty implementation of {@link UserEventListener}.
 */
public class UserEventAdapter implements UserEventListener
{
    @Override
    public void userAccountCreated( UserAccount userAccount )
    {
    }

    @Override
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter )
    {
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
    }

    @Override
    public void userAccountDeleted( UserAccount userAccount )
    {
    }
}
