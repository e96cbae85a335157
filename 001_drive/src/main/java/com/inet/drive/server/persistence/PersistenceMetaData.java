package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveEntry.UnmodifiableEntryException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveObserver.EventType.MetaDataChange;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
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
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Metadata feature of a persistence drive entry. All values live in one map that is written as a
 * whole to a ".metadata" file, and every key except ID is mirrored into the RAM cache reached
 * through entry.t().A().
 */
public class PersistenceMetaData implements MetaData
{

    private PersistenceDriveEntry entry;

    private PersistenceEntry metaFile;

    /**
     * Loaded lazily and then kept. A null map means the file has not been read yet. It is a
     * ConcurrentHashMap, so a key with a null value cannot be stored and is removed instead.
     */
    private ConcurrentHashMap<String, Object> metaData;

    /**
     * Loads the metadata of the root entry or creates it with initial values if no metadata file exists yet.
     * 
     * @param entry from where the meta data should be loaded
     * @return loaded metaData
     */
    static PersistenceMetaData load( PersistenceDriveEntry entry )
    {
        // This id must match the one used in the private constructor, or the existence check and
        // the created file would name different metadata files.
        String id = "RootID";
        if( Persistence.getRecoveryEnabledInstance().resolve( entry.m( id ) + ".metadata" ).exists() )
            return new PersistenceMetaData( id, entry );
        return new PersistenceMetaData( entry );
    }

    /**
     * Creating metadata with initial data
     * 
     * @param entry to which the metaData should belong
     */
    private PersistenceMetaData( PersistenceDriveEntry entry )
    {
        // The root is created with fixed values: creator name "System", an empty name and path
        // "/". Only the creator id comes from the current user.
        String id = "RootID";
        this.entry = entry;
        metaFile = Persistence.getRecoveryEnabledInstance().resolve( entry.m( id ) + ".metadata" );

        metaData = new ConcurrentHashMap<String, Object>();
        // ID is kept in the map and the file but never in the RAM cache, because writeToStore
        // skips it.
        metaData.put( ID.getKey(), id );
        metaData.put( CREATE.getKey(), System.currentTimeMillis() );
        metaData.put( CREATOR_ID.getKey(), UserManager.getInstance().getCurrentUserAccount().getID() );
        metaData.put( CREATOR.getKey(), "System" );
        metaData.put( NAME.getKey(), "" );
        metaData.put( PATH.getKey(), "/" );
        // A lock conflict does not stop construction. If the write lock cannot be taken, nothing
        // is written and the values exist only in this map until the next successful save.
        try
        {
            saveLocked();
        }
        catch( DriveOperationConflictException e )
        {
            // ignored
        }
    }

    /**
     * Loads the metadata of the entry or creates it for the current user if no metadata file exists yet.
     * 
     * @param id the id of the entry
     * @param entry to which the metaData should belong
     */
    public PersistenceMetaData( String id, PersistenceDriveEntry entry )
    {
        this.entry = entry;
        metaFile = Persistence.getRecoveryEnabledInstance().resolve( entry.m( id ) + ".metadata" );
        if( metaFile.exists() )
        {
            // metaData is still null at this point, so readLocked takes its locked branch and also
            // refreshes the RAM cache.
            metaData = readLocked();
        }
        else
        {
            metaData = new ConcurrentHashMap<String, Object>();
            metaData.put( ID.getKey(), id );
            metaData.put( CREATE.getKey(), System.currentTimeMillis() );
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            // This check runs before any save, so no metadata file is created without a creator.
            // NAME and PATH are not set here and must be set by a later call.
            if( user == null )
                throw new AccessDeniedException( "No user is login" );
            metaData.put( CREATOR_ID.getKey(), user.getID() );
            metaData.put( CREATOR.getKey(), user.getDisplayName() );
            try
            {
                saveLocked();
            }
            catch( DriveOperationConflictException e )
            {
                // ignored
            }
        }
    }

    /**
     * Writes the metadata while holding the write lock of the metadata file.
     * 
     * @throws DriveOperationConflictException if the metadata file is locked
     */
    private void saveLocked() throws DriveOperationConflictException
    {
        // Try-with-resources releases the write lock even if writing fails.
        try (ServerLock write = DrivePersistenceUtils.getWriteLock2( metaFile ))
        {
            // now write the new value into all storages (ram / file)
            writeToStore();
        }
        catch( TimeoutException e )
        {
            DrivePlugin.LOGGER.debug( e.getMessage(), e );
            // A lock timeout is reported as a "locked" conflict on this entry, not as a
            // TimeoutException.
            throw DriveOperationConflictException.createSingeConflictException( false,
                                                                               new SingleEntryConflict( entry.getID(),
                                                                                                        CONFLICT.locked ) );
        }
    }

