package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.server.AbstractDriveItem;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.EntryIds;
import com.inet.drive.server.mount.BrokenMountEntry;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A drive entry that links a folder to a mounted drive described by a {@link MountDescription}.
 */
public class MountLink extends AbstractDriveItem
{

  /**
   * The id of the source directory.
   */
  private String sourceId;


  /**
   * The id of the mount description.
   */
  private final String targetId;

  /**
   * Created on the first MetaData request and reused afterwards.
   */
  private LinkMetaData metaDataView;

  /**
   * Built lazily from the source folder's permissions on the first Permissions request.
   */
  private Permissions permissions = null;

  /**
   * The cached reference of the relative source.
   */
  private PersistentDriveEntry sourceEntry;

  /**
   * Cached result of resolveTarget. It never holds a link and never keeps a broken mount entry, so
   * a broken mount is resolved again on the next call.
   */
  private DriveEntry resolvedEntry;
  /**
   * The cached reference of the absolute linked target.
   */
  private DriveEntry linkedEntry;

  /**
   * Persistence lookups use this id after EntryIds.truncateToGuid. getID always returns it
   * unchanged.
   */
  private String linkId;

  /**
   * The persistence entry where the link data are stored
   */
  private PersistenceEntry mountEntry;

  private DriveServer context;

  /**
   * Overwritten on every getMountDescription call, so a description registered again is picked up.
   */
  private MountDescription description;

  /**
   * Create a new link entry
   * 
   * @param sourceId the source id
   * @param targetId the id of the mount description
   * @param context the context
   * @return the new created entry
   */
  public static MountLink createLink( String sourceId, String targetId, DriveServer context )
  {
    String newLinkId = EntryIds.generateUpperId();
    // The record lives under /drive/mount/<link id>/.mount as a two-element array. Index 0 holds
    // the source id and index 1 the target id, and the constructor reads them back in that order.
    PersistenceEntry entry = Persistence.getRecoveryEnabledInstance().resolve( "/drive/mount/" + newLinkId + "/.mount" );
    String[] ids = new String[]{ sourceId, targetId };
    entry.setBytes( new Bon().toBinary( ids ) );
    // The ids are not passed to the constructor; it reads back the record just written.
    return new MountLink( newLinkId, context );
  }

  /**
   * Load an existing link entry
   * 
   * @param linkId the id of the link
   * @param context the context
   */
  public MountLink( String linkId, DriveServer context )
  {
    this.context = context;
    this.linkId = linkId;
    // The path uses EntryIds.truncateToGuid, so every id that truncates to the same GUID loads the
    // same record.
    mountEntry = Persistence.getRecoveryEnabledInstance()
                            .resolve( "/drive/mount/" + EntryIds.truncateToGuid( linkId ) + "/.mount" );
    if( mountEntry != null && mountEntry.exists() )
    {
      String[] ids = new Bon().fromBinary( mountEntry.getBytes(), String[].class );
      sourceId = ids[0];
      targetId = ids[1];
    }
    else
    {
      // Without a record, sourceId and the final targetId cannot be set, so construction fails
      // instead.
      throw new IllegalArgumentException( "The link id  " + linkId + " can not read" );
    }
  }

  /**
   * Get the source entry from the link
   * 
   * @return the entry
   */
  private PersistentDriveEntry getSourceEntry()
  {
    // Resolved once and cached. A missing source, or one that is not a folder, throws
    // IllegalArgumentException, so name, path, parent and last-modified throw too.
    if( sourceEntry == null )
    {
      sourceEntry = (PersistentDriveEntry)context.resolveEntry( sourceId );// resolve the source folder by its id
      if( sourceEntry == null )
      {
        throw new IllegalArgumentException( "The source mount could not be found. " + sourceId );
      }
      if( !sourceEntry.hasFeature( FOLDER ) )
      {
        throw new IllegalArgumentException( "A link should be create, but the source is not a folder. " + sourceEntry.getPath() );
      }
    }
    return sourceEntry;
  }

