/*
 * Keeps the metadata of one drive entry as an in-memory map, stored as a serialized ".metadata"
 * persistence entry and mirrored key by key into the drive server's metadata cache. A new instance
 * either loads the stored map or builds initial values (ID, creation time, creator) and writes
 * them at once. Public and package setters funnel into applyMetaData, which keeps NAME and PATH
 * consistent with each other and with the children's paths, then saves under the entry's write
 * lock and fires MODIFIED events. Reads check the cache first and fall back to the map, which is
 * loaded once under a shared lock when the entry has a lock feature.
 */
package com.inet.drive.server.persistence;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistent Data folder provide functions to handle the meta map for an object
 *
 */
public class PersistentMetaData implements MetaData
{

  /**
   * Owning drive entry; supplies the lock feature, access checks, the parent folder and the drive
   * server whose cache and events this class uses.
   */
  private PersistentDriveEntry entry;

  /**
   * Persistence location "<path for the id>.metadata" that every save overwrites with the whole
   * serialized map.
   */
  private PersistenceEntry metaEntry;

  /**
   * In-memory copy of all metadata; null until loaded, and the single source written back on each
   * save.
   */
  private ConcurrentHashMap<String, Object> metaValues;

  /**
   * Only handles the root entry: if its stored metadata exists it is loaded, otherwise the root
   * constructor creates and writes default values.
   */
  static PersistentMetaData load( PersistentDriveEntry drive )
  {
    String entryId = "RootID";
    if( Persistence.getRecoveryEnabledInstance().resolve( drive.getPathFor( entryId ) + ".metadata" )
      .exists() )
    {
      return new PersistentMetaData( entryId, drive );
    }
    else
    {
      return new PersistentMetaData( drive );
    }
  }

  /**
   * Constructor for the root entry, there is no stored meta data available
   *
   * @param drive the persistent drive entry of the meta data
   */
  private PersistentMetaData( PersistentDriveEntry drive )
  {
    entry = drive;
    metaEntry = Persistence.getRecoveryEnabledInstance()
      .resolve( drive.getPathFor( "RootID" ) + ".metadata" );
    metaValues = new ConcurrentHashMap<>();
    // Root defaults: fixed ID, creator shown as "System", empty name and the path "/", so child
    // paths are built as the parent path plus the child name.
    metaValues.put( ID.getKey(),
                    "RootID" );
    metaValues.put( CREATE.getKey(),
                    System.currentTimeMillis() );
    metaValues.put( CREATOR_ID.getKey(),
                    UserManager.getInstance().getCurrentUserAccount().getID() );
    metaValues.put( CREATOR.getKey(),
                    "System" );
    metaValues.put( NAME.getKey(),
                    "" );
    metaValues.put( PATH.getKey(),
                    "/" );
    try
    {
      // A locked entry makes the save fail; the conflict is swallowed, so the defaults stay only
      // in memory until a later save succeeds.
      saveMetaData();
    }
    catch( DriveOperationConflictException e )
    {
      //ignore
    }
  }

  /**
   * Constructor with meta data loading
   * 
   * @param entryId of the entry to load
   * @param entry the entry to load
   */
  public PersistentMetaData( String entryId, PersistentDriveEntry entry )
  {
    this.entry = entry;
    metaEntry = Persistence.getRecoveryEnabledInstance()
      .resolve( entry.getPathFor( entryId ) + ".metadata" );
    // An existing stored map wins; only a missing file leads to fresh values with the current time
    // and user as creator.
    if( metaEntry.exists() )
    {
      metaValues = loadMetaMap();
    }
    else
    {
      metaValues = new ConcurrentHashMap<>();
      metaValues.put( ID.getKey(), entryId );
      metaValues.put( CREATE.getKey(), System.currentTimeMillis() );
      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      // A creator must be recorded for new metadata, so creation is refused when no user is logged
      // in.
      if( currentUser == null )
      {
        throw new AccessDeniedException( "No user is login" );
      }
      metaValues.put( CREATOR_ID.getKey(), currentUser.getID() );
      metaValues.put( CREATOR.getKey(), currentUser.getDisplayName() );
      try
      {
        // As in the root constructor, a lock conflict leaves the initial values unsaved without
        // reporting it.
        saveMetaData();
      }
      catch( DriveOperationConflictException e )
      {
        //ignore
      }
    }
  }

