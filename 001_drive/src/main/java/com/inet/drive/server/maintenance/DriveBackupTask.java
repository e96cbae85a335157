/*
 * Backs up the drive's persistence subtree into one drive.zip and restores it, merging the
 * restored data with any drive data that already exists. Without existing data, restore just
 * extracts the zip into /drive. With existing data, that data is first moved to /driveBackup and
 * the zip is extracted into /drive. A BackupIndex over both trees then drives a breadth-first walk
 * from the root ID "Drive" that copies back previous entries the restored tree lacks, and leftover
 * entries are re-inserted by path, shallowest first, before /driveBackup is deleted. A final pass
 * rewrites the home folder map, renames mounts whose names clash with restored root folders, and
 * resets the drive and its cache.
 */
package com.inet.drive.server.maintenance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * Backup Task for the drive, including its mounts.
 *
 * !Important!
 * If any structural changes are made to the zip file (renaming, moving, or recompressing), then the isVersionSupportedForRestore()
 * method will also have to be adjusted to check all backup versions from which the restore is possible.
 * The method must also return false for each version (or subversion) that does not match the new zip format. 
 * 
 */
public class DriveBackupTask implements BackupTask
{

    /**
     * Names of the two thumbnail directories that execute registers in BackupHelper.SYSTEM_FILES
     * before the drive tree is zipped.
     */
    private static final List<String> thumbnailDirs = List.of( ".thumbnail-px96", ".thumbnail-px512" );

    /**
     * Invoked at the end of restore, after the server drive has been reset, and only when /drive
     * exists at that point.
     */
    private final DriveCacheAction cacheAction;

    /**
     * Create a new Backup Task for drive.
     * 
     * @param cacheAction cache action, executed after a restore
     */
    public DriveBackupTask( DriveCacheAction cacheAction )
    {
        this.cacheAction = cacheAction;
    }

    /**
     * The same key is passed to putTaskDetails during execute, so the progress details are filed
     * under "drive".
     */
    @Override
    public String getKey()
    {
        return "drive";
    }

