package com.inet.drive.webgui.server.utils;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * check if access to an entry requires first a password dialog
 */
public class SharePasswordCheck
{

    /**
     * Check if the current user must first enter the share password to access the entry.
     * 
     * @param entry check if an access password is required
     * @throws SharePasswordRequiredException if the password is required and was not yet given
     */
    public static void checkSharePassword( DriveEntry entry )
    {
        // Only ids starting with "s_" are checked; all other entries pass without a check.
        if( entry.getID().startsWith( "s_" ) )
        {
            GUID userId = UserManager.getInstance().getCurrentUserAccountID();
            if( userId == null )
            {
                // Without a current user id the entry is let through unchecked.
                return;
            }
            // The flag must be exactly Boolean.TRUE; a missing value means no password is
            // required.
            if( Boolean.TRUE.equals( entry.getMetaData( MetaData.SHARED_PASSWORD_REQUIRED ) )
                    && !ShareManager.getInstance().hasAccess( entry.getID(), userId ) )
            {
                // SecurityException is unchecked, so callers need not declare it.
                throw new SharePasswordRequiredException( entry.getName() );
            }
        }
    }

    /**
     * Is an indicator that access is rejected because a password is required.
     * 
     * Thrown by {@link SharePasswordCheck#checkSharePassword(DriveEntry)}.
     */
    public static class SharePasswordRequiredException extends SecurityException
    {
        private String entryName;

        public SharePasswordRequiredException( String entryName )
        {
            this.entryName = entryName;
        }

        @Override
        public @Nullable String getMessage()
        {
            // The message is built anew on each call from the stored entry name.
            return DrivePlugin.MSG_SERVER.getMsg( "error.share.passwordRequired", entryName );
        }

    }

}