  /**
   * Save the metadata, but only if the entry is not locked
   */
  private void saveMetaData()
    throws DriveOperationConflictException
  {
    // Entries without a lock feature are written directly; otherwise the write lock must be
    // obtained, and a null lock is reported as a locked conflict instead of writing.
    if( entry.getLockFeature() == null )
    {
      writeMetaData();
    }
    else
    {
      // The try-with-resources releases the lock only after writeMetaData has finished.
      try (ServerLock lock = entry.getLockFeature().tryLock())
      {
        if( lock == null )
        {
          throw DriveOperationConflictException.createSingeConflictException( false,
                                                                              new DriveOperationConflictException.SingleEntryConflict(
                                                                                                       entry.getID(),
                                                                                                       DriveOperationConflictException.CONFLICT.locked ) );
        }
        else
        {
          writeMetaData();
        }
      }
    }
  }

  /**
   * Write the meta data without caring if it is save to lock of the file system, this needs to be protected by the
   * caller
   */
  private void writeMetaData()
  {
    // Every write stamps the modification time and the current user, so even a silent change
    // updates MODIFIED and MODIFIEDBY.
    metaValues.put( MODIFIED.getKey(), System.currentTimeMillis() );
    metaValues.put( MODIFIEDBY.getKey(),
                    UserManager.getInstance().getCurrentUserAccount().getID() );
    // Pushes every key except ID into the cache; removed keys are not cleared here, which is why
    // applyMetaData removes them from the cache itself.
    for( String key : metaValues.keySet() )
    {
      if( !MetaData.ID.getKey().equals( key ) )
      {
        Object value = metaValues.get( key );
        ( (MemoryStoreMap)entry.getDriveServer().getMetaDataCache() )
          .put( DriveUtils.getCacheEntry( entry, key ), value );
      }
    }
    // The whole map is serialized and replaces the stored bytes, so the file always reflects the
    // complete in-memory state.
    PersistenceUtils.writeMetaMap( metaEntry, metaValues );
  }

  /**
   * Load the data from the persistence if data is not readed before
   *
   * @return data of persistence
   */
  private ConcurrentHashMap<String, Object> loadMetaMap()
  {
    // The shared lock is only taken for the first load of an entry with a lock feature; otherwise
    // ensureMetaLoaded either reads without a lock or returns the map already held.
    if( entry.getLockFeature() != null && metaValues == null )
    {
      try (ServerLock lock = entry.getLockFeature().tryLockShared())
      {
        if( lock == null )
        {
          // Failing to get the shared lock aborts the read instead of returning possibly
          // half-written data.
          throw new LockException( "Cannot acces entry " + entry.getID() + " because it is locked" );
        }
        ensureMetaLoaded();
        MemoryStoreMap memoryStore = entry.getDriveServer().getMetaDataCache();
        // After a fresh load the cache is synchronized for every registered key: stored values are
        // put and absent ones removed, so stale cache entries from earlier states do not survive.
        for( MetaKey<?> key : MetaKeyRegistry.getAllMetaKeys() )
        {
          Object newValue = metaValues.get( key.getKey() );
          if( newValue == null )
          {
            memoryStore.remove( DriveUtils.getCacheEntry( entry,
                                                          key.getKey() ) );
          }
          else
          {
            memoryStore.put( DriveUtils.getCacheEntry( entry,
                                                       key.getKey() ),
                             newValue );
          }
        }
      }
    }
    else
    {
      ensureMetaLoaded();
    }
    return metaValues;
  }

  /**
   * Loads the metadata from the persistence
   * 
   * @return the metadata from the persistence
   */
  private ConcurrentHashMap<String, Object> ensureMetaLoaded()
  {
    // Reads the stored bytes only once; later calls return the same map and do not see changes
    // written by other instances.
    if( metaValues == null )
    {
      metaValues = PersistenceUtils.readMetaMap( metaEntry );
    }
    return metaValues;
  }

