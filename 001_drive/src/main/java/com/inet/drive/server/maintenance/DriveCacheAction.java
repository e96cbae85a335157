package com.inet.drive.server.maintenance;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Calculate the number of the known entries and reindex the entries of the drive.
 */
@JsonData
public class DriveCacheAction extends MaintenanceCacheAction
{
    /**
     * Special value if the indexer is not available.
     */
    public static final int INDEXER_COUNT_NOT_AVAILABLE = -1;

    /**
     * Number of the drive entries used by the indexer
     */
    private int driveIndexerCount = INDEXER_COUNT_NOT_AVAILABLE;

    /**
     * Number of folders that is detected by the recursive drive scan of the
     * drive indexer.
     */
    private int driveIndexerFolderCount = INDEXER_COUNT_NOT_AVAILABLE;

    /**
     * Number of files that is detected by the recursive drive scan of the
     * drive indexer.
     */
    private int driveIndexerFileCount = INDEXER_COUNT_NOT_AVAILABLE;

    /**
     * Number of mounts that is detected by the recursive drive scan of the
     * drive indexer.
     */
    private int driveIndexerMountCount = INDEXER_COUNT_NOT_AVAILABLE;

    /**
     * Indicator if the indexing is running.
     */
    private boolean driveIndexerRunning = false;

    /**
     * Create new instance.
     */
    public DriveCacheAction()
    {
        // "reloadDriveCache" is the key of this action.
        super( "reloadDriveCache" );
        // the running state can be true only after updateAction was called
        setDefaultState( false );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheAction#updateAction()
     */
    @Override
    public void updateAction()
    {
        // The drive held by DriveHolder must be a ServerDrive, or this cast fails.
        DriveSearchIndex searchIndex = ((ServerDrive)DriveHolder.getDrive()).getSearchObserver();
        if( searchIndex == null ) {
            // No search index means the extension shows the unknown message.
            setDefaultState( false );
            driveIndexerCount = INDEXER_COUNT_NOT_AVAILABLE;
        } else {
            IndexSearchEngine searchEngine = searchIndex.getSearchEngine();
            driveIndexerRunning = searchEngine.isReindexRunning();
            setDefaultState( driveIndexerRunning );
            if( driveIndexerRunning ) {
                // if indexing is running the running count is available
                driveIndexerCount = searchEngine.getRunningIndexCount();
                driveIndexerFolderCount = INDEXER_COUNT_NOT_AVAILABLE;
                driveIndexerFileCount = INDEXER_COUNT_NOT_AVAILABLE;
                driveIndexerMountCount = INDEXER_COUNT_NOT_AVAILABLE;
            } else {
                // if indexing not running we caluclate the counts
                updateCount();
            }

        }
    }

    /**
     * Calculate counts of entries. To have the correct count under
     * consideration of the index of drive entries, we must run in a
     * Privileged UserAccountScope.
     */
    private void updateCount()
    {
        // A privileged scope is used so that entries the current user cannot see are counted too.
        try( UserAccountScope ignore = UserAccountScope.createPrivileged() ) {
            // visit all entries in the drive
            DriveUtils.Subelements children = DriveUtils.getAllSubelements( DriveHolder.getDrive().resolve( "Drive" ), DriveHolder.getDrive() );
            driveIndexerCount = children.getAllEntries().size();
            driveIndexerFolderCount = children.getFolders().size();
            driveIndexerMountCount = children.getMounts().size();
            driveIndexerFileCount = children.getFiles().size();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheAction#executeAction()
     */
    @Override
    public String executeAction() throws ClientMessageException
    {
        DriveSearchIndex searchIndex = ((ServerDrive)DriveHolder.getDrive()).getSearchObserver();
        if( searchIndex == null ) {
            // Without a search index, a message is returned instead of an exception.
            return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.notready" );
        }
        IndexSearchEngine searchEngine = searchIndex.getSearchEngine();
        // The reindex runs asynchronously and this returns at once. Its state is picked up later
        // by updateAction.
        searchEngine.reIndexAsync();
        return getDefaultExecuteActionMessage();
    }

    /**
     * @return the number of the known entries that are managed by the indexer
     */
    public int getDriveIndexerCount() {
        return driveIndexerCount;
    }

    /**
     * @return the number of folder (or -1 if not counted yet)
     */
    public int getDriveFolderCount()
    {
        return driveIndexerFolderCount;
    }

    /**
     * @return the number of files (or -1 if not counted yet)
     */
    public int getDriveFileCount()
    {
        return driveIndexerFileCount;
    }

    /**
     * @return the number of mounts (or -1 if not counted yet)
     */
    public int getDriveMountCount() {
        return driveIndexerMountCount;
    }

    /**
     * @return true if the indexer is running
     */
    public boolean isIndexerRunning() {
        return driveIndexerRunning;
    }
}