  /**
   * Get the target linked entry directly without the mask of the linked feature
   * 
   * @return the entry
   */
  private DriveEntry getLinkedEntry()
  {
    if( linkedEntry == null )
    {
      // resolve the link to the source
      DriveEntry entry = resolveTarget();
      // Wrapper entries are unwrapped to their real entry before being wrapped again in a
      // MountEntry.
      if( entry instanceof AbstractDriveItem )
      {
        entry = ( (AbstractDriveItem)entry ).getRealEntry();
      }
      if( entry == sourceEntry )
      {
      }
      // A null target is reported as a MountLinkException, so this method never returns null.
      if( entry == null )
      {
        throw new MountManager.MountLinkException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.targetnotfound", new Object[]{ targetId } ) );
      }
      // The mount creator is read from the source through LinkMetaData.
      GUID creatorId = getFeature( MetaData.class ).getMetaData( MetaData.CREATOR_ID );
      // Cached for the life of this object; a target that changes later is not picked up here.
      linkedEntry = new MountEntry( creatorId, linkId, this, entry, true, context );
    }
    return linkedEntry;
  }

  /**
   * Resolve the target of the mount with privileged rights
   * 
   * @return the result
   */
  @Nullable
  DriveEntry resolveTarget()
  {
    if( resolvedEntry == null )
    {
      // Resolution runs under the privileged account, so the current user's rights cannot hide the
      // target. The scope closes before the result is inspected.
      try( UserAccountScope scope = UserAccountScope.createPrivileged() )
      {
        resolvedEntry = getMountDescription().resolve( this );
      }
      // links can only link to entries not to other links (a broken entry also reports isLink)
      while( resolvedEntry instanceof MountLink )
        resolvedEntry = ( (MountLink)resolvedEntry ).resolveTarget();
      // A broken entry is handed to the caller but not cached.
      if( resolvedEntry instanceof BrokenMountEntry )
      {
        DriveEntry dummy = resolvedEntry;
        this.resolvedEntry = null; // if the mount doesn't exists try always again
        return dummy;
      }
    }
    return resolvedEntry;
  }