  /**
   * Set the metadata
   * 
   * @param <T> type of the value
   * @param key of the metadata
   * @param value to set
   */
  @Override
  public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value )
    throws DriveEntry.DriveEntryException,
    DriveOperationConflictException
  {
    // Public changes require write access and are rejected as a write-protected conflict; the
    // package-level setters below skip this check.
    if( !entry.hasWriteAccess( false ) )
    {
      throw DriveOperationConflictException.createSingeConflictException( false,
                                                                          new DriveOperationConflictException.SingleEntryConflict(
                                                                                                   entry.getID(),
                                                                                                   DriveOperationConflictException.CONFLICT.writeProtected ) );
    }
    applyMetaData( key, value, true );
  }

  /**
   * Set the meta data without firing the change event
   * 
   * @param <T> type of the value
   * @param key of the metadata
   * @param value to set
   */
  <T> void setMetaDataSilently( @Nonnull MetaKey<T> key, @Nullable T value )
    throws DriveEntry.DriveEntryException,
    DriveOperationConflictException
  {
    // Same validation and saving as setMetaData, but without the access check and without any
    // event.
    applyMetaData( key, value, false );
  }

  /**
   * Set the base metadata for this entry
   * 
   * @param <T> type of the value
   * @param name of the entry
   * @param path of the entry
   * @param parent the Parent Folder
   * @param homefolder User homefolder
   */
  <T> void setBaseMetaData( @Nonnull T name, @Nonnull T path, T parent, T homefolder )
    throws DriveOperationConflictException
  {
    // Writes name and path directly, bypassing name-conflict checks and child path updates; parent
    // and home folder are only set when given, so null keeps the existing values.
    metaValues.put( MetaData.NAME.getKey(), name );
    metaValues.put( MetaData.PATH.getKey(), path );
    if( parent != null )
    {
      metaValues.put( MetaData.PARENT_ID.getKey(), parent );
    }
    if( homefolder != null )
    {
      metaValues.put( MetaData.HOMEFOLDER.getKey(), homefolder );
    }
    saveMetaData();
  }

  /**
   * Merge the given meta data with the meta data of the entry
   * 
   * @param meta raw map with metadata for the entry
   */
  void putMetaData( @Nonnull HashMap<String, Object> meta )
    throws DriveOperationConflictException
  {
    // Copies every key of the given map over the current values with no validation and no events,
    // then saves once.
    for( String key : meta.keySet() )
    {
      metaValues.put( key, meta.get( key ) );
    }
    saveMetaData();
  }

  private <T> void applyMetaData( @Nonnull MetaKey<T> key, @Nullable T value, boolean firechange )
    throws DriveEntry.DriveEntryException,
    DriveOperationConflictException
  {
    // The ID identifies the entry and its storage location, so changing it is always rejected.
    if( MetaData.ID.getKey().equals( key.getKey() ) )
    {
      throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangeid",
                                                      getMetaData( MetaData.ID ),
                                                      value ) );
    }
    Object oldVal = metaValues.get( key.getKey() );
    // An unchanged value returns early, so no save happens and no event is fired.
    if( Objects.equals( oldVal, value ) )
    {
      return;
    }
    MetaKey relatedKey = null;
    Object oldRelatedValue = null;

    if( MetaData.NAME.getKey().equals( key.getKey() ) )
    {
      // check if any other entry with the same name
      if( value == null )
      {
        throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangename", oldVal, value ) );
      }
      // A new name must be free in the parent folder, checked against its other children by
      // excluding this entry's own ID.
      DriveEntry parent = entry.getParent();
      ( (PersistentFolder)parent.getFeature( DriveEntry.FOLDER ) ).checkNameFree( value.toString(),
                                                                                  entry.hasFeature( DriveEntry.FOLDER ),
                                                                                  entry.getID() );
      relatedKey = MetaData.PATH;
      oldRelatedValue = metaValues.get( relatedKey.getKey() );
      if( metaValues.get( relatedKey.getKey() ) == null )
      {
        throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.invalidmetadata=", MetaData.PATH.getKey() ) );
      }
      // The path follows from the parent path; e.g. renaming a folder to "img" under the parent
      // path "docs/" gives "docs/img/", and its child "a.png" becomes "docs/img/a.png".
      String newPath = parent.getPath() + value.toString();
      if( entry.hasFeature( DriveEntry.FOLDER ) )
      {
        newPath = newPath + "/";
      }
      metaValues.put( relatedKey.getKey(), newPath );
      //update all children
      PersistenceUtils.updateChildPaths( entry, newPath, null, null, null );
    }
    else if( MetaData.PATH.getKey().equals( key.getKey() ) )
    {
      //change name and path
      if( value == null )
      {
        throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangepath", oldVal, value ) );
      }
      relatedKey = MetaData.NAME;
      oldRelatedValue = metaValues.get( relatedKey.getKey() );

      //the new name is the last part of the path
      String[] parts = DriveUtils.splitPath( value.toString() );
      // The name is the last path segment; the conflict check still uses the current parent, so a
      // path change renames the entry but does not move it.
      String newname = parts[parts.length - 1];
      if( newname.isBlank() )
      {
        throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangepath", oldVal, value ) );
      }
      ( (PersistentFolder)entry.getParent().getFeature( DriveEntry.FOLDER ) ).checkNameFree( newname,
                                                                                            entry.hasFeature( DriveEntry.FOLDER ),
                                                                                            entry.getID() );
      // When the name stays the same, relatedKey is cleared so only one change event is fired.
      if( newname.equals( oldRelatedValue ) )
      {
        //ignore unchanged name
        relatedKey = null;
      }
      else
      {
        metaValues.put( relatedKey.getKey(), newname );
      }
      //update all children
      PersistenceUtils.updateChildPaths( entry, value.toString(), null, null, null );
    }
    // A null value deletes the key from both the map and the cache, since writeMetaData only ever
    // puts cache entries.
    if( value == null )
    {
      metaValues.remove( key.getKey() );
      entry.getDriveServer().getMetaDataCache().remove( DriveUtils.getCacheEntry( entry, key.getKey() ) );
    }
    else
    {
      metaValues.put( key.getKey(), value );
    }
    saveMetaData();
    if( firechange )
    {
      // The new value is read back from the map, so a removed key is reported as null; a changed
      // NAME or PATH also fires a second event for the related key.
      entry.getDriveServer().fireEvent( DriveObserver.EventType.MODIFIED,
                                                   new DriveObserver.EventType.MetaDataChange( entry.getID(),
                                                                                               (MetaKey<Object>)key,
                                                                                               oldVal,
                                                                                               metaValues.get( key.getKey() ) ) );
      if( relatedKey != null )
      {
        entry.getDriveServer().fireEvent( DriveObserver.EventType.MODIFIED,
                                                     new DriveObserver.EventType.MetaDataChange( entry.getID(),
                                                                                                 relatedKey,
                                                                                                 oldRelatedValue,
                                                                                                 metaValues.get( relatedKey
                                                                                                   .getKey() ) ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public <T> T getMetaData( @Nonnull MetaKey<T> key )
  {
    // ID, NAME, CREATOR_ID, PARENT_ID and HOMEFOLDER can be read without read permission; every
    // other key checks access first.
    if( key != MetaData.ID && key != MetaData.NAME && key != MetaData.CREATOR_ID && key != MetaData.PARENT_ID
      && key != MetaData.HOMEFOLDER )
    {
      entry.ensureReadAccess();
    }
    // The cache is consulted before the map, so a hit avoids loading the metadata and taking any
    // lock.
    Object value = entry.getDriveServer().getMetaDataCache()
      .get( DriveUtils.getCacheEntry( entry, key.getKey() ) );
    if( value == null )
    {
      // the root entry has no parent ID
      if( key != MetaData.PARENT_ID || !entry.getID().equals( "RootID" ) )
      {
        value = loadMetaMap().get( key.getKey() );
      }
    }
    @SuppressWarnings( "unchecked" )
    T valueToReturn = (T)value;
    // Creator, home folder and modifier are converted through their string form, so callers always
    // receive a GUID for these keys.
    if( value != null
      && ( key == MetaData.CREATOR_ID || key == MetaData.HOMEFOLDER
        || key == MetaData.MODIFIEDBY ) )
    {
      // convert the stored value into a GUID
      valueToReturn = (T)GUID.valueOf( value.toString() );
    }
    return valueToReturn;
  }

}