    private void writeToStore()
    {
        // This only puts values and never removes them. Keys dropped from the map must also be
        // removed from the RAM cache by the caller, as setMetaDataInternal does for null values.
        for( String key : metaData.keySet() )
            if( !ID.getKey().equals( key ) )
            {
                Object value = metaData.get( key );
                ((MemoryStoreMap)entry.t().A()).put( DriveUtils.getCacheEntry( entry, key ),
                                                     value );
            }

        // The whole map, including ID, is written on every save, not only the changed key.
        DrivePersistenceUtils.writeMap( metaFile, metaData );
    }

    private ConcurrentHashMap<String, Object> readLocked()
    {
        // Once the map is loaded, this returns it without a lock and without re-reading the file
        // or touching the RAM cache.
        if( metaData != null )
        {
            // the metadata was already read
            ensureLoaded();
        }
        else
        {
            // The metadata wasn't loaded till now
            try (ServerLock read = DrivePersistenceUtils.getReadLock2( metaFile ))
            {
                ensureLoaded();

                MemoryStoreMap<String, Object> ram = (MemoryStoreMap)entry.t().A();
                // Every registered key is synchronized. Keys that are missing from the file are
                // removed from the RAM cache so that no stale value survives.
                for( MetaKey<?> mk : MetaKeyRegistry.getAllMetaKeys() )
                {
                    Object value = metaData.get( mk.getKey() );
                    if( value == null )
                    {
                        ram.remove( DriveUtils.getCacheEntry( entry, mk.getKey() ) );
                    }
                    else
                    {
                        ram.put( DriveUtils.getCacheEntry( entry, mk.getKey() ), value );
                    }
                }
            }
            catch( TimeoutException e )
            {
                DrivePlugin.LOGGER.debug( e.getMessage(), e );
                // A read lock timeout becomes a LockException, unlike a write timeout, which
                // becomes a DriveOperationConflictException.
                throw new LockException( "Cannot acces entry " + entry.getID() + " because it is locked" );
            }
        }
        return metaData;
    }

    private ConcurrentHashMap<String, Object> ensureLoaded()
    {
        if( metaData == null )
        {
            metaData = DrivePersistenceUtils.readMap( metaFile );
        }
        return metaData;
    }