  /**
   * Get the target mount description for this link
   *
   * @return the target description
   */
  public MountDescription getMountDescription()
  {
    // Looked up fresh on each call. An unregistered description throws MountIOException rather
    // than returning null, and resolveTarget, resolveById, resolveByPath and getRealEntry pass it
    // on.
    this.description = MountManager.getInstance().getMount( GUID.valueOf( targetId ) );
    if( this.description == null )
    {
      throw new MountManager.MountIOException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.notregistered", new Object[]{ targetId } ) );
    }
    return description;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getName()
  {
    // Name, path, parent and last-modified come from the source folder, so renaming or moving the
    // source renames or moves the link.
    return getSourceEntry().getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getPath()
  {
    return getSourceEntry().getPath();
  }

  /**
   * Get the id of the link, this id is independent of the target and source
   */
  @Override
  @Nonnull
  public String getID()
  {
    return linkId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified()
  {
    return getSourceEntry().getLastModified();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean exists()
  {
    // Existence tracks only the persisted link record, not the source or the target.
    return mountEntry.exists();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T extends DriveFeature> void runFeature( @Nonnull Class<T> feature, @Nonnull Consumer<T> consumer, @Nonnull Runnable runOnError )
  {
    // getLinkedEntry throws rather than returning null, so resolution errors propagate from here.
    // runOnError is only handed on to the target.
    if( getLinkedEntry() != null )
    {
      getLinkedEntry().runFeature( feature, consumer, runOnError );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public List<Class<? extends DriveFeature>> getFeatures()
  {
    DriveEntry linkedEntry = getLinkedEntry();
    if( linkedEntry  == null )
    {
      return new ArrayList<>();
    }
    return linkedEntry.getFeatures();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFeature( Class<? extends DriveFeature> feature )
  {
    // Resolution errors are logged and answered with false, so feature checks on a broken mount do
    // not throw.
    try
    {
      DriveEntry linkedEntry = getLinkedEntry();
      if( linkedEntry == null )
      {
        return false;
      }
      return linkedEntry.hasFeature( feature );
    }
    catch( RuntimeException e )
    {
      DrivePlugin.LOGGER.error( e );
    }
    return false;
  }

  /**
   * resolve a drive entry by a given Id
   *
   * @param id we are looking for
   * @return the found drive entry or null of no entry with the specified id exists.
   */
  public DriveEntry resolveById( String id )
  {
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      return getMountDescription().resolveID( this, id );
    }
  }

  /**
   * resolve a drive entry by a given path
   *
   * @param path we are looking for
   * @return the found drive entry or null of no entry with the specified path exists.
   */
  public DriveEntry resolveByPath( String path )
  {
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      return getMountDescription().resolvePath( this, path );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public <T extends DriveFeature> T getFeature( Class<T> feature )
  {
    if( feature == Mount.class )
    {
      // Mounts cannot be nested: creating a mount inside a link always fails as write-protected on
      // the link id.
      return (T)(Mount)( name, mountDescription ) -> {
        throw DriveOperationConflictException.createSingeConflictException( false,
                                          new DriveOperationConflictException.SingleEntryConflict( linkId,
                                                                                           DriveOperationConflictException.CONFLICT.writeProtected ) );
      };
    }
    // Permissions and MetaData are answered before the target is resolved, so they still work when
    // the target cannot be resolved.
    if( feature == Permissions.class )
    {
      if( permissions == null )
      {
        PersistentDriveEntry sourceEntry = getSourceEntry();
        if( sourceEntry != null)
        {
          PersistencePermissions sourcePermissions = (PersistencePermissions)sourceEntry.getFeature( Permissions.class );
          // The source permissions are told about this link before being wrapped. Changes through
          // the wrapper then require the mount owner.
          sourcePermissions.setMountDriveEntry( this );
          permissions = new LinkPermissions( this, sourcePermissions );
        }
      }
      return (T)permissions;
    }
    if( feature == MetaData.class )
    {
      if( metaDataView == null )
      {
        metaDataView = new LinkMetaData( this );
      }
      return (T)metaDataView;
    }
    DriveEntry linkedEntry = getLinkedEntry();
    if( linkedEntry == null )
    {
      // The mount exists but the destination was not yet resolved
      // or can not be resolved
      return null;
    }
    if( feature == FOLDER )
    {
      // The folder comes from the resolved target itself, not from the MountEntry wrapper, so each
      // child is wrapped below.
      Folder linkFolder = resolveTarget().getFeature( FOLDER );
      if( linkFolder == null )
      {
        // a linked folder not found this should not happen
        return null;
      }
      return (T)new Folder()
      {

        @Override
        @Nonnull
        public List<DriveEntry> getChildren()
        {
          List<DriveEntry> children = linkFolder.getChildren();
          List<DriveEntry> result = new ArrayList<>();
          for( DriveEntry item : children )
          {
            if( item instanceof MountLink )
            {
              MountLink link = (MountLink)item;
              if( MountLink.this.linkId.equals( link.linkId ) )
              {
                // a child that is this link itself is returned as this link and not wrapped again
                result.add( MountLink.this );
                continue;
              }
            }
            // Every other child is wrapped with the mount description's user id and this link as
            // its mount.
            result.add( new MountEntry( getMountDescription().getUserID(), linkId, MountLink.this, item, true, context ) );
          }
          return result;
        }

        @Override
        public boolean hasChildren()
        {
          return linkFolder.hasChildren();
        }

        // Creation goes straight to the target folder, and the returned child is not wrapped in a
        // MountEntry.
        @Override
        public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
        {
          return linkFolder.createChild( name );
        }

        /**
         * Create a new drive entry from a stream and add it to this folder.
         *
         * @param entry the new entry
         * @return the new drive entry
         */
        @Override
        public DriveEntry createChild( @Nonnull DataEntry entry ) throws DriveOperationConflictException
        {
          return linkFolder.createChild( entry );
        }
      };
    }
    return linkedEntry.getFeature( feature );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLink()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public DriveEntry getParent()
  {
    return getSourceEntry().getParent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete( OperationProgressListener progress ) throws DriveOperationConflictException
  {
    // The owner is read from the source before anything is removed.
    GUID owner = getFeature( MetaData.class ).getMetaData( MetaData.CREATOR_ID );
    // check if the current user has the rights to delete the mount
    context.getPermissionChecker().hasPermission( getID(), true, "EDITOR" );
    // check if the owner has the rights to delete the mount
    context.getPermissionChecker().hasPermission( owner, getID(), true, "EDITOR" );
    // Order: the source folder, then the persisted link record, then the mount path registration,
    // then the event. The event carries only the link id.
    getSourceEntry().delete( progress );
    mountEntry.deleteTree();
    MountManager.getInstance().removeMountPath( GUID.valueOf( this.targetId ), this.linkId );
    context.fireEvent( DriveObserver.EventType.REMOVED, this.getID() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getExtensionName()
  {
    return "MOUNT";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRealID()
  {
    return getRealEntry().getID();
  }

  /**
   * The id of the link
   * 
   * @return the id
   */
  String getLinkId()
  {
    return linkId;
  }

  /**
   * Return the resolved target of the mount.
   * 
   * @return either a broken mount entry or the resolved target (never a link)
   */
  @Override
  @Nullable
  public DriveEntry getRealEntry()
  {
    DriveEntry targetEntry = resolveTarget();
    if( targetEntry == null )
    {
      // return a broken link data
      return new BrokenMountEntry( getMountDescription(), null ) ;
    }
    // A target that is itself a mount link resolves to that link's source folder.
    if( targetEntry.isLink() && targetEntry instanceof MountLink )
    {
      return ( (MountLink)targetEntry ).getSourceEntry();
    }
    if( targetEntry instanceof AbstractDriveItem )
    {
      targetEntry = ( (AbstractDriveItem)targetEntry ).getRealEntry();
    }
    return targetEntry;
  }

  /**
   * The meta data feature of the link. Name, parent, path and creator are taken from the source, the rest from the
   * target.
   */
  private class LinkMetaData implements MetaData
  {

    // cached meta data of the target
    private MetaData cachedMetaData;

    private MountLink link;

    private LinkMetaData( MountLink link )
    {
      this.link = link;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void setMetaData( @Nonnull MetaKey<T> fileKey, @Nullable T value ) throws DriveEntry.DriveEntryException, DriveOperationConflictException
    {
      // Without a current user every change is rejected as write-protected.
      UserAccount account = UserManager.getInstance().getCurrentUserAccount();
      if( account == null )
      {
        throw DriveOperationConflictException.createSingeConflictException( false,
                                          new DriveOperationConflictException.SingleEntryConflict( linkId,
                                                                                           DriveOperationConflictException.CONFLICT.writeProtected ) );
      }

      // This holds the mount creator read from the source, not the current user.
      GUID creatorID = getMetaData( MetaData.CREATOR_ID );
      // if the user is not privileged and not the owner of this mount
      // no change of the meta data is allowed
      if( !( UserManager.PRIVILEGED_ACCOUNT_ID.equals( account.getID() ) || account.getID().equals( creatorID ) ) )
      {
        throw DriveOperationConflictException.createSingeConflictException( false,
                                          new DriveOperationConflictException.SingleEntryConflict( linkId,
                                                                                           DriveOperationConflictException.CONFLICT.writeProtected ) );
      }
      // Location and owner keys go only to the source. CREATOR is readable through getMetaData but
      // is not routed to the source here.
      if( fileKey == PARENT_ID || fileKey == NAME || fileKey == PATH || fileKey == CREATOR_ID )
      {
        // The name an parent id is set on the source
        // we delegate the values only to the source
        // So if this entry is moved all references are also moved
        getSourceEntry().getFeature( MetaData.class ).setMetaData( fileKey, value );
        return;
      }
      MetaData metaData = getTargetMetaData();
      if( metaData != null )
      {
        // Persistent target metadata is written through setMetaDataSilently; other implementations
        // get the normal setter.
        if( metaData instanceof PersistentMetaData )
        {
          ( (PersistentMetaData)metaData ).setMetaDataSilently( fileKey, value );
        }
        else
        {
          metaData.setMetaData( fileKey, value );
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public <T> T getMetaData( @Nonnull MetaKey<T> fileKey )
    {
      // ID reports the link id, not the target's id.
      if( fileKey == ID )
      {
        return (T)linkId;
      }
      if( fileKey == PARENT_ID || fileKey == NAME || fileKey == PATH || fileKey == CREATOR_ID || fileKey == CREATOR )
      {
        // The name an parent id is set on the source
        // we delegate the values only to the source
        // So if this entry is moved all references are also moved
        return getSourceEntry().getFeature( MetaData.class ).getMetaData( fileKey );
      }

      MetaData metaData = getTargetMetaData();
      if( metaData != null )
      {
        return metaData.getMetaData( fileKey );
      }
      return null;
    }

    /**
     * Get the meta data from the target
     * 
     * @return the meta data
     */
    private MetaData getTargetMetaData()
    {
      if( cachedMetaData == null )
      {
        // Cached on first use. A null result is not cached and is fetched again on the next call.
        cachedMetaData = link.getRealEntry().getFeature( MetaData.class );
      }
      return cachedMetaData;
    }
  }

  /**
   * The permission feature for the link.
   * Only the owner of the mount can change the permissions.
   */
  private class LinkPermissions implements Permissions
  {
    
    private final DriveEntry entry;

    private final Permissions permissions;

    private GUID owner;

    private LinkPermissions( DriveEntry entry, Permissions permissions )
    {
      this.entry = entry;
      this.permissions = permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPermission( String permissionName )
    {
      // Reading and querying pass straight through; only the changing methods require owner
      // access.
      return permissions.hasPermission( permissionName );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void addPermissions( GUID userOrGroupId, boolean group, Permission... permissionNames )
    {
      checkOwnerAccess();
      permissions.addPermissions( userOrGroupId, group, permissionNames );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void removePermission( GUID userOrGroupId, boolean group, String... permissionNames )
    {
      checkOwnerAccess();
      permissions.removePermission( userOrGroupId, group, permissionNames );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPermissions( boolean group, Map<GUID, Map<String, Boolean>> permissions )
    {
      checkOwnerAccess();
      this.permissions.setPermissions( group, permissions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearPermission()
    {
      checkOwnerAccess();
      permissions.clearPermission();
    }

    /**
     * Check that the current user is privileged or the owner of the mount.
     */
    private void checkOwnerAccess()
    {
      // The privileged account always passes. Any other user must match the creator id from the
      // link's metadata, and a missing user or missing metadata is denied.
      UserAccount account = UserManager.getInstance().getCurrentUserAccount();
      if( account == null )
      {
        
        throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
      }
      if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( account.getID() ))
      {
        return;
      }
      if( entry.getFeature( MetaData.class ) == null )
      {
        throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
      }
      // The owner is looked up once and kept for the life of this wrapper.
      if( owner == null )
      {
        owner = entry.getFeature( MetaData.class ).getMetaData( MetaData.CREATOR_ID );
      }
      if( !account.getID().equals( owner ) )
      {
        throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<GUID, Map<String, Boolean>> getPermissions( boolean group )
    {
      return permissions.getPermissions( group );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAvailablePermissions()
    {
      return permissions.getAvailablePermissions();
    }
  }
}
