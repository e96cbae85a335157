package com.inet.drive.server.mount;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages all mounts
 */
public class MountManager
{

  private static MountManager instance;

  /**
   * The mount entry factories by their extension name
   */
  public static final Map<?, ?> extensionsByName =
      ServerPluginManager.getInstance().get( MountEntryFactory.class ).stream()
          .collect( Collectors.toMap( NamedExtension::getExtensionName, Function.identity() ) );

  /**
   * Keyed by the user account id as a string and filled lazily from persistence. Each set holds
   * the ids of the mounts owned by that user.
   */
  private final ConcurrentHashMap<String, Set<GUID>> userToMountIds = new ConcurrentHashMap<>();

  /**
   * Cache of loaded mount descriptions; a miss is loaded from persistence by getMount.
   */
  private final ConcurrentHashMap<GUID, MountDescription> mountsById = new ConcurrentHashMap<>();

  /**
   * Mount id to the Drive paths of the links pointing at that mount.
   */
  private final ConcurrentHashMap<GUID, List<String>> mountPathsByMount = new ConcurrentHashMap<>();

  private Drive driveOverride;

  private Drive getDrive()
  {
    // Uses the global Drive unless an override is set.
    return driveOverride == null ? Drive.getInstance() : driveOverride;
  }

  /**
   * Get the instance of the {@link MountManager}
   * @return the instance
   */
  public static synchronized MountManager getInstance()
  {
    // Created on the first call; the constructor reads every stored mount from persistence.
    if( instance == null )
    {
      instance = new MountManager();
    }
    return instance;
  }

  /**
   * Rebuilds the path cache from each folder under /drive/mount/. The second string of the stored
   * .mount array becomes the key and the folder name the path. An array with fewer than two
   * elements throws and aborts construction.
   */
  MountManager()
  {
    Persistence recoveryInstance = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry resolve = recoveryInstance.resolve( "/drive/mount/" );
    for( PersistenceEntry mount : resolve.getChildren() )
    {
      PersistenceEntry mountFile = recoveryInstance.resolve( "/drive/mount/" + mount.getName() + "/.mount" );
      GUID ownerId = GUID.valueOf( new Bon().<String[]>fromBinary( mountFile.getBytes(), String[].class )[1] );
      addMountPath( ownerId, mount.getName() );
    }
  }

  /**
   * Get the Drive path to all mount links representing this mount
   * @param mountId the id of this mount
   * @return the list with all paths
   */
  public @Nonnull List<String> getMountPaths( @Nullable GUID mountId )
  {
    List<String> paths = mountPathsByMount.get( mountId );
    if( paths == null )
    {
      // An unknown id gives a new empty list rather than a shared one.
      return new ArrayList<>();
    }
    // A copy, so deleteMount can iterate it while removeMountPath changes the cached list.
    return new ArrayList<>( paths );
  }

  /**
   * Add a path to a mount to the internal cache
   * @param mountId the if of the mount
   * @param path the path to the mount link
   */
  public void addMountPath( GUID mountId, String path )
  {
    // Duplicates are not checked: a path added twice is stored twice, and removeMountPath removes
    // only one occurrence.
    mountPathsByMount.computeIfAbsent( mountId, k -> new ArrayList<>() ).add( path );
  }

  /**
   * Remove a path from the mount cache. If a mount has no more path it is deleted without any further operation
   * @param mountId the id of the mount
   * @param path the path to the mount link
   */
  public void removeMountPath( GUID mountId, String path )
  {
    List<String> paths = mountPathsByMount.get( mountId );
    if( paths != null )
    {
      paths.remove( path );
      // Empty lists are dropped so that every key keeps at least one link path.
      if( paths.isEmpty() )
      {
        mountPathsByMount.remove( mountId );
      }
    }
  }

  /**
   * Create a new mount
   * @param mountType the type of the mount
   * @param properties the properties of the mount
   * @param userId the id of the caller
   * @return the new {@link MountDescription}
   */
  public MountDescription createMount( String mountType, Map<String, Object> properties, GUID userId )
  {
    // Creates the mount with an empty link account id.
    return createMount( mountType, properties, userId, "" );
  }

  /**
   * Create a new mount
   * @param mountType the type of the mount
   * @param properties the properties of the mount
   * @param userId the id of the caller
   * @param linkAccountId the account which own the mount link
   * @return the new {@link MountDescription}
   */
  public MountDescription createMount( String mountType, Map<String, Object> properties, @Nonnull GUID userId,
                                       String linkAccountId )
  {
    MountDescription mountDescription = new MountDescription( mountType, properties, userId, linkAccountId );
    // Saved before any cache is touched, so a failing save leaves both caches unchanged.
    mountDescription.save();
    mountsById.put( mountDescription.getID(), mountDescription );
    // The owner's stored set is loaded before the new id is added. This keeps mounts from earlier
    // sessions in the saved list instead of replacing it with only the new id.
    Set<GUID> mountIds = userToMountIds.get( userId.toString() );
    if( mountIds == null )
    {
      mountIds = loadUserMountIds( userId.toString() );
      userToMountIds.put( userId.toString(), mountIds );
    }
    mountIds.add( mountDescription.getID() );
    saveUserMounts( userId.toString() );
    return mountDescription;
  }