    /**
     * Sets the meta data after checking the edit access and notifies the observers.
     * 
     * @see com.inet.drive.api.feature.MetaData#setMetaData(com.inet.drive.api.feature.MetaKey, Object)
     */
    @Override
    public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value ) throws UnmodifiableEntryException,
                                                                              DriveOperationConflictException
    {
        // The edit check comes first, so a caller without edit access gets a writeProtected
        // conflict before any value is validated or changed.
        if( !entry.hasEditAccess( false ) )
            throw DriveOperationConflictException.createSingeConflictException( false,
                                                                               new SingleEntryConflict( entry.getID(),
                                                                                                        CONFLICT.writeProtected ) );
        setMetaDataInternal( key, value, true );
    }

    /**
     * Sets the meta data but does not notify the listeners
     * 
     * @param key the meta data key
     * @param value the value to set
     * @throws UnmodifiableEntryException the file is not modifiable
     * @throws DriveOperationConflictException if the metadata file is locked
     */
    <T> void setMetaDataSilently( @Nonnull MetaKey<T> key, @Nullable T value ) throws UnmodifiableEntryException,
                                                                               DriveOperationConflictException
    {
        // This path has no edit access check and fires no observer events or rename log.
        setMetaDataInternal( key, value, false );
    }

    /**
     * A move to another parent folder updates the name and path of the entry and optionally its parent and home
     * folder.
     * 
     * @param <T> the type of the values
     * @param name the new name
     * @param path the new path
     * @param parent the parent id or null to keep it
     * @param homeFolderID a new home folder id or null to keep it
     * @throws DriveOperationConflictException if the metadata file is locked
     */
    <T> void updateNameAndPath( @Nonnull T name, @Nonnull T path, T parent, T homeFolderID )
        throws DriveOperationConflictException
    {
        // Unlike setMetaData, this path has no name conflict check, no path propagation and no
        // events. The name and path must already be consistent when passed in.
        metaData.put( NAME.getKey(), name );
        metaData.put( PATH.getKey(), path );
        // A null parent or home folder keeps the stored value. It is never used to clear it.
        if( parent != null )
            metaData.put( PARENT_ID.getKey(), parent );
        if( homeFolderID != null )
            metaData.put( HOMEFOLDER.getKey(), homeFolderID );

        metaData.put( MODIFIED.getKey(), System.currentTimeMillis() );
        metaData.put( MODIFIEDBY.getKey(), UserManager.getInstance().getCurrentUserAccount().getID() );
        saveLocked();
    }

    /**
     * @param data all metadata which should be set
     * @throws DriveOperationConflictException if the metadata file is locked
     */
    void putMetaData( @Nonnull HashMap<String, Object> data )
        throws DriveOperationConflictException
    {
        // ConcurrentHashMap rejects null keys and values, so data must contain neither. Keys
        // copied before a rejected one stay in the map.
        for( String key : data.keySet() )
            metaData.put( key, data.get( key ) );

        saveLocked();
    }

    /**
     * Changing any of these keys also stamps MODIFIED and MODIFIEDBY.
     */
    private static final List<MetaKey> modifyingKeys;
    static
    {
        modifyingKeys = new ArrayList<MetaKey>();
        modifyingKeys.add( PATH );
        modifyingKeys.add( NAME );
        modifyingKeys.add( SIZE );
        modifyingKeys.add( CREATOR_ID );
    }

    /**
     * @see com.inet.drive.api.feature.MetaData#setMetaData(com.inet.drive.api.feature.MetaKey, Object)
     */
    @SuppressWarnings( "unchecked" )
    private <T> void setMetaDataInternal( @Nonnull MetaKey<T> key, @Nullable T value, boolean fireEvent )
        throws UnmodifiableEntryException,
        DriveOperationConflictException
    {
        // The ID can never change, because the file name and the cache keys are derived from it.
        if( ID.getKey().equals( key.getKey() ) )
            throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangeid",
                                                                       new Object[]{ getMetaData( ID ), value } ) );
        Object oldValue = metaData.get( key.getKey() );
        // An unchanged value is a no-op, except for SIZE. Setting SIZE always saves, stamps the
        // modification time and fires an event, even with the same value.
        if( Objects.equals( oldValue, value ) && !SIZE.getKey().equals( key.getKey() ) )
            return;

        MetaKey<T> secondKey = null;
        Object oldSecondValue = null;
        if( NAME.getKey().equals( key.getKey() ) )
        {
            // A null or blank name is rejected as an invalidName conflict, not with an
            // IllegalArgumentException.
            if( value == null || value.toString().isBlank() )
                throw DriveOperationConflictException.createSingeConflictException( false,
                                                                                   new SingleEntryConflict( null,
                                                                                                            entry.getID(),
                                                                                                            CONFLICT.invalidName,
                                                                                                            DriveUtils.MSG.getMsg( "drive.entry.cannotchangename",
                                                                                                                                   new Object[]{ oldValue, value } ) ) );

            DriveEntry parent = entry.getParent();
            // An entry without a parent, such as the root, cannot be renamed.
            if( parent == null )
                throw new IllegalArgumentException( "Parent is null, rename not possibile" );

            // check if the new name already exists
            PersistentFolder pf = (PersistentFolder)parent.getFeature( DriveEntry.FOLDER );
            // The conflict check runs only if the parent has the folder feature.
            if( pf != null )
            {
                pf.checkNameConflict( value.toString(), entry.hasFeature( DriveEntry.FOLDER ), entry.getID() );
            }

            // set new path
            secondKey = (MetaKey<T>)PATH;
            oldSecondValue = metaData.get( secondKey.getKey() );
            if( metaData.get( secondKey.getKey() ) == null )
                throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.invalidmetadata=",
                                                                           new Object[]{ PATH.getKey() } ) );
            // Paths are built by appending the name to the parent path, and folder paths end with
            // '/'. For example, parent "/docs/" with the name "a" gives "/docs/a", or "/docs/a/"
            // if the entry is a folder.
            String newPath = parent.getPath() + value.toString();
            if( entry.hasFeature( DriveEntry.FOLDER ) )
                newPath += '/';
            metaData.put( secondKey.getKey(), newPath );
            // Moved paths are updated before this entry's own file is saved.
            DrivePersistenceUtils.updateMovedPaths( entry, newPath, null, null, null );
        }
        else if( PATH.getKey().equals( key.getKey() ) )
        {
            // Check if the new path is valid
            if( value == null )
                throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangepath",
                                                                           new Object[]{ oldValue, value } ) );

            secondKey = (MetaKey<T>)NAME;
            oldSecondValue = metaData.get( secondKey.getKey() );
            // The last path segment becomes the new name. A path whose last segment is blank is
            // rejected.
            String[] path = DriveUtils.splitPath( value.toString() );
            String newNameValue = path[path.length - 1];

            // Here the current parent is assumed to exist and to be a folder. The name is checked
            // against the current parent, and PARENT_ID is not changed.
            if( newNameValue.isBlank() )
                throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangepath",
                                                                           new Object[]{ oldValue, value } ) );

            // Check if the new name is valid
            ((PersistentFolder)entry.getParent().getFeature( DriveEntry.FOLDER )).checkNameConflict( newNameValue,
                                                                                          entry.hasFeature( DriveEntry.FOLDER ),
                                                                                          entry.getID() );

            // the name is only updated if it differs from the current one
            if( newNameValue.equals( oldSecondValue ) )
            {
                // A null secondKey means only one event is fired below, for PATH alone.
                secondKey = null;
            }
            else
            {
                metaData.put( secondKey.getKey(), newNameValue );
            }
            DrivePersistenceUtils.updateMovedPaths( entry, value.toString(), null, null, null );
        }

        // The stamps are placed in the map after the NAME and PATH checks above passed.
        if( modifyingKeys.contains( key ) )
        {
            metaData.put( MODIFIED.getKey(), System.currentTimeMillis() );
            metaData.put( MODIFIEDBY.getKey(), UserManager.getInstance().getCurrentUserAccount().getID() );
        }

        if( value == null )
        {
            // The value is removed from both the map and the RAM cache, because writeToStore only
            // adds cache entries.
            metaData.remove( key.getKey() );
            MemoryStoreMap<String, Object> ram = (MemoryStoreMap)entry.t().A();
            ram.remove( DriveUtils.getCacheEntry( entry, key.getKey() ) );
        }
        else
            metaData.put( key.getKey(), value );

        // The save happens before any event is fired, so observers see values that are already
        // persisted.
        saveLocked();

        // fire the modification event
        if( fireEvent )
        {
            entry.t()
                 .notifyObservers( DriveObserver.EventType.MODIFIED,
                                   new MetaDataChange( entry.getID(), key, oldValue, metaData.get( key.getKey() ) ) );
            // Renaming by NAME or by PATH fires two events, one per key, but writes one Rename log
            // entry, using whichever of the two keys carried the name change.
            if( secondKey != null )
                entry.t()
                     .notifyObservers( DriveObserver.EventType.MODIFIED,
                                       new MetaDataChange( entry.getID(), secondKey, oldSecondValue,
                                                           metaData.get( secondKey.getKey() ) ) );
            // log event
            if( key == NAME )
                DriveEventType.Rename.logEvent( metaData.get( PATH.getKey() ), oldValue,
                                                metaData.get( NAME.getKey() ) );
            else if( secondKey == NAME )
                DriveEventType.Rename.logEvent( metaData.get( PATH.getKey() ), oldSecondValue,
                                                metaData.get( NAME.getKey() ) );
        }
    }

    /**
     * @see com.inet.drive.api.feature.MetaData#getMetaData(MetaKey)
     */
    @SuppressWarnings( "unchecked" )
    @Override
    @Nullable
    public <T> T getMetaData( @Nonnull MetaKey<T> key )
    {
        // These keys can be read without read access. All other keys require read access.
        if( key != ID && key != NAME && key != CREATOR_ID && key != PARENT_ID && key != HOMEFOLDER )
            entry.checkReadAccess();

        // The RAM cache is tried first. On a miss the file is read, and ID always goes this way
        // because it is never cached.
        Object value = entry.t().A().get( DriveUtils.getCacheEntry( entry, key.getKey() ) );
        // The root has no parent, so a missing PARENT_ID on the root returns null without reading
        // the file.
        if( value == null && (key != PARENT_ID || !entry.getID().equals( "RootID" )) )
        {
            // Load all metadata from file
            value = readLocked().get( key.getKey() );
        }
        // user and folder ids are stored as strings and returned as GUID
        if( value != null && (key == CREATOR_ID || key == HOMEFOLDER || key == MODIFIEDBY) )
            return (T)GUID.valueOf( value.toString() );
        return (T)value;
    }

}
