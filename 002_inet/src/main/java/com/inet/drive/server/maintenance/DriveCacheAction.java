package com.inet.drive.server.maintenance;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.search.SearchBackend;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Trigger reindexing of the drive. While indexing is running no entries can be added or removed.
 */
@JsonData
public class DriveCacheAction extends MaintenanceCacheAction
{
    /**
     * Value that represents that no count data is available
     */
    public static final int INDEXER_COUNT_NOT_AVAILABLE = -1;

    /**
     * All counts start as INDEXER_COUNT_NOT_AVAILABLE until updateAction has run once.
     */
    private int driveIndexerCount = INDEXER_COUNT_NOT_AVAILABLE;

    private int driveIndexerFolderCount = INDEXER_COUNT_NOT_AVAILABLE;

    private int driveIndexerFileCount = INDEXER_COUNT_NOT_AVAILABLE;

    private int driveIndexerMountCount = INDEXER_COUNT_NOT_AVAILABLE;

    private boolean driveIndexerRunning = false;

    /**
     * Create an action to reload the drive cache
     */
    public DriveCacheAction()
    {
        super( "reloadDriveCache" );
        // The action starts in state false, the same as "no reindex running".
        setDefaultState( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAction()
    {
        SearchBackend searchBackend = ((ServerDrive)DriveProvider.getDrive()).getSearchBackend();
        if( searchBackend == null )
        {
            // not initialized yet
            setDefaultState( false );
            // Only the total count is reset here; folder, file and mount counts keep their
            // previous values.
            driveIndexerCount = INDEXER_COUNT_NOT_AVAILABLE;
        }
        else
        {
            IndexSearchEngine indexSearch = searchBackend.getIndexSearchEngine();
            driveIndexerRunning = indexSearch.isReindexRunning();
            setDefaultState( driveIndexerRunning );
            if( driveIndexerRunning )
            {
                // During a reindex the total holds the indexer's running count. The per-type
                // counts are unknown and marked not available.
                driveIndexerCount = indexSearch.getRunningIndexCount();
                driveIndexerFolderCount = INDEXER_COUNT_NOT_AVAILABLE;
                driveIndexerFileCount = INDEXER_COUNT_NOT_AVAILABLE;
                driveIndexerMountCount = INDEXER_COUNT_NOT_AVAILABLE;
            }
            else
            {
                updateCount();
            }
        }
    }

    private void updateCount()
    {
        // count the entries and folder
        try(UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            // Walks the whole tree on every update, so the cost grows with the number of entries.
            DriveUtils.SubelementInfo subelements = DriveUtils.getAllSubelements( DriveProvider.getDrive().resolve( "Drive" ),
                    DriveProvider.getDrive() );
            driveIndexerCount = subelements.getAllEntries().size();
            driveIndexerFolderCount = subelements.getFolders().size();
            driveIndexerMountCount = subelements.getMounts().size();
            driveIndexerFileCount = subelements.getFiles().size();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String executeAction() throws ClientMessageException
    {
        SearchBackend searchBackend = ((ServerDrive)DriveProvider.getDrive()).getSearchBackend();
        if( searchBackend == null )
        {
            // not initialized yet
            return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.notready" );
        }
        else
        {
            IndexSearchEngine indexSearch = searchBackend.getIndexSearchEngine();
            // Starts the reindex in the background and returns at once. Progress shows up through
            // later updateAction calls.
            indexSearch.reIndexAsync();
            return getDefaultExecuteActionMessage();
        }

    }

    /**
     * @return the current number entries or {@link #INDEXER_COUNT_NOT_AVAILABLE} if no value is available
     */
    public int getDriveIndexerCount()
    {
        return driveIndexerCount;
    }

    /**
     * @return the current number folder entries or {@link #INDEXER_COUNT_NOT_AVAILABLE} if no value is available
     */
    public int getDriveFolderCount()
    {
        return driveIndexerFolderCount;
    }

    /**
     * @return the current number file entries or {@link #INDEXER_COUNT_NOT_AVAILABLE} if no value is available
     */
    public int getDriveFileCount()
    {
        return driveIndexerFileCount;
    }

    /**
     * @return the current number mount entries or {@link #INDEXER_COUNT_NOT_AVAILABLE} if no value is available
     */
    public int getDriveMountCount()
    {
        return driveIndexerMountCount;
    }

    /**
     * If reindexing is running
     * 
     * @return true if reindexing is running at the moment
     */
    public boolean isIndexerRunning()
    {
        return driveIndexerRunning;
    }

}
