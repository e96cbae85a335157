/*
 * Represents a drive entry for the root of a link whose definition is stored in the persistence as
 * a binary record of three strings under /drive/link/<id>/.link: the source folder ID, the mount
 * ID and the path inside the mount. Name, path, parent and modification time come from the source
 * folder. Mount, permission and metadata features are built by this class, and the remaining
 * features are served by the target resolved through the mount description. Resolved targets of
 * providers other than PERSISTENCE_PROVIDER, sharing and file are cached per mount and path for
 * five seconds in a static map shared by all instances. Deleting removes the folder, the record
 * and the mount registration, then notifies observers.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.DriveUtils.OperationType;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ShareFeature;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountManager.MountOperationException;
import com.inet.drive.api.mount.MountManager.MountStorageException;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.api.mount.MountUtils;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.linked.LinkedDriveEntry;
import com.inet.drive.server.linked.LinkedFolder;
import com.inet.drive.server.linked.OwnedThumbnail;
import com.inet.drive.server.utils.DelegatingProgressListener;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the root entry of a link that is stored in the persistence.
 */
public class LinkDriveEntry implements DriveEntry
{
    /**
     * Thread-safe cache for resolved link targets
     */
    private static final Map<String, CachedLinkTarget> entryCache = new ConcurrentHashMap<>();
    
    /**
     * How long a resolved link target stays in the cache
     */
    private static final Duration cacheDuration = Duration.ofSeconds(5);

  /**
   * ID of the folder that holds the link, taken from the first element of the stored record and
   * resolved lazily by getFolder.
   */
  private String sourceID;

  /**
   * GUID string of the mount description (second record element); it is also the first part of the
   * cache key.
   */
  private String mountID;

  /**
   * Path inside the mount; the constructor uses "/" when the record has only two elements.
   */
  private String path;

  private LinkMetaData linkMetaData;

  private Permissions linkPermissions;

  /**
   * Result of getFolder, kept after the first successful lookup.
   */
  private PersistentDriveEntry folder;

  /**
   * Target resolved with privileges through the shared cache by getLinkedEntry; a broken result is
   * never kept here.
   */
  private DriveEntry linkedTarget;

  /**
   * Target resolved as the mount description's user by getTarget; once set, including to a
   * BrokenMountDriveEntry, it is not resolved again.
   */
  private DriveEntry resolvedTarget;

  /**
   * Returned unchanged by getID, while the storage path is built from DriveIDUtils.getMountBaseID
   * of it.
   */
  private String linkID;

  private PersistenceEntry linkFile;

  private ServerDrive driveServer;

  /**
   * Overwritten by every getDescription call; getLinkedEntry reads it after getFeature(MOUNT) has
   * called getDescription.
   */
  private MountDescription mountDescription;

  public static LinkDriveEntry create( String sourceID, String mountID, String path, ServerDrive driveServer )
  {
    // The record is written before the entry is constructed, so the constructor can read it back
    // from the same path.
    String id = DriveIDUtils.generateMountID();
    PersistenceEntry linkFile = Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" + id + "/.link" );
    // The order matters: the constructor reads index 0 as source ID, 1 as mount ID and 2 as path.
    String[] bon = new String[]{ sourceID, mountID, path };
    linkFile.setBytes( new Bon().toBinary( bon ) );
    return new LinkDriveEntry( id, driveServer );
  }

