/*
 * Keeps a drive folder's children as a Bon-encoded set of child IDs in a ".folder" persistence
 * entry beside the bound entry's storage path. Changes to the set (addChild, removeChild) take a
 * write lock on that entry, read the whole set, change it and write it back, so each change is one
 * read-modify-write under the lock. The set holds no names: name uniqueness is checked by looking
 * up each child's name in the server cache, with a fallback to loading the stored entry. The
 * public createChild methods check edit access and the name, leave creation to
 * PersistentDriveEntry, log a Create event when no operation is active and notify observers.
 */
package com.inet.drive.server.persistence;

import static com.inet.drive.server.persistence.DrivePersistenceUtils.lockForWrite;
import static com.inet.drive.server.persistence.DrivePersistenceUtils.readIdSet;
import static com.inet.drive.server.persistence.DrivePersistenceUtils.writeIdSet;
import static com.inet.persistence.Persistence.getRecoveryEnabledInstance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistent {@link Folder}.
 */
public class PersistentFolder implements Folder
{
    /**
     * The drive entry this folder feature is bound to; it supplies the server, the folder path
     * used in conflicts, and the access checks.
     */
    PersistentDriveEntry driveFolder;

    /**
     * Resolved once in the constructor and used as the lock target; the methods re-resolve
     * folderEntryPath under the lock to read and write the set.
     */
    PersistenceEntry folderEntry;

    final String folderEntryPath;

    /**
     * Adds childId under the write lock. An ID already in the set is a silent no-op, even if
     * nameFromChild differs from the child's stored name. A name already used by another child
     * throws an already-exists conflict, and a lock timeout throws LockException.
     */
    void addChild( final String childId, final String nameFromChild ) throws DriveOperationConflictException
    {
        try (ServerLock lock = lockForWrite( folderEntry ))
        {
            // The set is read and written only while the lock is held, so another writer taking
            // this lock cannot slip a change in between the read and the write.
            PersistenceEntry entry = getRecoveryEnabledInstance().resolve( folderEntryPath );
            Set<String> set = readIdSet( entry );
            if( set.contains( childId ) )
            {
                return;
            }
            // No ID is excluded, so every current child's name counts; childId cannot match itself
            // here because it was just found absent from the set.
            String existingEntry = findChildIdByName( set, nameFromChild, null );
            if( existingEntry != null )
            {
                // throw conflict exception
                DriveEntry entryWithConflict = driveFolder.getServer().resolveStoredEntry( existingEntry );

                // The flag tells whether the clashing entry is a folder; it is false when that
                // entry no longer resolves.
                throwAlreadyExists( existingEntry, childId, nameFromChild,
                                    entryWithConflict != null && entryWithConflict.hasFeature( DriveEntry.FOLDER ) );
            }
            else
            {
                set.add( childId );
                // The whole set is written back, not just the new ID.
                writeIdSet( entry, set );
            }
        }
        catch( TimeoutException e )
        {
            DrivePlugin.LOGGER.debug( e.getMessage(), e );
            // lockForWrite waits 200 ms for the lock; after that the caller gets a LockException
            // instead of the timeout.
            throw new LockException();
        }
        catch( JsonException e )
        {
            // The stored set could not be decoded; throwCorrupt logs this and throws a corrupt
            // conflict, so the child is not added.
            throwCorrupt( childId, folderEntryPath, e );
        }
        catch( IOException e )
        {
            // Conflicts thrown inside the try arrive here as IOException and are rethrown
            // unchanged. Any other IOException becomes a corrupt conflict, and the child is not added.
            if( e instanceof DriveOperationConflictException )
            {
                // not corrupt exception but conflict exception by upper methods called
                throw (DriveOperationConflictException)e;
            }
            throwCorrupt( childId, folderEntryPath, e );
        }
    }

    /**
     * The first ID is the entry that already holds the name and the second is the entry asking for
     * it; the conflict carries this folder's path.
     */
    void throwAlreadyExists( String childId, String otherId, String nameFromChild, boolean isFolder )
        throws DriveOperationConflictException
    {
        SingleEntryConflict conflict = DriveOperationConflictException.createAlreadyExistConflict( childId, otherId,
                                                                                                   nameFromChild,
                                                                                                   driveFolder.getPath(),
                                                                                                   isFolder );
        throw DriveOperationConflictException.createSingleConflictException( true, conflict );
    }

    /**
     * This method never returns normally: it logs the corrupt-folder message for the given path
     * and then throws a corrupt conflict for childId.
     */
    void throwCorrupt( String childId, String folderEntryPath2, Exception e ) throws DriveOperationConflictException
    {
        DrivePlugin.LOGGER.error(
                                  DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.folder", folderEntryPath2 ),
                                  e );
        throw DriveOperationConflictException.createSingleConflictException( childId,
                                                                             DriveOperationConflictException.CONFLICT.corrupt,
                                                                             folderEntryPath2 );
    }