  /**
   * Delete the mount
   * @param mountDescription the mount description
   */
  public void deleteMount( MountDescription mountDescription )
  {
    // The order is caches first, then each link, then the owner's list, then the description. A
    // link still in conflict after its retries is logged, and the remaining links are still
    // processed.
    GUID mountId = mountDescription.getID();
    mountsById.remove( mountId );
    String owner = mountDescription.getUserID().toString();
    getMountIdsForUser( owner ).remove( mountId );
    for( String mountPath : getMountPaths( mountId ) )
    {
      // The path leaves the cache before the delete attempt, even when that attempt then fails.
      removeMountPath( mountId, mountPath );
      try
      {
        deleteEntryWithRetry( mountPath, 0 );
      }
      catch( DriveOperationConflictException e )
      {
        String error = "";
        for( DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts() )
        {
          error += conflict.getExistingEntryID() + " - " + conflict.getConflict() + "\n";
        }
        DrivePlugin.LOGGER.warn( "Couldn't delete link with the id " + mountPath + "\n" + "Problem by delete was " +
            error );

      }
    }
    saveUserMounts( owner );
    mountDescription.delete();
  }

  /**
   * Retries a conflicting delete up to 10 more times with 10 ms pauses, about 100 ms in all; the
   * conflict of the eleventh attempt is rethrown. Privileged so that links inside other users'
   * folders can be removed.
   */
  private void deleteEntryWithRetry( String path, int retry ) throws DriveOperationConflictException
  {
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      DriveEntry entry = getDrive().resolve( path );
      if( entry != null )
      {
        entry.delete( null );
      }
    }
    catch( DriveOperationConflictException e )
    {
      if( retry >= 10 )
      {
        throw e;
      }
      try
      {
        Thread.sleep( 10 );
      }
      catch( InterruptedException ex )
      {
        // Nothing to do here
      }
      deleteEntryWithRetry( path, retry + 1 );
    }
  }

  /**
   * Get the mount descriptions of all mounts linked to the given account id
   * @param userAccountId the id of the user
   * @return the {@link MountDescription}
   */
  public @Nonnull List<MountDescription> getMountsForUser( String userAccountId )
  {
    // The Set drops duplicate descriptions, and the order of the result is not defined. An id
    // whose description cannot be loaded adds null.
    Set<MountDescription> mountDescriptions = new HashSet<>();
    for( GUID mountId : getMountIdsForUser( userAccountId ) )
    {
      mountDescriptions.add( getMount( mountId ) );
    }
    return new ArrayList<>( mountDescriptions );
  }

  /**
   * Given a mount id, returns the mount with that id (or null if not found)
   * @param mountId the id
   * @return the {@link MountDescription}
   */
  public @Nullable MountDescription getMount( GUID mountId )
  {
    // The null check also keeps a null key away from ConcurrentHashMap, which rejects it.
    if( mountId == null )
    {
      return null;
    }
    MountDescription description = mountsById.get( mountId );
    if( description == null )
    {
      description = loadMount( mountId );
      if( description != null )
      {
        // Only found descriptions are cached, so a missing one is looked up again on every call.
        mountsById.put( mountId, description );
      }
    }
    return description;
  }

  /**
   * Get the ids of the mounts linked to the user, loading them if they are not cached yet
   * @param userAccountId the id of the user's account
   * @return the ids of all mounts for the user
   */
  private @Nonnull Set<GUID> getMountIdsForUser( String userAccountId )
  {
    Set<GUID> mountIds = userToMountIds.get( userAccountId );
    if( mountIds == null )
    {
      mountIds = loadUserMountIds( userAccountId );
      userToMountIds.put( userAccountId, mountIds );
    }
    return mountIds;
  }

  /**
   * The user's set must already be cached; both callers load it first. An empty set deletes the
   * stored value instead of writing an empty list.
   */
  private void saveUserMounts( String userAccountId )
  {
    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry persistenceEntry = persistence.resolve( "/drive/mountmanager/user/" + userAccountId );
    Set<GUID> linkIds = userToMountIds.get( userAccountId );

    if( linkIds.isEmpty() )
    {
      if( persistenceEntry.exists() )
      {
        persistenceEntry.deleteValue();
      }
    }
    else
    {
      Json json = new Json();
      persistenceEntry.setString( json.toJson( linkIds ) );
    }
  }

  /**
   * Load the mount description
   * @param id the mount id
   * @return the {@link MountDescription}
   */
  private @Nullable MountDescription loadMount( @Nullable GUID id )
  {
    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry persistenceEntry = persistence.resolve( "/drive/mountmanager/" + id );
    try (ServerLock lock = persistence.getReadLock( "/drive/mountmanager/" + id, 100 ))
    {
      String description = persistenceEntry.getString();
      // A missing string and a non-existing entry both give null.
      if( description == null || !persistenceEntry.exists() )
      {
        return null;
      }
      Json json = new Json();
      return json.fromJson( description, MountDescription.class );
    }
  }

  /**
   * Load the the mount descriptions linked to the user
   * @param userAccountId the id of the user's account
   * @return mount ids linked to the user
   */
  private @Nonnull Set<GUID> loadUserMountIds( String userAccountId )
  {
    Persistence persistence = Persistence.getRecoveryEnabledInstance();
    PersistenceEntry persistenceEntry = persistence.resolve( "/drive/mountmanager/user/" + userAccountId );
    String string = persistenceEntry.getString();
    // With no stored value, a new modifiable empty set is returned so that callers can add ids to
    // it.
    if( string != null )
    {
      Json json = new Json();
      @SuppressWarnings("unchecked")
      Set<GUID> mountIds =
          (Set<GUID>)json.fromJson( string, new JsonParameterizedType( HashSet.class, new Type[] { GUID.class } ) );
      return mountIds;
    }
    return new HashSet<>();

  }

  /**
   * An implementation of DriveIOException for mount links
   */
  public static class MountLinkException extends DriveIOException
  {

    /**
     * {@inheritDoc}
     */
    public MountLinkException( String message )
    {
      super( message );
    }

  }

  /**
   * An implementation of DriveIOException for mounts
   */
  public static class MountIOException extends DriveIOException
  {

    /**
     * {@inheritDoc}
     */
    public MountIOException( String message )
    {
      super( message );
    }

  }
}
