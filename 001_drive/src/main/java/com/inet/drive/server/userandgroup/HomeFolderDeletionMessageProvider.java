package com.inet.drive.server.userandgroup;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds information about a users home folder to confirmation dialogs when deleting a user.
 */
public class HomeFolderDeletionMessageProvider implements UserDeletionMessageProvider
{

    /**
     * Get dialog text, which renders the amount of contents in a users home folder.
     *
     * @param user that is to be deleted
     */
    @Override
    @Nullable
    public String getUserDeletionMessage( @Nonnull UserAccount user )
    {
        ItemCounter result = new ItemCounter();

        // The home folder is looked up and resolved inside a scope for the deleted user's ID. The
        // scope closes before the mounts are read.
        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) )
        {
            String homeFolderID = DriveUtils.getHomeFolderID( user );
            // A user without a home folder gets no extra dialog text.
            if( homeFolderID == null )
                return null;
            DriveEntry home = Drive.getInstance().resolve( homeFolderID );
            if( home == null )
                return null;
            countEntries( home, result );

        }

        // The home folder itself is counted as one folder, so a home with no files and no
        // subfolders adds no text.
        if( result.getFileCount() == 0 && result.getFolderCount() == 1 )
            return null;

        int mounts = DriveUtils.getMountsForUser( Drive.getInstance(), user.getID().toString() ).size();
        // One is subtracted so the home folder itself is not reported. For example, a home with 3
        // files and 2 subfolders counts 3 folders and shows 2.
        return DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message", result.getFileCount(), result.getFolderCount() - 1, mounts );
    }

    /**
     * Counts direct and indirect amount of files and folders in an entry and adds these counts to the given
     * {@link ItemCounter}. Will skip content in mounts.
     * 
     * @param entry to count traverse and count children from
     * @param counter tallies the encountered children until we return to the caller
     */
    private void countEntries( DriveEntry entry, ItemCounter counter )
    {
        // Mounts are neither counted nor descended into; they are reported as a separate number.
        if( entry.hasFeature( DriveEntry.MOUNT ) )
            return;
        // Content is tested before folder, so an entry with both features counts as a file and its
        // children are not visited.
        if( entry.hasFeature( DriveEntry.CONTENT ) )
        {
            counter.addFile();
        }
        else if( entry.hasFeature( DriveEntry.FOLDER ) )
        {
            counter.addFolder();
            Folder folder = entry.getFeature( DriveEntry.FOLDER );
            for( DriveEntry child : folder.getChildren() )
            {
                countEntries( child, counter );
            }

        }
    }

    private class ItemCounter
    {

        private int files = 0;

        private int folders = 0;

        /**
         * @return file count
         */
        public int getFileCount()
        {
            return files;
        }

        /**
         * @return folder count
         */
        public int getFolderCount()
        {
            return folders;
        }

        /**
         * Increases the counter for files
         */
        public void addFile()
        {
            files++;
        }

        /**
         * Increases the counter for folders
         */
        public void addFolder()
        {
            folders++;
        }

    }
}
