package com.inet.drive.server.maintenance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Class containing methods for deleting home folders of users.
 */
public class HomeFolderDeletion
{
    /**
     * This is the handle of the last started run, and it is null until the first start.
     */
    private static ThreadPool.Work<?> deletionWork;

    /**
     * The exceptions that where encoutered while deleting home folders.
     * The list will be filled during runtime of the deletion.
     */
    private static volatile List<Exception> errors = new CopyOnWriteArrayList<>();
    /**
     * Number of successfully deleted home folders.
     */
    private static volatile int deleted;
    /**
     * Number of home folders that could not be deleted.
     */
    private static volatile int failed;

    /**
     * Sum of all home folders that should be deleted. This number is equal to {@code failed + deleted} when the process has finished.
     */
    private static volatile int toDeleteTotal;

    /**
     * Delete the home folder and all links pointing to it.
     *
     * @param drive the drive with the home folders to delete
     * @param homeFolderIds ids of the home folders to delete
     */
    public static synchronized void startDeletion( @Nonnull Drive drive, @Nonnull List<String> homeFolderIds )
    {
        // A call made while a run is active is ignored, and its IDs are not queued.
        if( isDeletionRunning() ) {
            return;
        }

        Runnable run = () -> {
            Thread.currentThread().setName( "Maintenance - Drive Home Folder Deletion" );
            // The counters are reset in the worker thread. Until it starts, the getters still show
            // the previous run.
            errors = new CopyOnWriteArrayList<>();
            deleted = 0;
            failed = 0;
            toDeleteTotal = 0;
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                toDeleteTotal = homeFolderIds.size();
                DrivePlugin.LOGGER.info( "Start deletion of Drive home folders, " + toDeleteTotal + " home folders to delete." );
                for( String id : homeFolderIds ) {
                    try {
                        DriveEntry driveEntry = drive.resolve( id );
                        // An ID that no longer resolves is still counted as deleted.
                        if( driveEntry != null ) {
                            GUID creatorId = driveEntry.getMetaData( MetaData.CREATOR_ID );
                            // Links pointing to any other home folder of the same creator are
                            // removed too, so those IDs are collected along with this one.
                            var entriesToDelete = findHomeFolderEntryIds( drive, creatorId );
                            entriesToDelete.add( id );
                            driveEntry.delete( null );
                            deleteLinksTo( drive, creatorId, entriesToDelete );
                        }
                        deleted++;
                    } catch( Exception e ) {
                        DrivePlugin.LOGGER.error( e );
                        errors.add( e );
                        failed++;
                    }
                }
                DrivePlugin.LOGGER.info( "Deletion of Drive home folders completed" );
            } catch( Exception e ) {
                errors.add( e );
                DrivePlugin.LOGGER.error( e );
                DrivePlugin.LOGGER.error( "Deletion of Drive home folders failed" );
            }
        };
        // startDeletion and isDeletionRunning are both synchronized, so the running check and the
        // new assignment cannot interleave with another start.
        deletionWork = ThreadPool.DEFAULT.startSubThread( run, new BaseRunnableSession() );
    }

    /**
     * Find all home folders that belong to the creator. There can be more than one home folder that belong to the same user.
     *
     * @param drive the drive with the home folder
     * @param creatorId id of the creator
     * @return list with the entry ids of all home folders that belong to the creator
     */
    private static HashSet<String> findHomeFolderEntryIds( Drive drive, GUID creatorId )
    {
        // Home folders are found through the search index by their HOMEFOLDER metadata matching
        // the creator. This needs a search observer.
        final com.inet.search.command.SearchCondition condition = new com.inet.search.command.SearchCondition(
            MetaData.HOMEFOLDER.getKey(), SearchCondition.SearchTermOperator.Equals, creatorId );
        SearchCommand cmd = new SearchCommand( condition );
        com.inet.search.SearchResult<String> result = ((ServerDrive)drive).getSearchObserver().getSearchEngine().search( cmd );
        var homeFolders = new HashSet<String>();

        for( com.inet.search.SearchResultEntry entry : result.getEntries() ) {
            homeFolders.add( (String)entry.getId() );
        }
        return homeFolders;
    }

    /**
     * Delete all links in the drive that points to the deleted home folder.
     *
     * @param drive the drive with the home folder and links
     * @param creatorId ID of the creator which will be used to find all links that belong to the creator
     * @param entriesToDelete the ids of the entries that will be deleted
     */
    private static void deleteLinksTo( Drive drive, GUID creatorId, HashSet<String> entriesToDelete )
    {
        final com.inet.search.command.SearchCondition condition = new com.inet.search.command.SearchCondition(
            MetaData.CREATOR_ID.getKey(), SearchCondition.SearchTermOperator.Equals, creatorId );

        // A LINK_INDESCRIPTIONID that is not null marks the entry as a link.
        final com.inet.search.command.SearchCondition isLinkCondition = new com.inet.search.command.SearchCondition(
            MetaData.LINK_INDESCRIPTIONID.getKey(), SearchCondition.SearchTermOperator.Unequals, null );

        // Both conditions must match, so only links created by the same user are found.
        SearchCommand cmd = new SearchCommand( condition, isLinkCondition );
        com.inet.search.SearchResult<String> result = ((ServerDrive)drive).getSearchObserver().getSearchEngine().search( cmd );

        DrivePlugin.LOGGER.info( "Looking for links with reference to deleted home folder - Founded own links " + result.getEntries().size() );
        for( com.inet.search.SearchResultEntry entry : result.getEntries() ) {
            DriveEntry link = DriveHolder.getDrive().resolve( (String)entry.getId() );
            if( link != null ) {
                // A link is deleted only if the ID in its description is one of the collected home
                // folder IDs.
                if( entriesToDelete.contains( link.getMetaData( MetaData.LINK_INDESCRIPTIONID ) ) ) {
                    try {
                        link.delete( null );
                    } catch( DriveOperationConflictException e ) {
                        // A link that cannot be deleted is logged and skipped. It does not count
                        // toward failed.
                        DrivePlugin.LOGGER.info( "Link could not be deleted " + e.getMessage(), e );
                    }
                }
            }
        }
    }

    /**
     * Check if the deletion of home folders is currently running.
     *
     * @return true if the deletion is running
     */
    public static synchronized boolean isDeletionRunning()
    {
        // A run counts as active until its work reports that it is down.
        return deletionWork != null && !deletionWork.isDown();
    }

    /**
     * Get the collected errors
     *
     * @return A list of the exceptions that occured while performing the deletion. The list might be not complete if the deletion is running.
     */
    public static List<Exception> getErrors()
    {
        // The live list is returned, and a running deletion still adds to it.
        return errors;
    }

    /**
     * Get number of deleted home folders
     *
     * @return the number of already deleted home folders.
     * If the deletion is running the value represents the number of deleted home folders until now
     */
    public static int getDeletedCount()
    {
        return deleted;
    }

    /**
     * Get number of home folders for which the deletion failed
     *
     * @return the number of home folders that failed to delete.
     * If the deletion is running the value represents the number of home folders for which deletion has failed until now.
     */
    public static int getFailedCount()
    {
        return failed;
    }

    /**
     * Get the number of home folders that should be deleted.
     *
     * @return The number of all home folders that should be deleted
     */
    public static int getToDeleteTotal()
    {
        return toDeleteTotal;
    }
}