    /**
     * Returns false when the name is free and throws an already-exists conflict when it is taken,
     * so it never returns true. childId is excluded from the check, so giving an entry its own
     * current name passes. Only a read lock is held, so the name can still be taken before a later
     * addChild.
     */
    public boolean checkNameAvailable( String name, boolean isChildFolder, @Nullable String childId )
        throws DriveOperationConflictException
    {
        Set<String> set;
        try (ServerLock lock = getRecoveryEnabledInstance().getReadLock( folderEntry.getPath(), 200 ))
        {
            PersistenceEntry entry = getRecoveryEnabledInstance().resolve( folderEntryPath );
            set = readIdSet( entry );
            String nameID = findChildIdByName( set, name, childId );
            if( nameID != null )
            {
                // Unlike addChild, the ID of the entry being named may be null here.
                throwAlreadyExists( nameID, childId, name, isChildFolder );
            }
        }
        catch( JsonException | IOException e )
        {
            if( e instanceof DriveOperationConflictException )
            {
                // not corrupt exception but conflict exception by upper methods called
                throw (DriveOperationConflictException)e;
            }
            throwCorrupt( childId, folderEntryPath, e );
        }
        return false;
    }

    /**
     * Rejects any name containing "/" with an invalidName conflict, then returns the first child
     * ID, other than excludedID, whose name equals the given name exactly (case-sensitive), or
     * null. Each child costs a cache lookup, and a child missing from the cache also costs a
     * resolveStoredEntry.
     */
    String findChildIdByName( Set<String> set, String name, String excludedID ) throws DriveOperationConflictException
    {
        if( name.contains( "/" ) )
        {

            throw DriveOperationConflictException.createSingleConflictException( true,
                                                                                 new DriveOperationConflictException.SingleEntryConflict( null,
                                                                                                                                          excludedID,
                                                                                                                                          CONFLICT.invalidName,
                                                                                                                                          "The name '"
                                                                                                                                                + name
                                                                                                                                                + "' contain invalid characters. A '/' in the name is not allowed!\n"
                                                                                                                                                + driveFolder.getPath() ) );
        }
        for( String id : set )
        {
            if( excludedID != null && excludedID.equals( id ) )
            {
                continue;
            }
            Object nameFromCache = driveFolder.getServer()
                                              .getCache()
                                              .get( DriveUtils.getCacheEntry( id, MetaData.NAME.getKey() ) );
            if( nameFromCache == null )
            {
                // assume that name is always cached to prevent having to load each entry
                // this should work because names must be unique within the folder, so if id exists, also name must
                // exist

                // if cache entry is wrong or removed we fall back to the hard way and load the entry
                DriveEntry entryResult = driveFolder.getServer().resolveStoredEntry( id );
                // A stale ID that no longer resolves, or a child without metadata, is skipped, so
                // it never blocks a name.
                if( entryResult == null || !entryResult.hasFeature( DriveEntry.META_DATA ) )
                {
                    continue;
                }
                MetaData metaData = entryResult.getFeature( DriveEntry.META_DATA );
                if( metaData == null )
                {
                    continue;
                }
                nameFromCache = metaData.getMetaData( MetaData.NAME );
            }
            // A child without a name is only logged; since the name being checked is never null,
            // that child cannot match it.
            if( nameFromCache == null )
            {
                DrivePlugin.LOGGER.warn( "Drive Entry with the ID " + id + " contain no name" );
            }
            if( name.equals( nameFromCache ) )
            {
                return id;
            }
        }
        return null;
    }

    /**
     * Returns true only when childId was in the set and the reduced set was written back; an
     * absent ID returns false and nothing is written. A decode failure throws a corrupt conflict
     * instead.
     */
    boolean removeChild( final String childId ) throws DriveOperationConflictException
    {
        Set<String> set;
        try (ServerLock lock = lockForWrite( folderEntry ))
        {
            PersistenceEntry entry = getRecoveryEnabledInstance().resolve( folderEntryPath );
            set = readIdSet( entry );
            if( set.remove( childId ) )
            {
                writeIdSet( entry, set );
                return true;
            }
        }
        catch( TimeoutException e )
        {
            DrivePlugin.LOGGER.debug( e.getMessage(), e );
            throw new LockException();
        }
        catch( JsonException | IOException e )
        {
            throwCorrupt( childId, folderEntryPath, e );
        }

        return false;
    }

