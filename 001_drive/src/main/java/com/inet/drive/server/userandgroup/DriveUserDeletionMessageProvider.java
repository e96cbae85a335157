package com.inet.drive.server.userandgroup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link UserDeletionMessageProvider} for the drive module.
 */
public class DriveUserDeletionMessageProvider implements UserDeletionMessageProvider {

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getUserDeletionMessage( @Nonnull UserAccount userAccount ) {
        // get the home folder path
        String folderPath = (String)userAccount.getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER );
        // A user without a home folder gets no deletion message.
        if( folderPath == null || folderPath.isEmpty() ) {
            // nothing to do, the user does not have a home folder
            return null;
        }

        // resolve the items in the folder
        DeletionCounter counter = new DeletionCounter();
        // The home folder is resolved and counted inside a privileged scope. That scope is closed
        // again before the shares are read.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            DriveEntry homeFolder = Drive.getInstance().resolve( folderPath );
            if( homeFolder != null ) {
                countEntries( homeFolder, counter );
            }
        }

        // resolve the number of shares
        int numberOfShares = DriveUtils.getMountsForUser( Drive.getInstance(), userAccount.getID().toString() ).size();
    	
        // The message arguments are, in order: file count, folder count and number of shares.
        return DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message", counter.getFileCount(), counter.getFolderCount(), numberOfShares );
    }

    /**
     * Counts recursively. Links are neither counted nor descended into. The starting folder counts
     * itself, so a home folder with 2 files and one subfolder gives 2 files and 2 folders.
     */
    private void countEntries( DriveEntry entry, DeletionCounter counter ) {
        if( DriveIDUtils.isLink( entry.getID() ) ) {
            return; // links are not counted
        }

        // An entry with content counts only as a file, even if it is also a folder. Entries with
        // neither feature are not counted.
        if( entry.hasFeature( DriveEntry.CONTENT ) ) {
            counter.incrementFileCount();
        } else if( entry.hasFeature( DriveEntry.FOLDER ) ) {
            counter.incrementFolderCount();

            for( DriveEntry child : entry.getFeature( DriveEntry.FOLDER ).getChildren() ) {
                countEntries( child, counter );
            }
        }
    }

    private class DeletionCounter {

        private int files = 0;

        private int folderCount = 0;

        /**
         * @return the files
         */
        public int getFileCount() {
            return files;
        }

        /**
         * @return the folders
         */
        public int getFolderCount() {
            return folderCount;
        }

        /**
         * Increments the internal file count by one.
         */
        public void incrementFileCount() {
            files++;
        }

        /**
         * Increments the internal folder count by one.
         */
        public void incrementFolderCount() {
            folderCount++;
        }

    }
}
