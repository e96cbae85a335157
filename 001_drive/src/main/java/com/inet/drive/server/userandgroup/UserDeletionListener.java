/*
 * When a user account is deleted and a valid license exists, removes every mount description
 * registered for that user's ID, then deletes the share data stored under the same ID.
 */
package com.inet.drive.server.userandgroup;

import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import javax.annotation.Nonnull;

/**
 * Removes drive data on user deletion.
 */
public class UserDeletionListener extends UserEventAdapter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeleted( @Nonnull UserAccount userAccount )
    {
        // Without a valid license the listener returns at once, so the deleted user's mounts and
        // share data stay in place.
        if( !DriveUtils.hasValidLicense() )
        {
            return;
        }

        MountManager mountManager = MountManager.getInstance();
        for( MountDescription mountDescription : mountManager.getMountDescriptions( userAccount.getID() ) )
        {
            mountManager.removeMountDescription( mountDescription );
        }

        ShareManager.getInstance().deleteShareData( userAccount.getID() );
    }
}