    /**
     * Only tests whether ".folder" exists under the entry's persistence entry; unlike the
     * constructor, it never creates it.
     */
    static boolean folderEntryExists( PersistentDriveEntry driveEntry )
    {
        return driveEntry.getPersistenceEntry().resolve( ".folder" ).exists();
    }

    /**
     * @param e the {@link DriveEntry} to bind to.
     */
    public PersistentFolder( PersistentDriveEntry e )
    {
        driveFolder = e;
        folderEntryPath = e.storagePath() + ".folder";
        folderEntry = getRecoveryEnabledInstance().resolve( e.storagePath() + ".folder" );
        // A missing ".folder" entry is written as an empty set, so later reads find decodable data
        // instead of a missing value.
        if( !folderEntry.exists() )
        {
            try (ServerLock lock = lockForWrite( folderEntry))
            {
                writeIdSet( folderEntry, new HashSet<>() );

            }
            catch( TimeoutException e1 )
            {
                DrivePlugin.LOGGER.debug( e1.getMessage(), e1 );
                throw new LockException();
            }
        }
    }

    /**
     * Read access is checked before any ID is read. IDs that no longer resolve are dropped without
     * notice, and the list follows the set's iteration order, not the names.
     */
    @Override
    public @Nonnull List<@Nonnull DriveEntry> getChildren()
    {
        driveFolder.checkReadAccess();
        Set<String> ids = readChildIds();
        List<DriveEntry> list = new LinkedList<>();
        for( String id : ids )
        {
            DriveEntry result = driveFolder.getServer().resolveStoredEntry( id );
            if( result == null )
            {
                continue;
            }
            list.add( result );
        }
        return list;
    }

    /**
     * Missing or empty data gives a new empty set. Undecodable data is logged and gives the
     * immutable Set.of(), so callers see an empty folder rather than an error.
     */
    private Set<String> readChildIds()
    {
        try (ServerLock lock = getRecoveryEnabledInstance().getReadLock( folderEntry.getPath(), 200 ))
        {
            PersistenceEntry childidsEntry = getRecoveryEnabledInstance().resolve( folderEntryPath );
            byte[] childIds = childidsEntry.getBytes();
            if( childIds == null || childIds.length == 0 )
            {
                return new HashSet<>();
            }
            return new Bon().fromBinary( childIds, Set.class );
        }
        catch( JsonException e )
        {
            DrivePlugin.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.folder", folderEntryPath ),
                                      e );
            return Set.of();
        }
    }

    /**
     * Counts the stored IDs, including stale ones, so this can be true while getChildren returns
     * an empty list.
     */
    @Override
    public boolean hasChildren()
    {
        driveFolder.checkReadAccess();
        Set<String> set = readChildIds();
        return !set.isEmpty();
    }

    /**
     * The checks run in order: edit access first, then a non-empty name with no "/", and only then
     * is the folder entry created.
     */
    @Override
    public @Nonnull DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
    {
        if( !driveFolder.hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict( driveFolder.getID(),
                                                                                                                                          CONFLICT.writeProtected ) );
        }
        if( name.isEmpty() || name.contains( "/" ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict( driveFolder.getID(),
                                                                                                                                          CONFLICT.invalidName ) );
        }
        PersistentDriveEntry folder = PersistentDriveEntry.createFolder( driveFolder, name, driveFolder.getServer() );

        // A Create event is logged only when no DriveUtils operation is active, while observers
        // are notified in both cases.
        if( DriveUtils.getOperation() == null )
        {
            DriveEventType.Create.logEntry( folder );
        }

        driveFolder.getServer().notifyObservers( EventType.CREATED, folder );
        return folder;
    }

    /**
     * Runs the same access and name checks against the data entry's name, and also caches
     * thumbnails for the new entry before logging and notifying.
     */
    @Override
    public @Nonnull DriveEntry createChild( @Nonnull DataEntry entry ) throws DriveOperationConflictException
    {
        if( !driveFolder.hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict( driveFolder.getID(),
                                                                                                                                          CONFLICT.writeProtected ) );
        }
        if( entry.getName().isEmpty() || entry.getName().contains( "/" ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict( driveFolder.getID(),
                                                                                                                                          CONFLICT.invalidName ) );
        }
        PersistentDriveEntry folder = PersistentDriveEntry.createFromEntry( driveFolder, entry,
                                                                            driveFolder.getServer() );

        ThumbnailCache.getInstance().cacheThumbnails( folder );

        if( DriveUtils.getOperation() == null )
        {
            DriveEventType.Create.logEntry( folder );
        }

        driveFolder.getServer().notifyObservers( EventType.CREATED, folder );
        return folder;
    }

}
