/*
 * Keeps the metadata of one drive entry in a concurrent map backed by a ".metadata" persistence
 * file, and mirrors the values into the server's memory cache. open() handles the root entry
 * "Drive", and the public constructor handles other IDs; each either loads an existing file or
 * writes initial values. Changes go through applyMetaData or updateMetaData, which edit the map,
 * then call saveLocked to write cache and file under a write lock, then optionally notify
 * observers. getMetaData reads the cache first and falls back to loading the file. A non-root file
 * that reads back empty marks the object corrupt, which blocks single-key changes.
 */
package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DriveEntryMetaData implements MetaData
{

    /**
     * Keys whose change through applyMetaData also stamps MODIFIED and MODIFIEDBY; the static list
     * is filled once and only read afterwards.
     */
    private static final List<MetaKey> metaKeys = new ArrayList<>();

    static
    {
        metaKeys.add(PATH);
        metaKeys.add(NAME);
        metaKeys.add(MetaData.SIZE);
        metaKeys.add(CREATOR_ID);
    }

    /**
     * Creates the default meta data for the Drive root.
     */
    private static ConcurrentHashMap<String, Object> createDefaultMetaData()
    {
        // The root defaults hold no CREATOR_ID and no PARENT_ID, which is why getMetaData skips
        // the file fallback for the root's PARENT_ID; CREATE takes the time of this call.
        ConcurrentHashMap<String, Object> metaData = new ConcurrentHashMap<>();
        metaData.put(ID.getKey(), "Drive");
        metaData.put(CREATE.getKey(), System.currentTimeMillis());
        metaData.put(CREATOR.getKey(), "System");
        metaData.put(NAME.getKey(), "");
        metaData.put(PATH.getKey(), "/");
        return metaData;
    }

    /**
     * Creates a {@link DriveEntryMetaData} object for Drive that loads the meta data file if it exists. Otherwise create a new
     * {@link DriveEntryMetaData} object with default values.
     *
     * @param persistentDriveEntry The object for all informations which are needs for meta data
     * @return {@link DriveEntryMetaData} object
     */
    static DriveEntryMetaData open( PersistentDriveEntry persistentDriveEntry )
    {
        // The root always uses the fixed ID "Drive"; an existing file is loaded by the public
        // constructor, otherwise the private constructor writes the defaults.
        String id = "Drive";
        if( Persistence.getRecoveryEnabledInstance()
                       .resolve( persistentDriveEntry.storagePathFor( id ) + ".metadata" )
                       .exists() )
        {
            return new DriveEntryMetaData( id, persistentDriveEntry );
        }
        return new DriveEntryMetaData( persistentDriveEntry );
    }

    /**
     * Set by readMetaFile when a non-root file reads back empty; while set, applyMetaData rejects
     * every change with a corrupt conflict.
     */
    private boolean corrupt;

    private PersistentDriveEntry entry;

    private PersistenceEntry metaFile;

    /**
     * Stays null until filled; loadMetaData and readMetaFile only read the file while this is
     * null, so later calls reuse the loaded map.
     */
    private ConcurrentHashMap<String, Object> metaData;

    /**
     * Creates a default {@link DriveEntryMetaData} object if the meta data file does not exist. Create the metadata file for
     * Drive.
     *
     * @param persistentDriveEntry The object for all informations which are needs for meta data
     */
    private DriveEntryMetaData( PersistentDriveEntry persistentDriveEntry )
    {
        String id = "Drive";
        entry = persistentDriveEntry;
        metaFile = Persistence.getRecoveryEnabledInstance().resolve(
                                                                     persistentDriveEntry.storagePathFor( id )
                                                                             + ".metadata" );
        // The defaults are written immediately so the file exists for the next open(); a lock
        // timeout is swallowed and the object still holds the defaults in memory.
        metaData = createDefaultMetaData();
        try
        {
            saveLocked();
        }
        catch( DriveOperationConflictException e )
        {
            // lock conflicts are ignored here
        }
    }

    /**
     * Creates a new {@link DriveEntryMetaData} object to load and save values from metadata file.
     *
     * @param id The ID from entry
     * @param persistentDriveEntry The object for all informations which are needs for meta data
     */
    public DriveEntryMetaData( String id, PersistentDriveEntry persistentDriveEntry )
    {
        entry = persistentDriveEntry;
        metaFile = Persistence.getRecoveryEnabledInstance().resolve(
                                                                     persistentDriveEntry.storagePathFor( id )
                                                                             + ".metadata" );
        if( metaFile.exists() )
        {
            // The field is still null here, so loadMetaData actually reads the file, sets the
            // field itself, and returns that same map.
            metaData = loadMetaData();
        }
        else
        {
            metaData = new ConcurrentHashMap<>();

            metaData.put(ID.getKey(), id);
            metaData.put(CREATE.getKey(), System.currentTimeMillis());
            // A new entry records the logged-in user as creator; without one, construction fails
            // before anything is written to the file.
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();

            if( user == null )
            {
                throw new AccessDeniedException( "No user is login" );
            }
            metaData.put(CREATOR_ID.getKey(), user.getID());
            metaData.put(CREATOR.getKey(), user.getDisplayName());
            try
            {
                saveLocked();
            }
            catch( DriveOperationConflictException e )
            {
                // lock conflicts are ignored here
            }
        }
    }

    /**
     * Private function for save meta data with lock
     */
    private void saveLocked() throws DriveOperationConflictException
    {
        // The lock is released after both the cache and the file are written; a timeout is logged
        // and turned into a "locked" conflict for this entry's ID.
        try( ServerLock lock = DrivePersistenceUtils.lockForWrite( metaFile ) )
        {
            writeMetaData();
        }
        catch( TimeoutException e )
        {
            DrivePlugin.LOGGER.warn( e.getMessage(), e );
            throw DriveOperationConflictException.createSingleConflictException(
                                                                                 false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict(
                                                                                         entry.getID(),
                                                                                         DriveOperationConflictException.CONFLICT.locked ) );
        }
    }

    /**
     * Writes all loaded metadata back to persistence.
     */
    private void writeMetaData()
    {
        // Every key except ID is copied into the cache; keys already removed from the map are not
        // touched here, so callers remove their cache entries themselves, as applyMetaData does.
        for( String metadataKey : metaData.keySet() )
        {
            if( !MetaData.ID.getKey().equals( metadataKey ) )
            {
                Object value = metaData.get( metadataKey );
                entry.getServer().getCache().put( DriveUtils.getCacheEntry( entry, metadataKey ), value );
            }
        }
        // The whole map is written on every save, not just the changed key.
        DrivePersistenceUtils.writeMetaData( metaFile, metaData );
    }

    /**
     * Load all metadata for default drive or for persistentDriveEntry.
     *
     * @return ConcurrentHashMap with metadata key, value
     */
    private ConcurrentHashMap<String, Object> loadMetaData()
    {
        if( metaData == null )
        {
            // Reading under a read lock keeps the file from being read while a writer holds it.
            try( ServerLock lock = DrivePersistenceUtils.lockForRead( metaFile ) )
            {
                readMetaFile();
                MemoryStoreMap map = entry.getServer().getCache();
                // Every registered meta key is either stored or removed in the cache, so no cached value
                // outlives a key that is absent from the file.
                for( MetaKey<?> key : MetaKeyRegistry.getAllMetaKeys() )
                {
                    Object value = metaData.get( key.getKey() );
                    if( value == null )
                    {
                        map.remove( DriveUtils.getCacheEntry( entry, key.getKey() ) );
                        continue;
                    }
                    map.put( DriveUtils.getCacheEntry( entry, key.getKey() ), value );
                }

            }
            catch( TimeoutException e )
            {
                DrivePlugin.LOGGER.debug( e.getMessage(), e );
                // A read lock timeout becomes a LockException naming the entry, unlike saveLocked,
                // which throws a conflict exception.
                throw new LockException( "Cannot acces entry " + entry.getID() + " because it is locked" );
            }

        }
        // Once loaded, the map is returned without touching the file or the cache again.
        return metaData;
    }

    /**
     * Reads the drive meta data file.
     */
    private void readMetaFile()
    {
        if( metaData == null )
        {
            metaData = DrivePersistenceUtils.readMetaData( metaFile );
            // An empty result is accepted only for the root, which gets fresh defaults in memory
            // without writing them; any other entry keeps the empty map and is flagged corrupt.
            if( metaData.isEmpty() )
            {
                if( entry.getID().equals( "Drive" ) )
                {
                    metaData = createDefaultMetaData();
                }
                else
                {
                    corrupt = true;
                }
            }
        }
    }

    @Override
    public <T> void setMetaData( @Nonnull MetaKey<T> metaKey, @Nullable T value )
            throws DriveEntry.UnmodifiableEntryException,
            DriveOperationConflictException
    {
        // Only entries the caller may edit can be changed through this public method; otherwise a
        // writeProtected conflict is thrown before any validation.
        if( !entry.hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException(
                                                                                 false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict(
                                                                                         entry.getID(),
                                                                                         DriveOperationConflictException.CONFLICT.writeProtected ) );
        }

        applyMetaData( metaKey, value, true );
    }


    /**
     * Updates a metadata value without triggering observer notifications.
     *
     * @param metaKey the metadata key to modify
     * @param value the new metadata value or {@code null} to remove the entry
     * @param <T> the type of the metadata value
     * @throws UnmodifiableEntryException if the entry is not modifiable
     * @throws DriveOperationConflictException if the metadata cannot be persisted
     */
    <T> void setMetaDataQuietly( @Nonnull MetaKey<T> metaKey, @Nullable T value )
            throws DriveEntry.UnmodifiableEntryException,
            DriveOperationConflictException
    {
        // Skips the edit-access check and all observer events and rename logging, but keeps the
        // ID, corrupt, name and path rules of applyMetaData.
        applyMetaData( metaKey, value, false );
    }

    /**
     * Updates multiple metadata values at once and optionally emits change events.
     *
     * @param metaDataList the metadata changes to apply
     * @param observers whether observer notifications should be fired
     * @throws DriveOperationConflictException if the metadata cannot be persisted
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void updateMetaData( @Nonnull Map<@Nonnull MetaKey<?>, Object> metaDataList, boolean observers )
            throws DriveOperationConflictException
    {
        // Old values are captured only when events will be sent, since they are used only for the
        // events.
        Map<MetaKey, Object> oldMetaData = new HashMap<>();
        for( MetaKey<?> metaKey : metaDataList.keySet() )
        {
            if( observers )
            {
                oldMetaData.put( metaKey, metaData.get( metaKey.getKey() ) );
            }
            // All keys are written to the map first so one locked save covers the batch; unlike
            // applyMetaData, this path does not couple name and path, stamp MODIFIED, or check the
            // corrupt flag.
            metaData.put( metaKey.getKey(), metaDataList.get( metaKey ) );
        }
        saveLocked();
        if( observers )
        {
            // One MODIFIED event per key, sent only after a successful save, with the new value
            // read back from the map.
            for( MetaKey<?> metaKey : metaDataList.keySet() )
            {
                entry.getServer().notifyObservers(
                                                   DriveObserver.EventType.MODIFIED,
                                                   new DriveObserver.EventType.MetaDataChange( entry.getID(), metaKey, oldMetaData.get( metaKey ),
                                                                       metaData.get( metaKey.getKey() ) ) );
            }
        }
    }

    /**
     * Applies a metadata update to this entry.
     * <p>
     * A change of the name also updates the path and vice versa. The method persists the metadata change and, when
     * {@code observers} is {@code true}, emits the corresponding change events and logs renames.
     * </p>
     *
     * @param metaKey the metadata key to modify
     * @param value the new metadata value or {@code null} to remove the entry
     * @param observers whether observer notifications should be fired after a successful update
     * @param <T> the type of the metadata value
     * @throws UnmodifiableEntryException if the entry is not modifiable
     * @throws DriveOperationConflictException if the metadata cannot be persisted
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> void applyMetaData( @Nonnull MetaKey<T> metaKey, @Nullable T value, boolean observers )
            throws DriveEntry.UnmodifiableEntryException,
            DriveOperationConflictException
    {
        // The ID is fixed for the life of the entry, so changing it is an argument error rather
        // than a conflict.
        if( ID.getKey().equals( metaKey.getKey() ) )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangeid", entry.getID(), value ) );
        }
        if( corrupt )
        {
            throw DriveOperationConflictException.createSingleConflictException(
                                                                                 entry.getID(),
                                                                                 DriveOperationConflictException.CONFLICT.corrupt,
                                                                                 metaFile.getPath() );
        }
        Object oldValue = metaData.get( metaKey.getKey() );
        // Equal values end the call with no save and no event, except for SIZE, which is always
        // saved and announced; for example, setting NAME to "a.txt" when it is already "a.txt"
        // does nothing.
        if( Objects.equals( oldValue, value ) && !SIZE.getKey().equals( metaKey.getKey() ) )
        { // no change
            return;
        }

        // The second key and its old value are filled when a name change also rewrites the path,
        // or the reverse, so a second event can be sent later.
        MetaKey metaKey2 = null;
        Object oldValue2 = null;
        if( NAME.getKey().equals( metaKey.getKey() ) )
        {
            // Update Name and Path
            if( value == null || value.toString().isBlank() )
            {
                throw DriveOperationConflictException.createSingleConflictException(
                                                                                     false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                             null,
                                                                                             entry.getID(),
                                                                                             DriveOperationConflictException.CONFLICT.invalidName,
                                                                                             DrivePlugin.MSG_SERVER.getMsg(
                                                                                                                            "drive.entry.cannotchangename",
                                                                                                                            oldValue,
                                                                                                                            value ) ) );

            }
            // A name is one path segment, so a slash would change the path structure and is
            // rejected as an invalid name.
            if( value.toString().contains( "/" ) )
            {
                throw DriveOperationConflictException.createSingleConflictException(
                                                                                     false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                             null,
                                                                                             entry.getID(),
                                                                                             DriveOperationConflictException.CONFLICT.invalidName,
                                                                                             DrivePlugin.MSG_SERVER.getMsg(
                                                                                                                            "drive.entry.invalidname",
                                                                                                                            value ) ) );

            }
            String newPath;
            // The privileged scope lets the parent lookup and the name check run whatever the
            // caller's own rights on the parent are.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() )
            {
                String parentID = (String) metaData.get( MetaData.PARENT_ID.getKey() );
                if( parentID == null )
                {
                    throw new IllegalArgumentException( DrivePlugin.MSG.getMsg( "drive.entry.invalidparent" ) );
                }
                DriveEntry parentEntry = entry.getServer().resolveEntry( parentID );
                if( parentEntry == null )
                {
                    throw new IllegalArgumentException( DrivePlugin.MSG.getMsg( "drive.entry.invalidparent" ) );
                }
                // The new path is the parent's path plus the name; with parent path "/docs/" and
                // name "a.txt" the result is "/docs/a.txt", and for the root's path "/" it is
                // "/a.txt".
                newPath = parentEntry.getPath() + value;
                PersistentFolder folder = (PersistentFolder)parentEntry.getFeature( DriveEntry.FOLDER );
                if( folder != null )
                {
                    // The name must be free in the parent folder; the entry's folder flag and its
                    // own ID are passed to checkNameAvailable together with the name.
                    folder.checkNameAvailable( value.toString(), entry.hasFeature( DriveEntry.FOLDER ), entry.getID() );
                }
            }

            metaKey2 = PATH;
            oldValue2 = metaData.get( metaKey2.getKey() );
            // A name change needs an existing path to replace; an entry without one is treated as
            // invalid metadata.
            if( metaData.get( metaKey2.getKey() ) == null )
            {
                throw new IllegalArgumentException(
                        DrivePlugin.MSG_SERVER.getMsg( "drive.entry.invalidmetadata", PATH.getKey() ) );
            }
            if( entry.hasFeature( DriveEntry.FOLDER ) )
            {
                // Folder paths end with a slash, so a folder named "sub" under "/docs/" gets
                // "/docs/sub/", and its children's paths build on it in the same way.
                newPath += '/';
            }
            metaData.put( metaKey2.getKey(), newPath );
            // Paths that depend on this entry are updated before the metadata itself is saved
            // further below.
            DrivePersistenceUtils.updateMovedPaths( entry, newPath, null, null, null );

        }
        else if( PATH.getKey().equals( metaKey.getKey() ) )
        {
            // Update Path and Name
            if( value == null )
            {
                // A path cannot be removed, since the name is derived from it.
                throw new IllegalArgumentException(
                        DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangepath", oldValue, value ) );
            }
            metaKey2 = NAME;
            oldValue2 = metaData.get( metaKey2.getKey() );
            // get last element from path as name
            String[] split = DriveUtils.splitPath( value.toString() );
            // The last element returned by DriveUtils.splitPath becomes the new name, and a blank
            // last element is rejected.
            String name = split[split.length - 1];
            if( name.isBlank() )
            {
                throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangepath", oldValue, value ) );
            }
            {
                // Availability is checked in the entry's current parent folder, not in a folder
                // derived from the new path.
                DriveEntry parent = entry.getParent();
                if( parent != null )
                {
                    PersistentFolder folder = (PersistentFolder)parent.getFeature( DriveEntry.FOLDER );
                    if( folder != null )
                    {
                        folder.checkNameAvailable( name, entry.hasFeature( DriveEntry.FOLDER ), entry.getID() );
                    }
                }
            }
            // When the last segment equals the current name, the second key is cleared, so no name
            // event and no rename log entry follow.
            if( name.equals( oldValue2 ) )
            {
                // does not change the name
                metaKey2 = null;
            }
            else
            {
                metaData.put( metaKey2.getKey(), name );
            }
            DrivePersistenceUtils.updateMovedPaths( entry, value.toString(), null, null, null );
        }

        // Only PATH, NAME, SIZE and CREATOR_ID count as modifications that update the modified
        // time and editor.
        if( metaKeys.contains( metaKey ) )
        {
            metaData.put( MetaData.MODIFIED.getKey(), System.currentTimeMillis() );
            GUID uid = UserManager.getInstance().getCurrentUserAccountID();
            if( uid != null )
            {
                metaData.put( MetaData.MODIFIEDBY.getKey(), uid );
            }
            else
            {
                DrivePlugin.LOGGER.warn(
                        "No login User change meta data for key " + metaKey.getKey() + " for entry " + metaData.get( "PATH" ) );
                // Without a logged-in user the editor is removed from both the map and the cache,
                // so no earlier editor stays recorded for this change.
                metaData.remove( MetaData.MODIFIEDBY.getKey() );
                entry.getServer().getCache().remove( DriveUtils.getCacheEntry( entry, MetaData.MODIFIEDBY.getKey() ) );
            }
        }

        // A ConcurrentHashMap cannot store null values, so null means removal; the cache entry is
        // also removed explicitly because writeMetaData only adds entries.
        if( value == null )
        {
            metaData.remove( metaKey.getKey() );
            entry.getServer().getCache().remove( DriveUtils.getCacheEntry( entry, metaKey.getKey() ) );
        }
        else
        {
            metaData.put( metaKey.getKey(), value );
        }
        // Saving happens before any event, so observers only see changes that reached the file; a
        // lock timeout leaves the map changed in memory but throws before the events.
        saveLocked();
        if( observers )
        {
            // The event for the requested key is sent first, then the event for the coupled name
            // or path key.
            entry.getServer().notifyObservers(
                                               DriveObserver.EventType.MODIFIED,
                                               new DriveObserver.EventType.MetaDataChange( entry.getID(), metaKey, oldValue,
                                                                   metaData.get( metaKey.getKey() ) ) );
            if( metaKey2 != null )
            {
                entry.getServer().notifyObservers(
                                                   DriveObserver.EventType.MODIFIED,
                                                   new DriveObserver.EventType.MetaDataChange( entry.getID(), metaKey2, oldValue2,
                                                                       metaData.get( metaKey2.getKey() ) ) );
            }
            // Renames are logged only outside a running DriveUtils operation, with the old name
            // taken from whichever key was the name.
            if( DriveUtils.getOperation() == null )
            {
                if( metaKey == NAME )
                {
                    DriveEventType.Rename.logEntry( entry, oldValue );
                }
                else if( metaKey2 == NAME )
                {
                    DriveEventType.Rename.logEntry( entry, oldValue2 );
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> metKey )
    {
        // ID, NAME, CREATOR_ID, PARENT_ID and HOMEFOLDER can be read without a read-access check;
        // every other key requires read access.
        if( metKey != ID && metKey != NAME && metKey != CREATOR_ID && metKey != MetaData.PARENT_ID
            && metKey != MetaData.HOMEFOLDER )
        {
            entry.checkReadAccess();
        }
        Object value = entry.getServer().getCache().get( DriveUtils.getCacheEntry( entry, metKey.getKey() ) );
        // A cache miss falls back to the file, except for the root's PARENT_ID, which the root's
        // defaults never hold.
        if( value == null && (metKey != MetaData.PARENT_ID || !entry.getID().equals( "Drive" )) )
        {
            value = loadMetaData().get( metKey.getKey() ); // load without permission check
        }
        // These keys are returned as GUID; using toString first accepts both GUID objects and
        // their string form as loaded from the file.
        if( value != null && (metKey == CREATOR_ID || metKey == MetaData.HOMEFOLDER || metKey == MODIFIEDBY) )
        {
            value = GUID.valueOf( value.toString() );
        }
        return (T)value;
    }
}
