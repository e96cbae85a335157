/*
 * Reports how many drive entries the search index holds and lets an administrator rebuild that
 * index. updateAction refreshes the state. If there is no index, the total becomes -1. While the
 * engine reports a reindex, the running flag and default state become true and the counts are left
 * untouched. Otherwise the flag is cleared and computeCounts runs three searches. executeAction
 * starts the reindex. The getters only return what the last updateAction stored, so callers must
 * run it first to see current numbers.
 */
package com.inet.drive.server.maintenance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.EntryIds;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.io.IOException;
import java.util.Set;

/**
 * An action to rebuild the search index for drive elements.
 */
public class ReloadDriveCacheAction extends MaintenanceCacheAction
{
    /**
     * Number of indexed entries other than the root ID "/"; -1 while unknown.
     */
    private int totalCount;

    private int folderCount;

    private int fileCount;

    private int mountCount;

    private boolean reindexRunning;

    /**
     * Create a new instance.
     */
    public ReloadDriveCacheAction()
    {
        super( "reloadDriveCache" );
        // All counts start at -1, meaning not yet computed, until updateAction has run against an
        // existing index.
        totalCount = -1;
        folderCount = -1;
        fileCount = -1;
        mountCount = -1;
        reindexRunning = false;
        setDefaultState( false );
    }

    @Override
    public void updateAction()
    {
        DriveServer driveServer = (DriveServer)Drive.getInstance();
        DriveSearchIndex searchIndex = driveServer.getSearchIndex();
        // This reads the flag left by the previous update, before any branch below overwrites it.
        setDefaultState( isReindexRunning2() );
        if( searchIndex == null )
        {
            // Only the total is reset here; the folder, file and mount counts keep their earlier
            // values.
            totalCount = -1;
        }
        else if( searchIndex.getSearchEngine().isReindexRunning() )
        {
            // In this branch the engine reports a running reindex, so the flag becomes true and
            // the recount guarded below is skipped, keeping the previous counts until the reindex
            // finishes.
            reindexRunning = searchIndex.getSearchEngine().isReindexRunning();
            setDefaultState( isReindexRunning2() );
            if( !isReindexRunning2() )
            {
                computeCounts( searchIndex );
                if( totalCount < 0 )
                {
                    totalCount = -1;
                }
            }
        }
        else
        {
            reindexRunning = false;
            setDefaultState( false );
            computeCounts( searchIndex );
        }
    }

    private void computeCounts( DriveSearchIndex searchIndex )
    {
        AndSearchExpression andSearchExpression = new AndSearchExpression();
        // Matches every entry whose ID differs from "/", so the root itself is not counted.
        andSearchExpression.add( new SearchCondition( MetaData.ID.getKey(), SearchCondition.SearchTermOperator.Unequals, "/", true ) );
        SearchCommand command = new SearchCommand( new SearchExpression[] { andSearchExpression } );

        // The search returns a set of IDs, so each entry is counted once.
        Set<String> results = searchIndex.getSearchEngine().simpleSearch( command );
        totalCount = results.size();

        //count folders and mounts
        andSearchExpression = new AndSearchExpression();
        // Entries without a file type are folders or mounts; IDs for which EntryIds.isUpperId is
        // true count as mounts, all others as folders.
        andSearchExpression.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchCondition.SearchTermOperator.Equals, null ) );
        command = new SearchCommand( new SearchExpression[] { andSearchExpression } );

        results = searchIndex.getSearchEngine().simpleSearch( command );
        folderCount = 0;
        mountCount = 0;
        for( String id : results )
        {
            if( EntryIds.isUpperId( id ) )
            {
                mountCount++;
            }
            else
            {
                folderCount++;
            }
        }

        //count files
        andSearchExpression = new AndSearchExpression();
        // The file count is the size of this search's result set, matched on the file type key.
        andSearchExpression.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchCondition.SearchTermOperator.StartsWith, "" ) );
        command = new SearchCommand( new SearchExpression[] { andSearchExpression } );

        results = searchIndex.getSearchEngine().simpleSearch( command );
        fileCount = results.size();
    }

    @Override
    public String executeAction() throws ClientMessageException
    {
        DriveSearchIndex searchIndex = ((DriveServer)Drive.getInstance()).getSearchIndex();
        if( searchIndex == null )
        {
            //search index still not ready/created
            return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.notready" );
        }
        try
        {
            // After this call, updateAction sees the reindex as running and keeps the old counts
            // until it ends.
            searchIndex.getSearchEngine().reIndex();
        }
        catch( IOException e )
        {
            // The IOException is wrapped unchecked, so it does not reach the caller as a
            // ClientMessageException.
            throw new RuntimeException( e );
        }
        return getDefaultExecuteActionMessage();
    }

    /**
     * Get the currently known total number of elements, -1 if unknown.
     * 
     * @return the total number of elements
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * Get the currently known number of folders.
     * 
     * @return the number of folders
     */
    public int getFolderCount()
    {
        return folderCount;
    }

    /**
     * Get the currently known number of files.
     * 
     * @return the number of files
     */
    public int getFileCount()
    {
        return fileCount;
    }

    /**
     * Get the currently known number of mounts.
     * 
     * @return the number of mounts
     */
    public int getMountCount()
    {
        return mountCount;
    }

    /**
     * Get if a reindex is running at the moment.
     * 
     * @return if a reindex is running at the moment
     */
    public boolean isReindexRunning2()
    {
        // Returns the flag stored by the last updateAction, not a live query of the engine.
        return reindexRunning;
    }
}