  public LinkDriveEntry( String id, ServerDrive driveServer )
  {
    this.driveServer = driveServer;
    linkID = id;
    linkFile = Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" + DriveIDUtils.getMountBaseID( id ) + "/.link" );
    // Stays true when the record is missing, has no bytes or decodes to null; in those cases only
    // the error is logged and the fields stay null.
    boolean isError = true;
    if( linkFile.exists() )
    {
      byte[] bytes = linkFile.getBytes();
      if( bytes != null )
      {
        try
        {
          String[] mountData = new Bon().fromBinary( bytes, String[].class );
          if( mountData != null )
          {
            isError = false;
            sourceID = mountData[0];
            mountID = mountData[1];
            path = mountData.length > 2 ? mountData[2] : "/";
          }
        }
        catch( JsonException e )
        {
          DrivePlugin.LOGGER.error(
              DrivePlugin.MSG_SERVER.getMsg( "drive.corrupted", linkFile.getPath() ), e );
          // Returns early so that a decoding failure is logged once, with its exception, and not
          // again by the isError branch.
          return;
        }
      }
    }
    if( isError )
    {
      DrivePlugin.LOGGER.error(
          DrivePlugin.MSG_SERVER.getMsg( "drive.corrupted", linkFile.getPath() ) );
    }
  }

  private PersistentDriveEntry getFolder()
  {

    if( folder == null )
    {
      // Resolved once through the drive server; a missing entry or one without the folder feature
      // is reported as a corrupted drive by an IllegalStateException.
      folder = (PersistentDriveEntry)driveServer.resolveEntry( sourceID );
      if( folder == null || !folder.hasFeature( DriveEntry.FOLDER ) )
      {
        throw new IllegalStateException( DrivePlugin.MSG_SERVER.getMsg( "drive.corrupted", sourceID ) );
      }
    }
    return folder;
  }

  /**
   * Lazy-loading of the target entry.
   * @return Target entry or BrokenMountDriveEntry on error
   */
  private @Nonnull DriveEntry getTarget() 
  {
    if( resolvedTarget == null )
    {
      // The target is resolved as the user stored in the mount description, so what it shows
      // depends on that user's rights.
      try(UserAccountScope scope = UserAccountScope.create( getDescription().getUserID() ))
      {
        // When the path is itself a mount root ID, the description's root is the target; otherwise
        // the path is resolved relative to this entry.
        String mountBase = DriveIDUtils.getMountRootID( path );
        if( mountBase != null )
        {
          resolvedTarget = getDescription().getRoot();
        }
        else
        {
          resolvedTarget = getDescription().resolve( this, path );
        }
      }
      // A null result is replaced by a BrokenMountDriveEntry, so callers of getTarget never get
      // null.
      if( resolvedTarget == null )
      {
        resolvedTarget = new BrokenMountDriveEntry( new MountOperationException(
                DrivePlugin.MSG.getMsg( "link.error.targetnotfound" ) ) );
      }
    }
    return resolvedTarget;
  }

  /**
   * Lazily loads the linked entry.
   *
   * @return Linked target
   */
  @Nullable DriveEntry getLinkedEntry()
  {
    if( linkedTarget == null )
    {
      try(UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        // Resolution goes through resolveEntry, so a result cached within the last five seconds,
        // including null, is reused.
        linkedTarget = resolveEntry();
        // getFeature(MOUNT) calls getDescription, which also sets mountDescription before it is
        // compared on the next line; a mismatch ends in a MountOperationException.
        Mount mount = getFeature( DriveEntry.MOUNT );
        if( mount == null || !mount.getDescription().getID().equals( mountDescription.getID() ) )
        {
          throw new MountOperationException(
              "Mount/Internal Link k\u00f6nnte nicht aufgel\u00f6st werden: '" + mountDescription.getName() + "' unter Element = " +
                  path );
        }
      }
      // A broken result is returned but not kept, so the next call tries to resolve again.
      if( linkedTarget instanceof BrokenMountDriveEntry )
      {
        DriveEntry result = linkedTarget;
        linkedTarget = null;
        return result;
      }
    }
    // A null resolution ends in a MountOperationException, so callers get either an entry or an
    // exception.
    if( linkedTarget == null )
    {
      throw new MountOperationException(
          "Mount/Internal Link k\u00f6nnte nicht aufgel\u00f6st werden: '" + getDescription().getName() + "' unter Element = " +
              path );
    }
    return linkedTarget;
  }

