/*
 * Removes a deleted user's share data through ShareManager, keyed by the account id, and does
 * nothing while no valid license is present.
 */
package com.inet.drive.server.userandgroup;

import com.inet.drive.api.DriveUtils;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import javax.annotation.Nonnull;

/**
 * Listener that cleans up share data for deleted users.
 */
public class ShareCleanupUserListener extends UserEventAdapter
{
    @Override
    public void userAccountDeleted( @Nonnull UserAccount account )
    {
        if( !DriveUtils.hasValidLicense() )
        {
            return;
        }
        ShareManager.getInstance().deleteShareData( account.getID() );
    }
}
