package com.inet.drive.server.userandgroup;

import com.inet.config.ConfigurationManager;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the message that is displayed when deleting a user.
 */
public class HomeFolderDeletionMessage implements UserDeletionMessageProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getUserDeletionMessage( @Nonnull UserAccount user )
    {
        // The counter starts at zero, so a home folder that is missing or cannot be resolved gives
        // files 0 and folders 0, and the method returns null.
        FileAndFolderCounter fileAndFolderCounter = new FileAndFolderCounter();
        // In recovery mode the tree is walked without opening a user scope. Otherwise it is walked
        // inside a scope for the deleted user, and try-with-resources closes that scope even if
        // counting throws.
        if( ConfigurationManager.isRecoveryMode() )
        {
            countHomeFolder( user, fileAndFolderCounter );
        }
        else
        {
            try( UserAccountScope currentScope = UserAccountScope.create( user.getID() ) )
            {
                countHomeFolder( user, fileAndFolderCounter );
            }
        }
        // The home root itself counts as one folder. A home with two subfolders and three files
        // gives folders 3, so the message shows 3 files and 2 folders.
        if( fileAndFolderCounter.getFiles() == 0 && fileAndFolderCounter.getFolders() <= 1 )
        {
            // no files and no folders or only the root folder itself
            return null;
        }
        // Mounts are reported as a separate number because countEntry never counts mounted entries
        // or anything below them.
        int numberOfMounts = DriveUtils.getMountsForUser( DriveHolder.getDrive(), user.getID().toString() ).size();
        return DrivePlugin.MSG_SERVER.getMsg( "drive.home.deletion.message",
                                              fileAndFolderCounter.getFiles(),
                                              fileAndFolderCounter.getFolders() - 1,
                                              numberOfMounts );
    }

    private void countHomeFolder( UserAccount user, FileAndFolderCounter fileAndFolderCounter )
    {
        String userRootId = DriveUtils.getHomeFolderID( user );
        if( userRootId == null )
        {
            return;
        }
        DriveEntry userRootEntry = DriveHolder.getDrive().resolve( userRootId );
        if( userRootEntry != null )
        {
            countEntry( userRootEntry, fileAndFolderCounter );
        }
    }

    /**
     * Walks the tree depth-first. An entry with CONTENT is counted as a file and its children are
     * not visited, even if it also has FOLDER.
     */
    private void countEntry( DriveEntry entry, FileAndFolderCounter fileAndFolderCounter )
    {
        // mounted entries are not counted
        if( !entry.hasFeature( DriveEntry.MOUNT ) )
        {
            if( entry.hasFeature( DriveEntry.CONTENT ) )
            {
                fileAndFolderCounter.addFile();
            }
            else if( entry.hasFeature( DriveEntry.FOLDER ) )
            {
                fileAndFolderCounter.addFolder();
                for( DriveEntry child : entry.getFeature( DriveEntry.FOLDER ).getChildren() )
                {
                    countEntry( child, fileAndFolderCounter );
                }
            }
        }
    }

    /**
     * This class is used for counting drive entries
     */
    private class FileAndFolderCounter
    {

        private int files;

        private int folders;

        /**
         * Returns the number of files stored in the directory
         *
         * @return {@link Integer}
         */
        public int getFiles()
        {
            return files;
        }

        /**
         * Returns the number of folders stored in the directory
         *
         * @return {@link Integer}
         */
        public int getFolders()
        {
            return folders;
        }

        /**
         * Add a file to the file counter
         */
        public void addFile()
        {
            files++;
        }

        /**
         * Add a folder to the folder counter
         */
        public void addFolder()
        {
            folders++;
        }

    }

}