  /**
   * Lookup entry in cache.
   * @return resolved entry or null if not exists
   */
  @Nullable DriveEntry resolveEntry() 
  {
      // Cached results are shared across all LinkDriveEntry instances with the same mount ID and
      // path.
      String cacheKey = getCacheKey();
      
      // Read Cache
      CachedLinkTarget cached = entryCache.get(cacheKey);
      if (cached != null) {
          if (cached.isValid()) {
              // The cached entry can be null, so a failed resolution is reported as null until it
              // expires.
              return cached.getEntry();
          } else {
              // Cleanup Cache (Expired)
              entryCache.remove(cacheKey, cached);
          }
      }

      // Resolve Entry
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) 
      {
          @Nonnull MountDescription description = getDescription();
          // Resolution runs with privileges and without a parent entry, independent of the current
          // user.
          DriveEntry resolved = description.resolve(null, path, "/");

          // Results of the PERSISTENCE_PROVIDER, sharing and file providers are not cached and are
          // resolved on every call; all others are cached for cacheDuration, so a result resolved
          // at t=0 is served until t=5000 ms.
          if (!"PERSISTENCE_PROVIDER".equals(description.getProvider())
                  && !"sharing".equals(description.getProvider())
                  && !"file".equals(description.getProvider())) {
              // Write Cache
              entryCache.put(cacheKey, new CachedLinkTarget(resolved, cacheDuration));
          }
          
         return resolved;
      }
  }
  
  private @Nonnull String getCacheKey()
  {
      // Example: mountID "m1" and path "/docs" give "m1//docs"; a null mountID and a null path
      // give "/".
      return Objects.toString(mountID, "") + "/" + Objects.toString(path, "");
  }

  public @Nonnull MountDescription getDescription()
  {

    // Looked up on every call with no caching; an unregistered mount ID ends in a
    // MountStorageException.
    mountDescription = MountManager.getInstance().getMountDescription( GUID.valueOf( mountID ) );
    if( mountDescription == null )
    {
      throw new MountStorageException(
          DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.notregistered", mountID ) );
    }
    return mountDescription;
  }

  @Override
  public @Nonnull String getName()
  {
    return getFolder().getName();
  }

  @Override
  public @Nonnull String getPath()
  {
    return getFolder().getPath();
  }

  @Override
  public @Nonnull String getID()
  {
    return linkID;
  }

  @Override
  public long getLastModified()
  {
    return getFolder().getLastModified();
  }

  @Override
  public boolean exists()
  {
    // Depends only on the link record, not on whether the source folder or the target can still be
    // resolved.
    return linkFile.exists();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Mount, permissions and meta data are always provided by this entry, the share feature never.
   * All other features are taken from the target.
   */
  @Override
  public boolean hasFeature( @Nonnull Class<? extends DriveFeature> featureType )
  {
    if( featureType == Mount.class || featureType == Permissions.class || featureType == MetaData.class )
    {
      return true;
    }
    if( featureType == ShareFeature.class )
    {
      return false;
    }
    // Any RuntimeException while resolving the target or asking it makes the feature count as
    // absent.
    try
    {
      return getTarget().hasFeature( featureType );
    }
    catch( RuntimeException t )
    {
      return false;
    }
  }

  public DriveEntry resolve( String path )
  {
    // The sub path is interpreted relative to this link's path inside the mount.
    LinkedDriveEntry driveEntry = new LinkedDriveEntry( this, getDescription(), driveServer, this.path, path );
    if( driveEntry.exists() )
    {
      // If this is the same link!
      Mount mount = driveEntry.getFeature( DriveEntry.MOUNT );
      // When the resolved entry is the root of this same link, this object is returned instead of
      // a second wrapper for it.
      if( mount != null && mount.isLinkRoot() && linkID != null && linkID.equals( mount.getLinkID() ) )
      {
        // We have detected that we resolve this link, so the link entry itself
        return this;
      }
      if( mount != null && linkID != null && linkID.equals( mount.getLinkID() ) )
      {
        // The mount and all its children are stacked with the deepest child at the head, so
        // polling checks from the deepest child outwards.
        LinkedList<Mount> stack = new LinkedList<>();
        stack.add( mount );

        // Add all childs to top
        while( mount.getChild() != null )
        {
          mount = mount.getChild();
          stack.addFirst( mount );
        }

        // Now compare all entries again by going from top to the first child,
        // the first one with this link ID provides the entry
        while( stack.peek() != null )
        {
          // Example: mount A with link ID X has child B with link ID Y, which has child C with
          // link ID X; the stack is C, B, A and C's entry is returned.
          Mount m = stack.poll();
          if( linkID != null && linkID.equals( m.getLinkID() ) )
          {
            return m.getEntry();
          }
        }
      }
      return driveEntry;
    }
    // Null when the entry at the sub path does not exist.
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> featureType )
  {
    if( featureType == ShareFeature.class )
    {
      return null;
    }

    // check mount point stuff
    if( featureType == Mount.class )
    {
      // A new PersistenceMount is built on every call, marked as link root and carrying this
      // link's ID.
      Mount mountPoint = (Mount)new PersistenceMount( this, getDescription(), path, linkID, true );
      return (T)mountPoint;
    }
    if( featureType == Permissions.class )
    {
      // Built once from the folder's permissions; if the folder has none, nothing is kept and the
      // next call tries again.
      if( linkPermissions == null )
      {
        PersistentDriveEntry folderEntry = getFolder();
        if( folderEntry != null )
        {
          PersistencePermissions folderPermissions = (PersistencePermissions)folderEntry.getFeature( Permissions.class );
          if( folderPermissions != null )
          {
            // Ties the folder permissions to this link entry before they are wrapped.
            folderPermissions.setMountDriveEntry( this );
            linkPermissions = new LinkPermissions( this, folderPermissions );
          }
        }
      }
      return (T)linkPermissions;
    }

    // check metadata stuff
    if( featureType == MetaData.class )
    {
      if( linkMetaData == null )
      {
        linkMetaData = new LinkMetaData( this );
      }
      return (T)linkMetaData;
    }
    // The target is resolved here for every feature type that reaches this point.
    DriveEntry entry = getTarget();

    // check if a mounted folder is selected then the mount is transparent to the outside
    if( featureType == FOLDER )
    {
      // The folder view uses the privileged, cached linked entry instead of getTarget, and the
      // returned LinkedFolder always delegates to the folder captured here.
      DriveEntry target = getLinkedEntry();
      if( target != null )
      {
        Folder targetFolder = target.getFeature( FOLDER );
        if( targetFolder != null )
        {
          return (T)new LinkedFolder( this, getDescription(), this, path )
          {
            @Override
            protected Folder resolveTarget()
            {
              return targetFolder;
            }
          };
        }
      }
      return null;
    }

    // the thumbnail of the target is wrapped with this entry
    if( featureType == THUMBNAIL )
    {
      Thumbnail thumbnail = entry.getFeature( THUMBNAIL );
      if( thumbnail != null )
      {
        // The target's thumbnail is wrapped with this entry as its owner.
        return (T)new OwnedThumbnail( thumbnail, this );
      }
      return null;
    }

    return entry.getFeature( featureType );
  }

  @Override
  public @Nullable DriveEntry getParent()
  {
    return getFolder().getParent();
  }

  @Override
  public void delete( OperationProgressListener operationProgressListener ) throws DriveOperationConflictException
  {
    driveServer.getPermissionChecker().hasPermission( getLinkID(), true, "EDITOR" );

    // Name and parent ID are read before the folder is deleted, because they feed the REMOVED
    // event sent at the end.
    String entryName = getName();
    String parentID = getMetaData( MetaData.PARENT_ID );
    // The current operation type is saved and DELETE set; the finally block restores it even if
    // the folder deletion throws.
    OperationType originalOperationType = DriveUtils.getOperation();
    try
    {
      DriveUtils.replaceOperation( OperationType.DELETE );

      // Prepare eventlog for deletion
      String path = getPath();
      int typeID = DriveEventType.getEntryKind( this );

      // Execute the operation
      getFolder().delete( operationProgressListener );

      // Store in Eventlog if the listener is not a drive internal listener
      if( !(operationProgressListener instanceof DelegatingProgressListener) && originalOperationType == null )
      {
        DriveEventType.Delete.log( linkID, path, typeID, List.of( path ) );
      }
    }
    finally
    {
      DriveUtils.replaceOperation( originalOperationType );
    }
    // Record, mount registration and observer event are handled only after the folder deletion has
    // returned without throwing.
    linkFile.deleteTree();
    MountManager.getInstance().removeMountsID( GUID.valueOf( mountID ), linkID );
    driveServer.notifyObservers( DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( getID(), parentID, entryName ) );
  }

  @Override
  public @Nonnull String getExtensionName()
  {
    return "LINKED_ROOT";
  }

  public String getLinkID()
  {
    return linkID;
  }

  /**
   * Special meta data for link root entry.
   */
  private class LinkMetaData implements MetaData
  {

    private MetaData linkedMetaData;

    private LinkDriveEntry driveEntry;

    private MetaData getLinkedMetaData()
    {

      // getLinkedEntry runs on every call and can throw; only the first non-null metadata of the
      // target is kept.
      DriveEntry linkedEntry = driveEntry.getLinkedEntry();
      if( linkedMetaData == null && linkedEntry != null )
      {
        linkedMetaData = linkedEntry.getFeature( MetaData.class );
      }
      return linkedMetaData;
    }

    private LinkMetaData( LinkDriveEntry driveEntry )
    {
      this.driveEntry = driveEntry;
    }

    @Override
    public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value ) throws UnmodifiableEntryException, DriveOperationConflictException
    {
      // The ID cannot be changed through metadata.
      if( ID.getKey().equals( key.getKey() ) )
      {
        throw new IllegalArgumentException(
            DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangeid", getMetaData( MetaData.ID ), value ) );
      }
      UserAccount user = UserManager.getInstance().getCurrentUserAccount();
      if( user == null )
      {
        throw DriveOperationConflictException.createSingleConflictException( false,
            new DriveOperationConflictException.SingleEntryConflict( linkID,
                DriveOperationConflictException.CONFLICT.writeProtected ) );
      }
      // Only the privileged account or the user recorded as creator may write; anyone else, or no
      // current user, gets a writeProtected conflict.
      GUID creatorID = getMetaData( MetaData.CREATOR_ID );
      if( !(UserManager.PRIVILEGED_ACCOUNT_ID.equals( user.getID() ) || user.getID().equals( creatorID )) )
      {
        throw DriveOperationConflictException.createSingleConflictException( false,
            new DriveOperationConflictException.SingleEntryConflict( linkID,
                DriveOperationConflictException.CONFLICT.writeProtected ) );
      }

      // these metadata keys are stored on the link's own folder
      if( DrivePersistenceUtils.metaDataKeys.contains( key ) )
      {
        MetaData folderMetaData = getFolder().getFeature( MetaData.class );
        if( folderMetaData != null )
        {
          T oldValue = folderMetaData.getMetaData( key );
          // Observers are notified only when the value changes, so writing the same value again,
          // or null over null, sends no event.
          if( !Objects.equals( value, oldValue ) )
          {
            folderMetaData.setMetaData( key, value );
            driveServer.notifyObservers( DriveObserver.EventType.MODIFIED, new DriveObserver.EventType.MetaDataChange( linkID, key, oldValue, value ) );
          }
        }
        return;
      }

      // forward non-standard metadata to the mounted folder
      MetaData targetMetaData = getLinkedMetaData();
      // When the target has no metadata, the value is dropped; a DriveEntryMetaData target is
      // written through setMetaDataQuietly, any other through setMetaData.
      if( targetMetaData != null )
        if( targetMetaData instanceof DriveEntryMetaData )
        {
          ((DriveEntryMetaData)targetMetaData).setMetaDataQuietly( key, value );
        }
        else
        {
          targetMetaData.setMetaData( key, value );
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> key )
    {
      // The identity keys ID, NAME, CREATOR_ID, PARENT_ID and HOMEFOLDER are answered without a
      // read check; every other key needs READ_ACCESS on the link ID or ends in the
      // AccessDeniedException below.
      if( key == MetaData.ID || key == MetaData.NAME || key == MetaData.CREATOR_ID ||
          key == MetaData.PARENT_ID || key == MetaData.HOMEFOLDER ||
          DriveHolder.getDrive().getPermissionChecker().hasPermission( linkID, false, Permissions.READ_ACCESS ) )
      {
        if( key == ID )
        {
          return (T)linkID;
        }
        if( key == HOMEFOLDER )
        {
          // The home folder is taken from the link folder's parent, null if there is none.
          DriveEntry entry = getParent();
          if( entry != null )
          {
            return (T)entry.getMetaData( HOMEFOLDER );
          }
          return null;
        }
        if( key == LINK_SOURCEID )
        {
          return (T)sourceID;
        }
        if( key == LINK_INDESCRIPTIONID )
        {
          return (T)path;
        }
        if( key == MetaData.MOUNT_PROVIDER )
        {
          // Persistence mounts have no provider name; an unregistered provider gets a message
          // looked up by the provider name, any other its display name.
          if( "PERSISTENCE_PROVIDER".equals( getDescription().getProvider() ) )
          {
            return null;
          }

          MountProvider mountProvider = MountManager.getProvider( getDescription().getProvider() );
          if( mountProvider == null )
          {
            return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.gui.mount.name.unknown." + getDescription().getProvider() );
          }
          return (T)mountProvider.getDisplayName();
        }
        if( key == MetaData.LINK_DESTINATION_PATH )
        {
          // For mounts other than persistence mounts the mount name is put in front, so name
          // "Share" and target path "/docs" give "/Share/docs".
          String path = getTarget().getPath();
          if( !"PERSISTENCE_PROVIDER".equals( getDescription().getProvider() ) )
          {
            path = "/" + getDescription().getName() + path;
          }
          return ((T)path);
        }
        if( key == MetaData.MOUNT_CONNECTION_STATUS )
        {
          if( "PERSISTENCE_PROVIDER".equals( getDescription().getProvider() ) )
          {
            return null;
          }

          // Use resolveEntry instead of getLinkedEntry
              try
              {
                  // The status is probed through the cache; a broken entry's throwable is rethrown
                  // so the catch below turns it into a connection error message.
                  DriveEntry entry = resolveEntry();
                  if( entry == null )
                  {
                      // Not resolved
                      return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.noconnection", 
                              DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.destinationNotFound", path ));
                  }
                  else if( entry instanceof BrokenMountDriveEntry )
                  {
                      throw ((BrokenMountDriveEntry)entry).getTh();
                  }
                  
                  Folder folder = entry.getFeature( DriveEntry.FOLDER );
                  if( folder != null )
                  {
                    // Listing the children makes the provider contact the target, so a failing
                    // connection surfaces here as an exception.
                    folder.getChildren();
                  }
              }
              catch( Throwable ex )
              {
                  return (T)MountUtils.getConnectionErrorMessage( ex );
              }
              return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.connected" );
        }
        // Remaining keys are read as the mount description's user; folder-stored keys come from
        // the link folder, others from the linked metadata, or null when there is none.
        try(UserAccountScope scope = UserAccountScope.create( getDescription().getUserID() ))
        {
          T linkedValue;
          if( DrivePersistenceUtils.metaDataKeys.contains( key ) )
          {
            // resolve current metadata from the link's own folder
            linkedValue = getFolder().getMetaData( key );
          }
          else
          {
            MetaData meta = getLinkedMetaData();
            linkedValue = meta == null ? null : meta.getMetaData( key );
          }
          return linkedValue;
        }
      }
      throw new AccessDeniedException(
          DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mount", linkID, Arrays.toString( Permissions.READ_ACCESS ) ) );
    }
  }

  /**
   * Reads are passed straight to the folder permissions; every change must first pass checkOwner.
   */
  private class LinkPermissions implements Permissions
  {

    private GUID owner;

    private final LinkDriveEntry linkDriveEntry;

    private final Permissions delegate;

    private LinkPermissions( LinkDriveEntry linkDriveEntry, Permissions delegate )
    {
      this.linkDriveEntry = linkDriveEntry;
      this.delegate = delegate;
    }

    @Override
    public boolean hasPermission( @Nonnull String permission )
    {
      return delegate.hasPermission( permission );
    }

    @Override
    public void addPermissions( @Nonnull GUID peopleOrGroupId, boolean isGroup, @Nonnull Permission... permissions )
    {
      checkOwner();
      delegate.addPermissions( peopleOrGroupId, isGroup, permissions );
    }

    @Override
    public void removePermission( @Nonnull GUID peopleOrGroupId, boolean isGroup, @Nonnull String... permission )
    {
      checkOwner();
      delegate.removePermission( peopleOrGroupId, isGroup, permission );
    }

    @Override
    public void setPermissions( boolean isGroup, @Nonnull Map<GUID, Map<String, Boolean>> newPermissions )
    {
      checkOwner();
      delegate.setPermissions( isGroup, newPermissions );
    }

    @Override
    public void clearPermission()
    {
      checkOwner();
      delegate.clearPermission();
    }

    /**
     * The privileged account may always change permissions; otherwise the current user must equal
     * the user of the mount description, looked up once and kept in owner.
     */
    private void checkOwner()
    {
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      if( userAccount == null )
      {
        throw new AccessDeniedException(
            "Only the owner can change the permission for a mount" );
      }
      if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( userAccount.getID() ) )
      {
        // if user is privileged nothing will be checked in this implementation
        return;
      }
      MetaData metaData = linkDriveEntry.getFeature( MetaData.class );
      if( metaData == null )
      {
        throw new AccessDeniedException(
            "Only the owner can change the permission for a mount" );
      }
      if( owner == null )
      {
        owner = linkDriveEntry.getDescription().getUserID();
      }
      if( !userAccount.getID().equals( owner ) )
      {
        throw new AccessDeniedException(
            "Only the owner can change the permission for a mount" );
      }
    }

    @Override
    public @Nonnull Map<GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
    {
      return delegate.getPermissions( isGroup );
    }

    @Override
    public @Nonnull List<String> getAvailablePermissions()
    {
      return delegate.getAvailablePermissions();
    }
  }
  
  /**
   * Value Object
   * Kapselt Ziel + Ablaufzeit
   */
  private static class CachedLinkTarget
  {
      /**
       * A cached target with an expiry time taken from the wall clock at construction.
       */
      private final DriveEntry entry; // Can be null (Failure Caching)
      private final long expiresAt;

      CachedLinkTarget( @Nullable DriveEntry entry, @Nonnull Duration duration )
      {
          this.entry = entry;
          this.expiresAt = System.currentTimeMillis() + duration.toMillis();
      }

      @Nullable DriveEntry getEntry()
      {
          return entry;
      }

      boolean isValid()
      {
          // Valid strictly before expiry: created at 1000 ms with five seconds, it is valid while
          // the clock reads less than 6000 ms.
          return System.currentTimeMillis() < expiresAt;
      }
  }
}
