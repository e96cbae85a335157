/*
 * Makes the drive reindex action available on the maintenance cache page: the title and
 * description come from message keys, and the details text and polling flag are read from the
 * wrapped DriveCacheAction. These values reflect only that action's most recent updateAction call,
 * because this class never refreshes the counts itself.
 */
package com.inet.drive.server.maintenance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveUtils;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;

/**
 * Manages the drive cache
 */
public class DriveCacheExtension implements MaintenanceCacheExtension
{

    /**
     * getCacheAction returns this same instance, so the maintenance page triggers and updates the
     * action whose counters are read here.
     */
    private DriveCacheAction cacheAction;

    /**
     * @param cacheAction the action that reindexes the drive
     */
    public DriveCacheExtension( DriveCacheAction cacheAction )
    {
        this.cacheAction = cacheAction;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getCacheAction()
     */
    @Override
    public MaintenanceCacheAction getCacheAction()
    {
        return cacheAction;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getTitle()
     */
    @Override
    public String getTitle()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.title" );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getDescription()
     */
    @Override
    public String getDescription()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.description" );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getDetailsMessage()
     */
    @Override
    @SuppressWarnings("hiding")
    public String getDetailsMessage()
    {
        // The total is -1 both before the first update and when no search index exists, so no
        // number can be shown.
        int driveIndexerCount = cacheAction.getDriveIndexerCount();
        if( driveIndexerCount == DriveCacheAction.INDEXER_COUNT_NOT_AVAILABLE ) {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.detailsmessage.unknown" );
        }

        // The folder count is above -1 only after a full scan, which runs when no reindex is
        // active. During a reindex only the running total is known. For example, a running count
        // of 120 with a folder count of -1 gives a message with just "120".
        int driveFolderCount = cacheAction.getDriveFolderCount();
        if( driveFolderCount > DriveCacheAction.INDEXER_COUNT_NOT_AVAILABLE ) {
            int driveFileCount = cacheAction.getDriveFileCount();
            int driveMountCount = cacheAction.getDriveMountCount();
            String message = DriveUtils.getMessage( driveIndexerCount, driveFileCount, driveFolderCount, driveMountCount );
            return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.detailsmessage", message );
        }
        return DrivePlugin.MSG_SERVER.getMsg( "drive.cache.detailsmessage", Integer.toString( driveIndexerCount ) );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getDetailsLink()
     */
    @Override
    public String getDetailsLink()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getNeedsPolling()
     */
    @Override
    public boolean getNeedsPolling()
    {
        // Polling is requested only while a reindex runs, so the page keeps refreshing the growing
        // running count.
        return cacheAction.isIndexerRunning();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.cache.MaintenanceCacheExtension#getProgress()
     */
    @Override
    public int getProgress()
    {
        // no progress available
        return cacheAction.isIndexerRunning() ? 0 : -1;
    }

}