    @Override
    public String getTitle()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "backup.drive.title" );
    }

    @Override
    public String getDescription()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "backup.drive.description" );
    }

    @Override
    public URL getIconURL()
    {
        // Looked up through the plugin class; Class.getResource gives null if the image is not on
        // the class path.
        return DrivePlugin.class.getResource( "/com/inet/drive/structure/drive_32.png" );
    }

    @Override
    public void execute( Path directory, BackupRunningStatus status, BackupContentInformation information,
                         ProgressUpdater updater )
        throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();

        // SYSTEM_FILES is a static collection reached through the class rather than the helper
        // instance, so a name is added only when absent and repeated backups leave one copy of
        // each name.
        thumbnailDirs.forEach( s -> {
            if( !BackupHelper.SYSTEM_FILES.contains( s ) )
            {
                BackupHelper.SYSTEM_FILES.add( s );
            }
        } );

        // Counts the children of drive/mountmanager, which feed the connection count shown in the
        // task details.
        int connectionCount = Persistence.getRecoveryEnabledInstance().resolve( "drive/mountmanager" ).getChildren()
                        .size();
        // One child is subtracted and the result clamped at zero. For example, 3 children report 2
        // connections, while 0 children would give -1 and are shown as 0.
        connectionCount = Math.max( 0, connectionCount - 1 );
        // Copied into a final local so the anonymous callback below can capture it.
        final int connections = connectionCount;
        // Zips the entire drive subtree, mount manager included, into drive.zip inside the target
        // directory. The callback receives a progress value and a count from the helper.
        backupHelper.createZipFromFolderContent( Persistence.getRecoveryEnabledInstance().resolve( "drive" ),
                                                 directory.resolve( "drive.zip" ), new FileProgress()
                                                 {

                                                     @Override
                                                     public void progressUpdate( int progress, int anzahl )
                                                     {
                                                         // Both detail lines are built again and passed again
                                                         // on every callback. The count from the helper
                                                         // changes as zipping goes on, while the connection
                                                         // count stays fixed.
                                                         final String fAnz = DrivePlugin.MSG_SERVER.getMsg( "backup.drive.taskdetail", anzahl );
                                                         String msg =
                                                                 DrivePlugin.MSG_SERVER.getMsg( "backup.drive.taskdetail.connections",
                                                                                            connections );
                                                         information.putTaskDetails( DriveBackupTask.this.getKey(), new ArrayList<String>()
                                                         {
                                                             {
                                                                 add( fAnz );
                                                                 add( msg );
                                                             }
                                                         } );

                                                         updater.updateProgress( progress );
                                                     }
                                                 } );

        // Sent once zipping has returned, so progress ends at 100 whatever value the helper sent
        // last.
        updater.updateProgress( 100 );

    }

    @Override
    public void restore( Path directory, BackupRunningStatus status, ProgressUpdater updater, @Nonnull Version backupVersion )
        throws Throwable
    {
        // All paths resolve against the recovery-enabled persistence, the same instance that
        // execute zipped from.
        Persistence p = Persistence.getRecoveryEnabledInstance();
        Path backupDir = directory.resolve( "drive.zip" );
        PersistenceEntry currentDrive = p.resolve( "/drive" );
        // Existing drive data selects the merge path. On an installation without /drive the zip is
        // only extracted, and the merge steps and the deletion of /driveBackup are skipped.
        boolean shouldMerge = currentDrive.exists();
        PersistenceEntry restoreRoot = null;
        if( shouldMerge )
        {
            // Moving the live tree aside leaves /drive free for extraction. The moved data is what
            // the later steps call the backup side and copy from.
            currentDrive.moveTo( "/driveBackup" );
            // Resolved again after the move, so extraction targets the /drive location.
            currentDrive = p.resolve( "/drive" );
            restoreRoot = p.resolve( "/driveBackup" );
        }

        extractZipIntoEntry( backupDir, currentDrive, updater, shouldMerge );

        if( shouldMerge )
        {
            // First pass: walks the restored tree and copies back previous entries it can place by
            // ID or by matching folder path. Previous children that have no such place are
            // returned for the second pass.
            LinkedList<BackupEntryData> newEntriesToReplace = collectBackupEntries( p );

            // Second pass: re-inserts those leftovers by path into the restored structure.
            restoreEntriesByDepth( p, newEntriesToReplace );

            // Delete the moved previous data
            restoreRoot.deleteTree();
        }

        // Runs for both the merge and the plain extract path.
        finishRestore( p, updater );
    }

    private void extractZipIntoEntry( @Nonnull Path backupDir, @Nonnull PersistenceEntry currentDrive, @Nonnull ProgressUpdater updater,
                                      boolean shouldMerge )
        throws Throwable
    {
        BackupHelper backupHelper = new BackupHelper();
        if( shouldMerge )
        {
            // When merging, extraction is reported as the first half of the progress range, so
            // helper progress 80 becomes 40. The merge steps send nothing further until
            // finishRestore sets 100.
            backupHelper.extractZipIntoFolder( backupDir, currentDrive, false, ( progress, anzahl ) -> {
                updater.updateProgress( progress / 2 );
            } );

            // Pauses one second after extraction, before the merge starts reading the extracted
            // tree.
            Thread.sleep( 1000 );
        }
        else
        {
            // Without a merge, extraction is the whole restore, so helper progress is forwarded
            // unscaled.
            backupHelper.extractZipIntoFolder( backupDir, currentDrive, false, ( progress, anzahl ) -> {
                updater.updateProgress( progress );

            } );
        }
    }

    private LinkedList<BackupEntryData> collectBackupEntries( @Nonnull Persistence p )
    {
        // Building the index also copies previous mount connections into /drive and scans both
        // trees, so it must run after the move and the extraction.
        BackupIndex index = new BackupIndex( p );

        Queue<String> toProcess = new LinkedList<>();
        LinkedList<BackupEntryData> newEntriesToReplace = new LinkedList<>();
        // The walk starts at the root ID. Each ID is looked up in the restored tree (current) and
        // in the previous data (backup). An existing file needs no action, and the queue grows as
        // folders and adopted entries add their children.
        toProcess.add( "Drive" );
        while( toProcess.peek() != null )
        {
            String entryId = toProcess.poll();
            BackupEntryData current = index.getEntry( entryId, true );
            BackupEntryData backup = index.getEntry( entryId, false );
            // A null here comes only from a link whose link data is missing in the restored tree.
            // A non-null entry can still be non-existing when its storage or metadata is absent.
            if( current == null || !current.isExisting() )
            {
                adoptNewId( p, index, toProcess, entryId );
            }
            else if( current.isFolder() )
            {
                processFolderEntry( p, index, toProcess, newEntriesToReplace, current, backup );
            }
        }

        return newEntriesToReplace;
    }

    /**
     * Copies a previous entry into /drive when the restored scan did not find its ID but the
     * previous data holds it. It then queues those of the entry's children that the restored data
     * lacks. An ID found by the restored scan, or missing on both sides, is dropped.
     */
    private void adoptNewId( @Nonnull Persistence p, @Nonnull BackupIndex index, @Nonnull Queue<String> toProcess,
                             @Nonnull String entryId )
    {
        if( !index.backupIdsWithData.contains( entryId ) )
        {
            BackupEntryData notFound = index.getEntry( entryId, false );
            if( notFound != null )
            {
                DrivePlugin.LOGGER.debug( "New ID adopted " + entryId + notFound.getPath() );
                // Copies the entry's storage from /driveBackup to /drive under the same ID. For a
                // link, the link's parent folder is copied first and then the target.
                restoreEntryById( p, entryId );
                // The cached current entry reloads after the copy, because non-existing entries
                // are never marked loaded. Its child list is then reduced and persisted.
                BackupEntryData backupEntryData = refreshFolderChildren( index, entryId );
                if( backupEntryData != null )
                {
                    toProcess.addAll( backupEntryData.getChildren() );
                }
            }
        }
    }

    /**
     * Handles a folder present in the restored tree. Previous children under the same ID that are
     * missing from the restored tree are set aside for the second pass. Children of the previous
     * folder at the same path are merged in, and then every child of the restored folder is
     * queued.
     */
    private void processFolderEntry( @Nonnull Persistence p, @Nonnull BackupIndex index, @Nonnull Queue<String> toProcess,
                                     @Nonnull LinkedList<BackupEntryData> newEntriesToReplace, @Nonnull BackupEntryData current,
                                     @Nullable BackupEntryData backup )
    {
        // This is the live set held by the cached entry. mergeChildren later adds to the same set.
        HashSet<String> children = current.getChildren();
        if( backup != null && backup.isFolder() )
        {
            collectNewChildren( index, newEntriesToReplace, children, backup );
        }
        mergeFolder( p, index, toProcess, current );
        for( String cid : current.getChildren() )
        {
            toProcess.add( cid );
        }
    }

    /**
     * Picks the previous children of a folder whose ID exists on both sides, when the restored
     * folder neither lists them nor holds them anywhere in its tree. Example: the previous folder
     * lists {a, b}, the restored one lists {a} and has no entry b, so the previous entry b is
     * queued for restoreEntriesByDepth.
     */
    private void collectNewChildren( @Nonnull BackupIndex index, @Nonnull LinkedList<BackupEntryData> newEntriesToReplace,
                                     @Nonnull HashSet<String> children, @Nonnull BackupEntryData backup )
    {
        for( String cid : backup.getChildren() )
        {
            BackupEntryData centry = index.getEntry( cid, true );

            if( !children.contains( cid ) && (centry == null || !centry.isExisting()) )
            {
                BackupEntryData backupChild = index.getEntry( cid, false );
                // The previous entry is taken, since the restored side has no data for this ID
                // that could be copied later.
                if( backupChild != null )
                {
                    newEntriesToReplace.add( backupChild );
                }
            }
        }
    }

    /**
     * Finds the folder that held the same path in the previous data, within the same home folder.
     * It may have a different ID. Its missing children are pulled into the restored folder.
     */
    private void mergeFolder( @Nonnull Persistence p, @Nonnull BackupIndex index, @Nonnull Queue<String> toProcess,
                              @Nonnull BackupEntryData current )
    {
        String id = index.lookupId( current.getPath(), current.getHomeFolderId(), false );
        if( id != null )
        {
            BackupEntryData old = index.getEntry( id, false );
            if( old != null && old.isFolder() )
            {
                DrivePlugin.LOGGER.debug( "Merge für Folder " + current.getPath() + " ( " + current.getId() + " ) " );
                HashMap<String, String> neu = mapChildrenByName( index, current );

                boolean removed = mergeChildren( p, index, toProcess, current, old, neu );

                // finally sync the children
                if( removed )
                {
                    // getChildren returned the live set that mergeChildren extended in place, so
                    // passing it back writes the enlarged list to the folder's .folder file.
                    current.setChildren( current.getChildren() );
                }

            }
        }
    }

    /**
     * Maps the names of the restored folder's existing children to their IDs. When two children
     * share a name, the last one iterated wins.
     */
    private HashMap<String, String> mapChildrenByName( @Nonnull BackupIndex index, @Nonnull BackupEntryData current )
    {
        HashMap<String, String> neu = new HashMap<>();
        for( String cid : current.getChildren() )
        {
            BackupEntryData centry = index.getEntry( cid, true );
            if( centry != null && centry.isExisting() )
            {
                neu.put( centry.getName(), cid );
            }
        }
        return neu;
    }

    /**
     * Checks each existing previous child that the restored folder does not list. It is skipped
     * when the restored folder already has a child of that name, and skipped when its ID exists
     * elsewhere in the restored tree. Otherwise it is attached. Returns true once any child was
     * attached.
     */
    private boolean mergeChildren( @Nonnull Persistence p, @Nonnull BackupIndex index, @Nonnull Queue<String> toProcess,
                                   @Nonnull BackupEntryData current, @Nonnull BackupEntryData old, @Nonnull HashMap<String, String> neu )
    {
        boolean removed = false;
        HashSet<String> children = current.getChildren();
        for( String cid : old.getChildren() )
        {
            BackupEntryData entryData = index.getEntry( cid, false );
            if( entryData != null && entryData.isExisting() )
            {
                if( !children.contains( cid ) )
                {
                    if( neu.get( entryData.getName() ) != null )
                    {
                        // The previous entry gives way to the restored child of the same name.
                        // Removing its ID from newIds records that it is no longer new.
                        index.newIds.remove( cid ); // Remove doubled folders
                        continue;
                    }
                    else if( index.backupIdsWithData.contains( cid ) )
                    {
                        continue;
                    }
                    children.add( cid );
                    toProcess.add( cid );
                    removed = true;
                    // The parent ID is rewritten in the previous data before the copy, so the
                    // copied metadata already points at the restored folder.
                    entryData.setMetadata( MetaData.PARENT_ID, current.getId() );

                    restoreEntryById( p, cid );

                    // Trims the copied folder's children to those the restored tree lacks. They
                    // are reached later because cid was queued above.
                    refreshFolderChildren( index, cid );
                }
            }
        }
        return removed;
    }

    private void restoreEntriesByDepth( @Nonnull Persistence p, @Nonnull LinkedList<BackupEntryData> newEntriesToReplace )
    {
        // Leftovers are placed shallowest first so parents exist before their children. Depth is
        // the segment count of the split path: "/A" gives 2 and "/A/B" gives 3, so "/A" is handled
        // first.
        newEntriesToReplace.sort(
                ( o1, o2 ) -> Integer.compare( o1.getPath().split( "/" ).length, o2.getPath().split( "/" ).length ) );

        // Neugegebene Nodes in die Struktur einfügen und ihre Children anpassen.
        BackupIndex backupIndex = new BackupIndex( p );
        // The index built just above rescans both trees, since the first pass copied entries into
        // /drive. restoreEntryPath may append children to the list; these are taken in arrival
        // order and are not re-sorted.
        while( newEntriesToReplace.peek() != null )
        {
            BackupEntryData ncToUpdate = newEntriesToReplace.poll();
            backupIndex.restoreEntryPath( ncToUpdate, newEntriesToReplace );
        }
    }

    private void finishRestore( @Nonnull Persistence p, @Nonnull ProgressUpdater updater )
    {
        // The home-folder rewrite and the mount renaming run before the drive reset, so the reset
        // drive and its cache see the final state.
        scanRestoredEntries( p );
        refreshMountDescriptions( p ); // Update Mountdescriptions
        // Skipped when /drive does not exist after extraction.
        if( p.resolve( "/drive" ).exists() )
        {
            ((ServerDrive)DriveHolder.getDrive()).reset();
            // reset cache
            cacheAction.executeAction();
        }

        // Restore Done
        updater.updateProgress( 100 );
    }

    /* Folder Entry Helper */

    private @Nullable BackupEntryData refreshFolderChildren( @Nonnull BackupIndex index, @Nonnull String entryId )
    {
        // Uses the restored-side entry. For a folder, children already present in the restored
        // tree are dropped and the reduced set is written to .folder. Example: children {x, y}
        // where only y exists in /drive leave {x}. Returns the entry, or null only for a link
        // without link data.
        BackupEntryData node = index.getEntry( entryId, true );
        if( node != null && node.isFolder() )
        {
            // Keep only the children without an existing current entry
            HashSet<String> neu = new HashSet<>();
            for( String cid : node.getChildren() )
            {
                BackupEntryData entry = index.getEntry( cid, true );
                if( entry == null || !entry.isExisting() )
                {
                    neu.add( cid );
                }
            }
            node.setChildren( neu );
        }
        return node;
    }

    private void scanRestoredEntries( @Nonnull Persistence p )
    {
        DrivePlugin.LOGGER.debug( "Restore successful: Result is now ->" );

        String rootFolderPrefix = "/Home/";
        // Cuts the trailing slash, leaving "/Home". This matches paths as loadMetadata stores
        // them, without a trailing slash.
        rootFolderPrefix = rootFolderPrefix.substring( 0, rootFolderPrefix.length() - 1 );

        PersistenceEntry driveRoot = p.resolve( "/drive" );
        HashSet<BackupEntryData> restored = new HashSet<>();

        // Kopiere ids in map und prüfe ob es sich um Homedirectory handelt um diese dann den
        // richtigen User zuzuordnen
        saveHomeFolders( collectRestoredEntries( driveRoot, rootFolderPrefix, restored ) );

        DrivePlugin.LOGGER.debug( "After the restore " + restored.size() + " Entry" );
    }

    /**
     * Walks the storage layout. Each two-character child of /drive is a bucket, and an entry's ID
     * is the bucket name followed by the child name: bucket "ab" with child "cdef" gives ID
     * "abcdef". Children with other name lengths, such as mountmanager, are skipped.
     */
    private @Nonnull HashMap<String, Object> collectRestoredEntries( PersistenceEntry driveRoot, String rootFolderPrefix,
                                                                     HashSet<BackupEntryData> restored )
    {
        HashMap<String, Object> homeFolders = new HashMap<>();
        for( PersistenceEntry prefixEntry : driveRoot.getChildren() )
        {
            String prefix = prefixEntry.getName();
            if( prefix.length() == 2 )
            {
                collectEntriesInBucket( prefixEntry, prefix, rootFolderPrefix, restored, homeFolders );
            }
        }
        return homeFolders;
    }

    private void collectEntriesInBucket( @Nonnull PersistenceEntry prefixEntry, @Nonnull String prefix, @Nonnull String rootFolderPrefix,
                                         @Nonnull HashSet<BackupEntryData> restored, @Nonnull HashMap<String, Object> homeFolders )
    {
        for( PersistenceEntry cPrefixEntry : prefixEntry.getChildren() )
        {
            String id = prefix + cPrefixEntry.getName();
            BackupEntryData rc = new BackupEntryData( id, Persistence.getRecoveryEnabledInstance()
                    .resolve( "drive/" + DrivePersistenceUtils.toStoragePath( id ) ) );
            DrivePlugin.LOGGER.debug( "Restored = " + rc );
            restored.add( rc );

            // Only entries at path "/Home" that have an owner count as home folders. The map is
            // keyed by the owner and holds the entry ID.
            if( rootFolderPrefix.equals( rc.getPath() ) && rc.getHomeFolderId() != null )
            {
                homeFolders.put( rc.getHomeFolderId().toString(), id );
            }
        }
    }

    private void saveHomeFolders( @Nonnull HashMap<String, Object> homeFolders )
    {
        // When no home folders were found, the existing root folder metadata is left untouched.
        if( !homeFolders.isEmpty() )
        {
            DrivePlugin.LOGGER.debug( "Restored has " + homeFolders.size() + " Homedirectories" );
            DrivePersistenceUtils.writeMetaData( PersistentRootFolder.getRootFolderFile(), homeFolders );
        }
    }

    /**
     * Collects the names of restored entries placed directly under the root, then renames mounts
     * whose names clash with them.
     */
    private void refreshMountDescriptions( @Nonnull Persistence p )
    {
        HashSet<String> restoredRootFolder = collectRootChildIds( p.resolve( "/drive" ) );
        resolveMountNameConflicts( restoredRootFolder );
    }

    private HashSet<String> collectRootChildIds( @Nonnull PersistenceEntry driveRoot )
    {
        HashSet<String> restoredRootFolder = new HashSet<>();
        for( PersistenceEntry prefixEntry : driveRoot.getChildren() )
        {
            String prefix = prefixEntry.getName();
            if( prefix.length() == 2 )
            {
                collectRootNames( prefixEntry, prefix, restoredRootFolder );
            }
        }
        return restoredRootFolder;
    }

    private void collectRootNames( @Nonnull PersistenceEntry prefixEntry, @Nonnull String prefix,
                                   @Nonnull HashSet<String> restoredRootFolder )
    {
        for( PersistenceEntry cPrefixEntry : prefixEntry.getChildren() )
        {
            String id = prefix + cPrefixEntry.getName();
            BackupEntryData rc = new BackupEntryData( id, Persistence.getRecoveryEnabledInstance()
                    .resolve( "drive/" + DrivePersistenceUtils.toStoragePath( id ) ) );
            // Only entries whose parent ID is the root "Drive" contribute their names.
            if( "Drive".equals( rc.getParentID() ) )
            {
                restoredRootFolder.add( rc.getName() );
            }
        }
    }

    /**
     * Each non-persistence mount's name, after any rename, is added to the set, so later mounts
     * also avoid it. Example: with a root folder "Docs" and two mounts named "Docs", the first
     * mount is renamed. The second is then checked against "Docs" and against the first mount's
     * new name.
     */
    private void resolveMountNameConflicts( @Nonnull HashSet<String> restoredRootFolder )
    {
        for( MountDescription mountDescription : MountManager.getInstance().getAllMountDescriptions() )
        {
            if( !"PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) ) //Skip local mounts
            {
                if( restoredRootFolder.contains( mountDescription.getName() ) )
                {
                    renameMountDescription( mountDescription, restoredRootFolder );
                }
                restoredRootFolder.add( mountDescription.getName() );
            }
        }
    }

    private void renameMountDescription( @Nonnull MountDescription mountDescription, @Nonnull HashSet<String> restoredRootFolder )
    {
        // The handler picks a name based on the names already taken. If it returns the same name,
        // nothing is changed.
        String newName = ResolveRenameHandler.getRenameName( mountDescription.getName(), restoredRootFolder );
        if( !newName.equals( mountDescription.getName() ) )
        {
            // A failed rename is logged and not rethrown, so the remaining mounts and the restore
            // still complete.
            try
            {
                String old = mountDescription.getName();
                mountDescription.setNameSilent( newName ); // Save without Events
                DrivePlugin.LOGGER.debug(
                        "Mountdescription with the name " + old + " was renamed because of name conflict to " +
                                mountDescription.getName() );
            }
            catch( Throwable t )
            {
                DrivePlugin.LOGGER.error( "Error for rename the mount description " + mountDescription.getID(), t );
            }
        }
    }
    /* ********************************************************************************* */
    /////// Restore Helper

    private void restoreEntryById( @Nonnull Persistence p, @Nonnull String entryId )
    {
        // A link ID is replaced by its target ID after the link's own storage has been copied, so
        // the target's data is copied as well.
        if( DriveIDUtils.isLink( entryId ) )
        {
            entryId = copyLinkedEntry( p, entryId );
        }

        copyIdEntry( p, entryId );
    }

    private String copyLinkedEntry( @Nonnull Persistence p, @Nonnull String oldEntryId )
    {
        // Für alle Links aus Newstructure ( mit parent ihn neu erstellen / überschreiben ( handelt sich um newstructure ) )
        DrivePlugin.LOGGER.debug( "Copy the linkID " + oldEntryId + " from the newdata" );
        // Link data is read from the previous tree. The link entry's whole parent folder is
        // copied, siblings included.
        PersistenceEntry linkBackup = p.resolve( "/driveBackup" + DrivePersistenceUtils.getLinkPath( oldEntryId ) );
        copyParentEntry( linkBackup, p.resolve( "/drive" + DrivePersistenceUtils.getLinkPath( oldEntryId ) ) );
        return DrivePersistenceUtils.readLinkData( linkBackup ).getTargetId();
    }

    private void copyParentEntry( @Nonnull PersistenceEntry fromChild, @Nonnull PersistenceEntry toChild )
    {
        PersistenceEntry fromParent = fromChild.getParent();
        // If either side has no parent, nothing is copied and only a warning is logged.
        if( fromParent != null && toChild.getParent() != null )
        {
            copyEntryTree( fromParent, toChild.getParent() );
        }
        else
        {
            DrivePlugin.LOGGER.warn( "Copy not possible because no parent available" );
        }
    }

    private void copyIdEntry( @Nonnull Persistence p, @Nonnull String entryId )
    {
        DrivePlugin.LOGGER.debug( "Copy the id " + entryId + " from the newdata" );
        // Kopiere alle ids ins richtige Verzeichnis. ( Daten unwichtig )
        copyEntryTree( p.resolve( "/driveBackup/" + DrivePersistenceUtils.toStoragePath( entryId ) ),
                       p.resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( entryId ) ) );
    }

    /**
     * Copies child entries recursively. An entry without bytes is taken as a folder and descended
     * into; otherwise its bytes overwrite the target. Target entries absent from the source are
     * left in place, so copies merge rather than replace.
     */
    private void copyEntryTree( @Nonnull PersistenceEntry from, @Nonnull PersistenceEntry to )
    {
        for( PersistenceEntry entry : from.getChildren() )
        {
            byte[] bytes = entry.getBytes();
            if( bytes == null ) // When File Folder
            {
                copyEntryTree( entry, to.resolve( entry.getName() ) );
            }
            else
            {
                to.resolve( entry.getName() ).setBytes( bytes );
            }
        }
    }

    /**
     * Accepts a backup only when it is at least 25.4 and not newer than the running application. A
     * backup older than 25.4 is always refused.
     */
    @Override
    public boolean isVersionSupportedForRestore( @Nonnull Version backupVersion )
    {
        // The DriveBackupTask is only supported from version 25.4
        return backupVersion.isHigherOrEquals( new Version( "25.4" ) ) && ApplicationDescription.get().getVersion().isHigherOrEquals( backupVersion );
    }

    /**
     * 
     * Hilfsklasse für ID <--> Backup <--> Newdata
     * <p>
     * PFAD-IDs repräsentieren denselben Pfad zu unterschiedlichen Zeiten, wenn sie von verschiedenen IDs stammen.
     *
     */
    private class BackupIndex
    {

        /**
         * The /drive tree, which after extraction holds the restored data. "Current" in this class
         * refers to it.
         */
        private PersistenceEntry drive;

        /**
         * The /driveBackup tree, holding the data that was live before the restore.
         */
        private PersistenceEntry backupDrive;

        // ID
        private HashMap<String, BackupEntryData> currentDriveIds = new HashMap<>();

        /**
         * Cache of previous-side entries by ID. currentDriveIds above is the restored-side
         * counterpart.
         */
        private HashMap<String, BackupEntryData> backupIds = new HashMap<>();

        // Pfad
        private HashMap<String, String> currentDrivePaths = new HashMap<>();

        /**
         * Maps path to ID for previous-side entries that have no home folder.
         */
        private HashMap<String, String> backupDrivePaths = new HashMap<>();

        /**
         * Maps, per home-folder owner, path to ID on the restored side, so equal paths in
         * different home folders stay apart.
         */
        private HashMap<String, HashMap<String, String>> currentDriveHomePaths = new HashMap<>();

        private HashMap<String, HashMap<String, String>> backupDriveHomePaths = new HashMap<>();

        // Helfer
        private HashSet<String> backupIdsWithData = new HashSet<>();

        /**
         * backupIdsWithData above holds the IDs found while scanning the restored tree. This set
         * holds the IDs found only in the previous data.
         */
        private HashSet<String> newIds = new HashSet<>();

        /**
         * A later call for the same path overwrites the earlier ID, so when two entries share a
         * path, the last one scanned wins.
         */
        private void indexEntry( @Nonnull BackupEntryData oldEntry, boolean current )
        {
            if( oldEntry.getHomeFolderId() == null )
            {
                (current ? currentDrivePaths : backupDrivePaths).put( oldEntry.getPath(), oldEntry.getId() );
            }
            else
            {
                (current ? currentDriveHomePaths : backupDriveHomePaths).computeIfAbsent( oldEntry.getHomeFolderId(),
                                                                                           homeFolder -> new HashMap<>() )
                        .put( oldEntry.getPath(), oldEntry.getId() );
            }
        }

        /**
         * Returns null when the path is unknown, or when the owner has no paths on that side.
         */
        private String lookupId( @Nonnull String path, @Nullable String homeDirectory, boolean current )
        {
            HashMap<String, String> dirPaths;
            if( homeDirectory == null )
            {
                dirPaths = (current ? currentDrivePaths : backupDrivePaths);
            }
            else
            {
                dirPaths = (current ? currentDriveHomePaths.get( homeDirectory )
                        : backupDriveHomePaths.get( homeDirectory ));
            }
            if( dirPaths == null )
            {
                return null;
            }
            return dirPaths.get( path );
        }

        public BackupIndex( @Nonnull Persistence p )
        {
            drive = p.resolve( "/drive" );
            backupDrive = p.resolve( "/driveBackup" );
            // The root is cached on both sides before any scan, so both walks start from the same
            // ID.
            currentDriveIds.put( "Drive", new BackupEntryData( "Drive", drive.resolve( DrivePersistenceUtils.toStoragePath( "Drive" ) ) ) );
            backupIds.put( "Drive", new BackupEntryData( "Drive", backupDrive.resolve( DrivePersistenceUtils.toStoragePath( "Drive" ) ) ) );

            PersistenceEntry backupMounts = backupDrive.resolve( "mountmanager" );
            PersistenceEntry currentMounts = drive.resolve( "mountmanager" );
            // When both mount folders exist, only previous connections whose IDs the restored data
            // lacks are copied, so restored connection settings win. Otherwise the previous mount
            // folder is copied in whole.
            if( backupMounts.exists() && currentMounts.exists() )
            {
                HashSet<String> currentMountIds = new HashSet<>();
                for( PersistenceEntry currentMount : currentMounts.getChildren() )
                {
                    currentMountIds.add( currentMount.getName() );
                }
                for( PersistenceEntry backupMounting : backupMounts.getChildren() )
                {
                    if( !currentMountIds.contains( backupMounting.getName() ) )
                    {
                        DrivePlugin.LOGGER.debug( "Connection restore = " + backupMounting.getName() );
                        copyEntryTree( backupMounting, drive.resolve( "mountmanager/" + backupMounting.getName() ) );
                    }
                }
            }
            else
            {
                copyEntryTree( backupDrive.resolve( "mountmanager" ), drive.resolve( "mountmanager" ) );
            }
            // Resets the mount manager after its connection files may have changed.
            MountManager.getInstance().reset();
            // The restored tree must be scanned first, because iterNewData tests
            // backupIdsWithData, which this scan fills.
            iterCurrentData();

            DrivePlugin.LOGGER.debug( "In the backup were " + backupIdsWithData.size() + " Entry" );
            iterNewData();

            DrivePlugin.LOGGER.debug( "In the current drive were " + newIds.size() + " new entries" );
        }

        private void iterCurrentData()
        {
            for( PersistenceEntry prefixEntry : drive.getChildren() )
            {
                String prefix = prefixEntry.getName();
                if( prefix.length() == 2 )
                {
                    iterateWithinPrefix( prefixEntry, prefix );

                }
            }
        }

        private void iterateWithinPrefix( PersistenceEntry prefixEntry, String prefix )
        {
            for( PersistenceEntry cPrefixEntry : prefixEntry.getChildren() )
            {
                // Each ID stored on the restored side is marked as present and indexed by path.
                BackupEntryData old = getEntry( prefix + cPrefixEntry.getName(), true );
                if( old != null )
                {
                    DrivePlugin.LOGGER.debug( "Backudata = " + old );
                    backupIdsWithData.add( prefix + cPrefixEntry.getName() );
                    indexEntry( old, true );
                }
            }
        }

        private void iterNewData()
        {
            for( PersistenceEntry prefixEntry : backupDrive.getChildren() )
            {
                String prefix = prefixEntry.getName();
                if( prefix.length() == 2 )
                {
                    iterateNewDataWithinPrefix( prefixEntry, prefix );
                }
            }
        }

        private void iterateNewDataWithinPrefix( PersistenceEntry prefixEntry, String prefix )
        {
            for( PersistenceEntry cPrefixEntry : prefixEntry.getChildren() )
            {
                String driveId = prefix + cPrefixEntry.getName();
                // Previous-side entries are indexed by path for lookups with current set to false.
                BackupEntryData neu = getEntry( driveId, false );
                DrivePlugin.LOGGER.debug( "Newdata = " + driveId + " -> " + neu );
                if( neu != null )
                {
                    indexEntry( neu, false );

                    // not contained in the backup
                    if( !backupIdsWithData.contains( driveId ) )
                    {
                        newIds.add( prefix + cPrefixEntry.getName() );
                    }
                }
            }
        }

        /**
         * Returns a cached entry, or creates one on first request. A link ID resolves through its
         * link file to an entry that reads the target's storage but reports the link ID. A missing
         * link file gives null; that null is cached as a value, so the next call resolves again.
         * Any other ID always yields an object, which may report isExisting as false.
         */
        private @Nullable BackupEntryData getEntry( @Nonnull String id, boolean currend )
        {
            HashMap<String, BackupEntryData> ids = currend ? currentDriveIds : backupIds;
            BackupEntryData data = ids.get( id );
            if( data == null )
            {
                if( DriveIDUtils.isLink( id ) )
                {
                    // Handelt sich nur um ein Link
                    PersistenceEntry linkDataId = Persistence.getRecoveryEnabledInstance()
                            .resolve( (currend ? "drive" : "driveBackup")
                                              + DrivePersistenceUtils.getLinkPath( id ) );
                    if( linkDataId.exists() )
                    {
                        DrivePersistenceUtils.LinkData linkData = DrivePersistenceUtils.readLinkData( linkDataId );
                        data = new LinkedBackupEntryData( id, linkData.getTargetId(), Persistence.getRecoveryEnabledInstance()
                                .resolve( (currend ? "drive" : "driveBackup")
                                                  + "/" + DrivePersistenceUtils.toStoragePath( linkData.getTargetId() ) ) );
                    }
                }
                else
                {
                    data = new BackupEntryData( id, Persistence.getRecoveryEnabledInstance()
                            .resolve( (currend ? "drive" : "driveBackup")
                                              + "/" + DrivePersistenceUtils.toStoragePath( id ) ) );
                }
                ids.put( id, data );
            }

            if( data == null )
            {
                DrivePlugin.LOGGER.debug( "Not found Current ID = " + id );
            }
            return data;
        }

        /**
         * Diese methode ordnet User Daten der richtigen Struktur zu und fügt restored Daten der aktellen Struktur hinzu
         * 
         * @param dataToRestore Entry die es zu restoren gibt
         * @param newEntriesToRestore Alle neuen Entries die dem alten zugedacht sind
         */
        public void restoreEntryPath( @Nonnull BackupEntryData dataToRestore,
                                      @Nonnull LinkedList<BackupEntryData> newEntriesToRestore )
        {
            // The walk starts at the root and moves a cursor ID down the prefixes of the entry's
            // path, creating each missing prefix from the previous data. Example: for "/A/B/C"
            // with only "/A" present, the cursor takes the ID of "/A", "/A/B" is created as a
            // middle part, and "/A/B/C" as the last element.
            String currentDriveId = "Drive";

            List<String> path = dataToRestore.getPathPrefixes();
            // Die Path Prefixe müssen nach Länge sortiert werden um die Route korrekt abzuarbeiten.
            path.sort( Comparator.comparingInt( String::length ) );
            // Nur wenn Pfad noch nicht existiert
            if( lookupId( dataToRestore.getPath(), dataToRestore.getHomeFolderId(), true ) != null )
            {
                // The full path already exists in the restored tree for the same owner, so the
                // entry is not restored.
                return;
            }

            for( int i = 0; i < path.size(); i++ )
            {
                String part = path.get( i );
                String id = lookupId( part, dataToRestore.getHomeFolderId(), true );

                // Fehlt Folder?
                if( id == null )
                {
                    if( i == path.size() - 1 )
                    {
                        currentDriveId = resolveLastElement( part, dataToRestore, currentDriveId, newEntriesToRestore );
                    }
                    else
                    {
                        currentDriveId = resolveMiddlePart( part, dataToRestore, currentDriveId );
                    }
                }
                else
                {
                    currentDriveId = id;
                }
            }
        }

        private @Nonnull String resolveLastElement( @Nonnull String part, @Nonnull BackupEntryData dataToRestore,
                                                    @Nonnull String currentDriveId,
                                                    @Nonnull LinkedList<BackupEntryData> newEntriesToRestore )
        {
            // The final segment is taken over with its previous ID. It is added to the parent's
            // children, copied into /drive, re-parented and indexed, and its children are queued
            // for a later round. With no previous entry at that path, the cursor stays unchanged.
            DrivePlugin.LOGGER.debug( "LastElement = " + part + " ( User " + dataToRestore.getHomeFolderId() + " )" );

            // Letzes Element, voll übernehmen
            BackupEntryData backupEntry = backupIds.get( lookupId( part, dataToRestore.getHomeFolderId(), false ) );

            if( backupEntry == null )
            {
                return currentDriveId;
            }

            String newId = backupEntry.getId();

            addChildToFolder( currentDriveId, newId );

            currentDriveId = restoreFolderCopy( backupEntry, currentDriveId );

            queueChildren( backupEntry, newEntriesToRestore );

            return newId;
        }

        private void addChildToFolder( String currentDriveId, @Nonnull String newId )
        {
            // Add Child
            BackupEntryData parent = currentDriveIds.get( currentDriveId );

            // The parent is taken from the cache only. If it was never cached, no child is added.
            if( parent != null )
            {
                HashSet<String> cc = parent.getChildren();
                cc.add( newId );
                parent.setChildren( cc );
            }
        }

        private @Nonnull String restoreFolderCopy( @Nonnull BackupEntryData backupEntry, @Nonnull String currentDriveId )
        {
            // Diesen in die aktuelle Struktur
            PersistenceEntry newBackupEntry = Persistence.getRecoveryEnabledInstance()
                    .resolve( "drive/"
                            + DrivePersistenceUtils.toStoragePath( backupEntry.getId() ) );
            // The copy keeps the previous ID. The fresh entry object replaces any cached one, so
            // later lookups see the copied data with the new parent ID.
            copyEntryTree( backupEntry.entry, newBackupEntry );

            // Daten aktualisieren

            BackupEntryData newEntryData = new BackupEntryData( backupEntry.getId(), newBackupEntry );
            newEntryData.setMetadata( MetaData.PARENT_ID, currentDriveId );
            currentDriveIds.put( backupEntry.getId(), newEntryData );

            indexEntry( newEntryData, true );

            return backupEntry.getId();
        }

        private void queueChildren( @Nonnull BackupEntryData backupEntry,
                                    @Nonnull LinkedList<BackupEntryData> newEntriesToRestore )
        {
            // Children listed by the previous entry are appended to the work list of
            // restoreEntriesByDepth.
            for( String childID : backupEntry.getChildren() )
            {
                BackupEntryData entry = getEntry( childID, false );
                if( entry != null )
                {
                    newEntriesToRestore.add( entry );
                }
            }
        }

        private String resolveMiddlePart( @Nonnull String part, @Nonnull BackupEntryData dataToRestore,
                                          String currentDriveId )
        {
            // An intermediate folder missing from the restored tree is recreated from the previous
            // folder at that path under a newly generated ID. Its children start empty, and deeper
            // segments add themselves.
            DrivePlugin.LOGGER.debug( "Need to Add the middle Part Element " + part + " from " + dataToRestore.getPath() );
            String id = lookupId( part, dataToRestore.getHomeFolderId(), false );
            BackupEntryData backupEntry = id == null ? null : getEntry( id, false );

            String replaceID = GUID.generateNew().toString();
            // Generates again only when the ID collides with a cached restored-side ID.
            while( currentDriveIds.containsKey( replaceID ) )
            {
                replaceID = GUID.generateNew().toString();
            }

            // Folder aktualisieren

            if( backupEntry != null )
            {
                replaceChildEntry( currentDriveId, replaceID );
                copyEntryWithId( backupEntry, replaceID );
                return replaceID;
            }
            // With no previous folder at that path, the cursor stays at the parent, so deeper
            // segments attach to the last folder that exists.
            return currentDriveId;
        }

        private void replaceChildEntry( @Nonnull String currentDriveId, @Nonnull String replaceID )
        {
            // Prunes the parent's child list of IDs that are missing in the restored tree or whose
            // path does not start with the parent's path. The new ID is then added and the list
            // written back. Example: parent "/A" with one child at "/A/x" and one missing ID keeps
            // only the first and gains the new ID.
            BackupEntryData lastParent = getEntry( currentDriveId, true );
            if( lastParent != null )
            {
                // Child mit der zuvor gegebenen ID ersetzen.
                HashSet<String> nchildren = lastParent.getChildren();
                HashSet<String> rem = new HashSet<>( nchildren );
                for( String id : rem )
                {
                    BackupEntryData child = getEntry( id, true );
                    if( child == null || !child.isExisting() || !child.getPath().startsWith( lastParent.getPath() ) )
                    {
                        nchildren.remove( id );
                    }
                }
                nchildren.add( replaceID );
                lastParent.setChildren( nchildren );
            }
        }

        private void copyEntryWithId( @Nonnull BackupEntryData backupEntry, @Nonnull String replaceID )
        {
            PersistenceEntry newEntry = Persistence.getRecoveryEnabledInstance()
                    .resolve( "drive/"
                            + DrivePersistenceUtils.toStoragePath( replaceID ) );
            copyEntryTree( backupEntry.entry, newEntry );
            BackupEntryData bd = new BackupEntryData( replaceID, newEntry );

            // Children start empty, so none of the previous folder's child IDs come along. The
            // entry is cached and indexed so later prefixes find it.
            bd.setChildren( new HashSet<>() );
            currentDriveIds.put( replaceID, bd );
            indexEntry( bd, true );
        }
    }

    private static class LinkedBackupEntryData extends BackupEntryData
    {

        private final String explicitId;

        /**
         * The superclass gets the target ID, so metadata and children come from the target's
         * storage, while the overridden getId reports the link ID to every caller.
         */
        public LinkedBackupEntryData( String id, String targetId, PersistenceEntry entry )
        {
            super( targetId, entry );
            this.explicitId = id;
        }

        @Override
        public String getId()
        {
            return explicitId;
        }

    }

    /**
     * Lazily loaded view of one stored drive entry. Name, path, parent, owner, folder flag and
     * children are read from .metadata and .folder on first access, and the setters write straight
     * back to storage.
     */
    private static class BackupEntryData
    {

        private final String id;

        private final PersistenceEntry entry;

        /**
         * Set only after a successful load. It stays false for entries without storage or
         * metadata, so such entries are checked again on each access and notice data copied in
         * later.
         */
        private boolean loaded;

        private String name;

        private String path;

        private String parentID;

        private String homeFolderId;

        private boolean folder;

        private boolean existing;

        /**
         * Empty until loaded. For folders it is replaced by the IDs read from .folder.
         */
        private HashSet<String> children = new HashSet<>();

        public BackupEntryData( @Nonnull String id, @Nonnull PersistenceEntry entry )
        {
            this.id = id;
            this.entry = entry;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return name;
        }

        public String getPath()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return path;
        }

        /**
         * Erzeugt ein Array von Stringen die nacheinander aufeinander aufabueen um den vollständigen Pfad
         * dieses entries zu erlangen.
         * @return path prefixes
         */
        public List<String> getPathPrefixes()
        {
            // Example: path "/A/B" yields ["/A", "/A/B"]. Blank segments, such as the one before
            // the leading slash, are skipped.
            List<String> r = new ArrayList<>();
            String[] paths = getPath().split( "/" );

            String cpath = "";
            for( String p : paths )
            {
                if( !p.isBlank() )
                {
                    if( p.startsWith( "/" ) )
                    {
                        cpath += p;
                    }
                    else
                    {
                        cpath += "/" + p;
                    }
                    r.add( cpath );
                }
            }

            return r;
        }

        public String getParentID()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return parentID;
        }

        public HashSet<String> getChildren()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return children;
        }

        public boolean isFolder()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return folder;
        }

        public boolean isExisting()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return existing;
        }

        public String getHomeFolderId()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            return homeFolderId;
        }

        public void setChildren( HashSet<String> children )
        {
            // Writes the set to .folder first, then keeps its own copy, so later changes by the
            // caller to the passed set do not reach the cached one.
            PersistenceEntry folder = entry.resolve( ".folder" );
            DrivePersistenceUtils.writeIdSet( folder, children );

            this.children = new HashSet<>( children );
        }

        public void setMetadata( MetaKey<?> key, Object value )
        {
            // Rewrites the whole metadata map after reading it. Clearing loaded makes the next
            // getter reload name, path, parent and owner from the written file.
            PersistenceEntry entry = this.entry.resolve( ".metadata" );
            ConcurrentHashMap<String, Object> data = DrivePersistenceUtils.readMetaData( entry );

            data.put( key.getKey(), value );

            DrivePersistenceUtils.writeMetaData( entry, data );
            // Set compute keys again
            loaded = false;
        }

        protected void loadMetadata()
        {
            if( !loaded )
            {
                // Missing storage or metadata marks the entry as non-existing and leaves loaded
                // false.
                if( !this.entry.exists() || !this.entry.resolve( ".metadata" ).exists() )
                {
                    existing = false;
                    return;
                }
                existing = true;

                ///// FOLDER

                PersistenceEntry folder = this.entry.resolve( ".folder" );
                // Whether a .folder file exists is the only test for the folder flag. A child list
                // that cannot be read is logged and treated as empty.
                if( folder.exists() )
                {
                    try
                    {
                        this.children = new HashSet<>( DrivePersistenceUtils.readIdSet( folder ) );
                    }
                    catch( Throwable e )
                    {
                        DrivePlugin.LOGGER.warn( "Error while reading children of " + folder.getPath(), e );
                        this.children = new HashSet<>();
                    }

                    this.folder = true;

                    // The root also gets the .rootfolder values as children, so the breadth-first
                    // walk from "Drive" reaches them.
                    if( "Drive".equals( getId() ) )
                    {
                        // Add the home folders which are tracked in the root folder
                        PersistenceEntry rootFolder = this.entry.resolve( ".rootfolder" );
                        if( rootFolder.exists() )
                        {
                            for( Object v : DrivePersistenceUtils.readMetaData( rootFolder ).values() )
                            {
                                this.children.add( v.toString() );
                            }
                        }
                    }
                }
                else
                {
                    this.folder = false;
                }

                ///// METADATA

                PersistenceEntry metadata = this.entry.resolve( ".metadata" );
                if( metadata.exists() )
                {
                    ConcurrentHashMap<String, Object> data = DrivePersistenceUtils.readMetaData( metadata );

                    this.name = (String)data.get( MetaData.NAME.getKey() );
                    this.path = (String)data.get( MetaData.PATH.getKey() );

                    // A trailing slash is removed, so "/A/B/" becomes "/A/B" and paths compare
                    // equal in lookups on both sides.
                    if( this.path != null && this.path.endsWith( "/" ) )
                    {
                        this.path = this.path.substring( 0, this.path.length() - 1 );
                    }
                    this.parentID = (String)data.get( MetaData.PARENT_ID.getKey() );
                    // Userspezifische Daten lesen
                    // The home folder owner is stored as a GUID; its text form is kept.
                    Object homeFolder = data.get( MetaData.HOMEFOLDER.getKey() );
                    this.homeFolderId = homeFolder == null ? null : homeFolder.toString();
                }
                loaded = true;
            }
        }

        @Override
        public String toString()
        {
            if( !loaded )
            {
                loadMetadata();
            }
            // Lists each stored child file with its size. Only the variant without an owner
            // includes this list.
            String files = "";
            for( @Nonnull PersistenceEntry child : entry.getChildren() )
            {
                files = files + child.getPath() + " (" + child.size() + ") ,";
            }
            if( homeFolderId != null )
            {
                return "BackupEntryData{" + "id='" + getId() + '\'' + ", path='" + path + '\'' + ", userID='" +
                        homeFolderId + '\'' + ", children=" + Arrays.toString( children.toArray() ) + ", parentID=" +
                        parentID + '}';
            }
            return "BackupEntryData{" + "id='" + getId() + '\'' + ", path='" + path + '\'' + ", children=" +
                    Arrays.toString( children.toArray() ) + ", parentID=" + parentID + ", p_files=" + files + " ("
                    + entry.getChildren().size() + ")}";
        }
    }
}
