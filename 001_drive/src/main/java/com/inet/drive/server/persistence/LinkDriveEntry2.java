/*
 * Presents a folder of a registered mount at the place of a persistence folder. Name, path,
 * parent, modification time and deletion come from the source folder, while folder content,
 * thumbnails and most other features come from the mount entry at the stored link path. The link
 * is stored as a Bon-encoded string array of source ID, mount ID and link path in a .link file
 * under /drive/link; createLink writes it and the constructor reads it back. Source folder and
 * root entry are resolved lazily and cached, and getDescription looks the mount up again on each
 * call. The inner LinkMetaData and LinkPermissions wrap the source folder's metadata and
 * permissions and add checks on who may change them.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.api.mount.BrokenMountDriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.linked.LinkedDriveEntry;
import com.inet.drive.server.linked.LinkedFolder;
import com.inet.drive.server.linked.LinkedThumbnail;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A link entry which shows a folder of a mount at the place of a persistence folder. The {@link #getName()} and
 * {@link #getPath()} are taken from the persistence folder, the content comes from the linked mount.
 */
public class LinkDriveEntry2 implements DriveEntry
{
    /**
     * ID of the persistence folder that carries the link; read from the link file and resolved
     * lazily by getSourceFolder.
     */
    private String sourceId;

    /**
     * GUID string of the mount, parsed with GUID.valueOf when the description is looked up and
     * when the link's mount IDs are removed on delete.
     */
    private final String mountId;

    /**
     * Path inside the mount that the link shows; "/" when the stored array holds only two values.
     */
    private final String linkPath;

    /**
     * Created on the first MetaData request and reused afterwards.
     */
    private LinkMetaData metaData;

    /**
     * Stays null until the source folder yields PersistencePermissions, so getFeature tries again
     * on each request while it is null.
     */
    private Permissions permissions = null;

    private PersistenceDriveEntry sourceFolder;

    /**
     * Cached result of resolveTargetEntry; a BrokenMountDriveEntry is never kept here, so a later
     * call resolves again.
     */
    private DriveEntry targetEntry;

    /**
     * Cached mount entry at linkPath, used by hasFeature and getFeature; a null result is not
     * cached and is resolved again next time.
     */
    private DriveEntry rootEntry;

    /**
     * The entry's ID; the link file is located through DriveIDUtils.getMountBaseID of this value.
     */
    private String linkId;

    private PersistenceEntry linkFile;

    private DriveServer server;

    /**
     * Set by every getDescription call and read by getTargetEntry for its mount ID comparison and
     * error message.
     */
    private MountDescription mountDescription;

    /**
     * Generate a new link with a new link ID
     * 
     * @param sourceId the folder which has a mount
     * @param mountId the id of the mount
     * @param linkPath the path which is linked
     * @param server the drive server
     * @return a link
     */
    public static LinkDriveEntry2 createLink( String sourceId, String mountId, String linkPath, DriveServer server )
    {
        // The generated ID names the storage folder of the link file and becomes the ID of the
        // returned entry.
        String id = DriveIDUtils.generateMountID();
        PersistenceEntry linkFile = Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" + id + "/.link" );
        // The order source, mount, path must match the indexes 0, 1 and 2 that the constructor
        // reads back.
        String[] linkParams = new String[]{sourceId, mountId, linkPath};
        byte[] linkBytes = new Bon().toBinary( linkParams );
        linkFile.setBytes( linkBytes );
        // The constructor reads the file just written, so the bytes must be stored before this
        // call.
        return new LinkDriveEntry2( id, server );
    }

    /**
     * Create a link entry from the drive link ID
     * 
     * @param linkId the internal ID of the link
     * @param server the drive server
     */
    public LinkDriveEntry2( String linkId, DriveServer server )
    {
        super();
        this.server = server;
        this.linkId = linkId;
        // The storage folder is derived with getMountBaseID here, while createLink uses the
        // generated ID directly.
        linkFile =
            Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" + DriveIDUtils.getMountBaseID( linkId ) + "/.link" );
        // A missing file means the ID names no stored link, so no instance is built without
        // readable parameters.
        if( !linkFile.exists() )
        {
            throw new IllegalArgumentException( "The link id  " + linkId + " can not read" );
        }
        String[] linkParams = new Bon().fromBinary( linkFile.getBytes(), String[].class );
        sourceId = linkParams[0];
        mountId = linkParams[1];
        // A stored array of two values has no path, so the mount is shown from "/".
        linkPath = linkParams.length > 2 ? linkParams[2] : "/";
    }

    /**
     * Resolves and caches the persistence folder the link sits on. A null result, or an entry
     * without the folder feature, is reported as a corrupted drive with an IllegalStateException.
     */
    private PersistenceDriveEntry getSourceFolder()
    {
        if( sourceFolder == null )
        {
            sourceFolder = (PersistenceDriveEntry)server.resolveID( sourceId );
            if( sourceFolder == null || !sourceFolder.hasFeature( FOLDER ) )
            {
                throw new IllegalStateException( DrivePlugin.MSG_SERVER.getMsg( "drive.corrupted", sourceId ) );
            }
        }
        return sourceFolder;
    }

    /**
     * Resolves and caches the mount entry at linkPath. When DriveIDUtils finds a mount root ID in
     * linkPath, the description's root is used; otherwise the description resolves linkPath with
     * this link as context. A null result is returned without being cached.
     */
    @Nullable
    private DriveEntry resolveRootEntry()
    {
        if( rootEntry == null )
        {
            if ( DriveIDUtils.getMountRootID( linkPath ) != null )
            {
                // The id of the root entry 
                rootEntry = getDescription().getRoot();
            }
            else
            {
                rootEntry = getDescription().resolve( this, linkPath );
            }
        }
        return rootEntry;
    }

    /**
     * Resolves the target under a privileged scope and checks that this link's Mount feature
     * belongs to the same mount as the description just read. A BrokenMountDriveEntry is handed
     * back but not cached, so the next call retries; a null target raises MountStorageException
     * instead of returning null.
     */
    @Nullable
    DriveEntry getTargetEntry()
    {
        if( targetEntry == null )
        {
            // resolve safe the root entry
            try (var scope = UserAccountScope.createPrivileged())
            {
                targetEntry = resolveTargetEntry();
                // getFeature(MOUNT) builds a new PersistenceMount from a fresh description;
                // mountDescription was set by the getDescription call inside resolveTargetEntry.
                Mount mount = getFeature( MOUNT );
                
                if( mount == null || !mount.getDescription().getID().equals( mountDescription.getID() ) )
                    throw new MountManager.MountStorageException( "Mount/Internal Link k\u00f6nnte nicht aufgel\u00f6st werden: '"
                        + mountDescription.getName() + "' unter Element = " + linkPath );
            }
            // Clearing the field before returning keeps the broken placeholder out of the cache.
            if( targetEntry instanceof BrokenMountDriveEntry )
            {
                DriveEntry brokenEntry = targetEntry;
                targetEntry = null;
                return brokenEntry;
            }
        }
        // Reached with a null field when resolution gave null; the message looks the description
        // up again for its name.
        if( targetEntry == null )
            throw new MountManager.MountStorageException( "Mount/Internal Link k\u00f6nnte nicht aufgel\u00f6st werden: '"
                + getDescription().getName() + "' unter Element = " + linkPath );
        return targetEntry;
    }

    /**
     * Resolve the root entry from this mount
     * 
     * @return the resolved root entry or the an entry instance of {@link BrokenMountDriveEntry} if the entry can not
     *         resolved
     */
    @Nullable
    DriveEntry resolveTargetEntry()
    {
        // resolve safe the root entry
        try (var scope = UserAccountScope.createPrivileged())
        {
            // Resolves linkPath with a null context and "/" as extra argument, inside a privileged
            // scope just as getTargetEntry does.
            return getDescription().resolve( null, linkPath, "/" );
        }
    }

    /**
     * Resolve the description by the mount id
     * 
     * @return the description
     */
    @Nonnull
    public MountDescription getDescription()
    {
        // Looked up anew on each call; an unregistered mount ID raises MountFailureException
        // rather than returning null.
        mountDescription = MountManager.getInstance().getMountDescription( GUID.valueOf( mountId ) );
        if( mountDescription == null )
        {
            throw new MountManager.MountFailureException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.notregistered", mountId ) );
        }
        return mountDescription;
    }

    @Override
    @Nonnull
    public String getName()
    {
        // Name, path and modification time come from the source folder, so the link shows up where
        // that folder is.
        return getSourceFolder().getName();
    }

    @Override
    @Nonnull
    public String getPath()
    {
        return getSourceFolder().getPath();
    }

    @Override
    @Nonnull
    public String getID()
    {
        return linkId;
    }

    @Override
    public long getLastModified()
    {
        return getSourceFolder().getLastModified();
    }

    @Override
    public boolean exists()
    {
        // Existence depends only on the link file, not on whether the mount or the source folder
        // can be reached.
        return linkFile.exists();
    }

    @Override
    public boolean hasFeature( Class<? extends DriveFeature> feature )
    {
        // These three features are built by the link itself, so they are reported even when the
        // mount cannot be reached.
        if( feature == Mount.class || feature == Permissions.class || feature == MetaData.class )
        {
            return true;
        }
        // Any runtime failure while reaching the mount, such as an unregistered description, is
        // reported as the feature being absent.
        try
        {
            DriveEntry root = resolveRootEntry();
            if( root == null )
            {
                return false;
            }
            return root.hasFeature( feature );
        }
        catch( RuntimeException exc )
        {
            return false;
        }
    }

    /**
     * Resolves a path or ID relative to this link through a LinkedDriveEntry and returns null if
     * that entry does not exist. If the found entry's Mount is the root of this link, this link
     * itself is returned; if the Mount carries this link ID but is not the root, the innermost
     * Mount of its child chain with this link ID supplies the entry.
     */
    public DriveEntry resolve( String pathOrID )
    {
        LinkedDriveEntry entry = new LinkedDriveEntry( this, getDescription(), server, linkPath, pathOrID );
        if( entry.exists() )
        {
            Mount mount = entry.getFeature( MOUNT );
            if( mount != null && mount.isLinkRoot() && linkId != null && linkId.equals( mount.getLinkID() ) )
            {
                // the resolved entry is the root of this link
                return this;
            }
            else if( mount != null && linkId != null && linkId.equals( mount.getLinkID() ) )
            {
                // we have a mount with the ID, this is a link
                LinkedList<Mount> chain = new LinkedList<>();
                chain.add( mount );
                
                // Each child goes to the front, so the chain runs innermost first: mount A with
                // children B then C yields [C, B, A].
                while( mount.getChild() != null )
                {
                    mount = mount.getChild();
                    chain.addFirst( mount );
                }
                // The first Mount with this link ID wins; A matched before the loop, so at worst
                // A's entry is returned.
                while( chain.peek() != null )
                {
                    Mount currentMount = chain.poll();
                    if( linkId != null && linkId.equals( currentMount.getLinkID() ) )
                    {
                        return currentMount.getEntry();
                    }
                }
            }
            // Entries whose Mount does not belong to this link are returned as the
            // LinkedDriveEntry itself.
            return entry;
        }
        return null;
    }

    @Override
    @Nullable
    @SuppressWarnings( "unchecked" )
    public <T extends DriveFeature> T getFeature( Class<T> feature )
    {
        if( feature == Mount.class )
        {
            // A new PersistenceMount is built on each request from this link's description, path
            // and ID, with the flag set to true.
            return (T)new PersistenceMount( this, getDescription(), linkPath, linkId, true );
        }
        else if( feature == Permissions.class )
        {
            // setMountDriveEntry ties the source permissions to this link before they are wrapped,
            // so changes go through the owner check of LinkPermissions.
            if( permissions == null )
            {
                // resolve local permissions
                PersistenceDriveEntry realEntry = getSourceFolder();
                if( realEntry != null )
                {
                    PersistencePermissions realPermissions =
                        (PersistencePermissions)realEntry.getFeature( Permissions.class );
                    if( realPermissions != null )
                    {
                        realPermissions.setMountDriveEntry( this );
                        // changes of the permissions are only allowed for the owner of the mount
                        permissions = new LinkPermissions( this, realPermissions );
                    }
                }
            }
            return (T)permissions;
        }
        else if( feature == MetaData.class )
        {
            if( metaData == null )
            {
                metaData = new LinkMetaData( this );
            }
            return (T)metaData;
        }
        // Features other than the three above need the mount's root entry; without one they are
        // reported absent.
        DriveEntry rootEntry = resolveRootEntry();
        if( rootEntry == null )
        {
            return null;
        }
        // The folder comes from getTargetEntry rather than the cached root entry; that call throws
        // MountStorageException when nothing resolves.
        if( feature == FOLDER )
        {
            LinkedFolder folder = null;
            DriveEntry targetEntry = getTargetEntry();
            if( targetEntry != null )
            {
                Folder linkedFolder = targetEntry.getFeature( FOLDER );
                if( linkedFolder != null )
                {
                    // The anonymous subclass hands LinkedFolder the mount folder captured here,
                    // with this link as owner and parent context.
                    folder = new LinkedFolder(this, getDescription(), this, linkPath)
                    {
                        @Override
                        protected Folder getLinkedFolder()
                        {
                            return linkedFolder;
                        }
                    };
                }
            }
            return (T)folder;
        }
        else if( feature == THUMBNAIL )
        {
            // The mount's thumbnail is wrapped together with this link; null when the root entry
            // has none.
            Thumbnail t = rootEntry.getFeature( THUMBNAIL );
            if( t != null )
                return (T)new LinkedThumbnail( t, this );
            return null;
        }
        else
        {
            // Any other feature is served straight by the mount's root entry, unwrapped.
            return rootEntry.getFeature( feature );
        }
    }

    @Override
    @Nullable
    public DriveEntry getParent()
    {
        // The parent comes from the persistence tree, not from the mount.
        return getSourceFolder().getParent();
    }

    @Override
    public void delete( OperationProgressListener progressListener ) throws DriveOperationConflictException
    {
        // Asks the permission checker for EDITOR rights on the link before anything is removed.
        server.getPermissionChecker().hasPermission( getLinkID(), true, "EDITOR" );
        // Read before the delete, because getName reads the source folder and the remove event
        // needs the name.
        String name = getName();
        // The order is source folder, then link storage, then the mount's registration of this
        // link; a failing folder delete stops before the link file is touched.
        getSourceFolder().delete( progressListener );
        linkFile.deleteTree();
        MountManager.getInstance().removeMountsID( GUID.valueOf( mountId ), linkId );
        server.notifyObservers( DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( getID(), name ) );
    }

    /**
     * @see DriveEntry#getExtensionName()
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        // Fixed extension name for this entry type.
        return "LINKED_ROOT";
    }

    /**
     * get the link id of the mount
     * 
     * @return the link id
     */
    public String getLinkID()
    {
        return linkId;
    }

    /**
     * Metadata view of the link. Keys in DrivePersistenceUtils.metaKeys are read and written on
     * the source folder, other keys on the mount target's metadata, and some keys are answered by
     * the link itself. Reading anything but the basic identity keys requires read access on the
     * link.
     */
    private class LinkMetaData implements MetaData
    {

        /**
         * Taken from the target entry on first use and cached; a failure in getTargetEntry
         * propagates to the caller.
         */
        private MetaData linkedMetaData;

        private LinkDriveEntry2 owner;

        private MetaData getLinkedMetaData()
        {
            if( linkedMetaData == null )
            {
                linkedMetaData = owner.getTargetEntry().getFeature( MetaData.class );
            }
            return linkedMetaData;
        }

        /**
         * @param owner the link entry
         */
        private LinkMetaData( LinkDriveEntry2 owner )
        {
            super();
            this.owner = owner;
        }

        @Override
        public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value )
            throws UnmodifiableEntryException, DriveOperationConflictException
        {
            // The ID cannot be changed; the message carries the current ID and the requested
            // value.
            if( ID.getKey().equals( key.getKey() ) )
            {
                throw new IllegalArgumentException( DriveUtils.MSG.getMsg( "drive.entry.cannotchangeid",
                                                                           getMetaData( ID ),
                                                                           value ) );
            }

            // Writes need a current user; without one the attempt is reported as a write-protected
            // conflict on the link.
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            if( currentUserAccount == null )
            {
                throw DriveOperationConflictException.createSingeConflictException( false,
                                                                                    new DriveOperationConflictException.SingleEntryConflict( linkId,
                                                                                                             DriveOperationConflictException.CONFLICT.writeProtected ) );
            }
            // CREATOR_ID is among the keys that skip the read-access check, so this lookup raises
            // no AccessDeniedException.
            GUID creatorId = getMetaData( CREATOR_ID );

            // Only the privileged account or the user whose ID equals the creator ID may edit; any
            // other user gets a write-protected conflict.
            boolean editingAllowed = UserManager.PRIVILEGED_ACCOUNT_ID.equals( currentUserAccount.getID() );
            editingAllowed |= currentUserAccount.getID().equals( creatorId );
            if( !editingAllowed )
            {
                throw DriveOperationConflictException.createSingeConflictException( false,
                                                                                    new DriveOperationConflictException.SingleEntryConflict( linkId,
                                                                                                             DriveOperationConflictException.CONFLICT.writeProtected ) );
            }
            // Keys kept on the source folder are written there, and a MODIFIED event carries the
            // old and new value.
            if( DrivePersistenceUtils.metaKeys.contains( key ) )
            {
                MetaData metaData = getSourceFolder().getFeature( MetaData.class );
                if( metaData != null )
                {
                    T oldValue = metaData.getMetaData( key );
                    // Null-safe comparison: null to null and equal values write nothing; null to
                    // "a" or "a" to "b" write and notify.
                    if( oldValue == null ? value != null : !oldValue.equals( value ) )
                    {
                        metaData.setMetaData( key, value );
                        server.notifyObservers( DriveObserver.EventType.MODIFIED,
                                                new DriveObserver.EventType.MetaDataChange(linkId, key, oldValue, value) );
                    }
                }
            }
            else
            {
                // Other keys go to the mount target's metadata; PersistenceMetaData is written
                // silently, other kinds through the normal setter, and without target metadata
                // nothing is written.
                MetaData realMetaData = getLinkedMetaData();
                if( realMetaData != null )
                {
                    if( realMetaData instanceof PersistenceMetaData )
                    {
                        ( (PersistenceMetaData)realMetaData ).setMetaDataSilently( key, value );
                    }
                    else
                    {
                        realMetaData.setMetaData( key, value );
                    }
                }
            }
        }

        @Override
        @SuppressWarnings( "unchecked" )
        @Nullable
        public <T> T getMetaData( @Nonnull MetaKey<T> key )
        {
            // These keys skip the read-access check.
            if( key == ID || key == NAME || key == CREATOR_ID || key == PARENT_ID || key == HOMEFOLDER )
            {
                // allow the access for readable entry attributes like the name, id and creator id
            }
            // for each other access we want to check the folder read access
            else if( Drive.getInstance().getPermissionChecker() == null || !Drive.getInstance().getPermissionChecker().hasPermission( linkId, false, Permissions.READ_ACCESS ) )
            {
                // A missing permission checker is treated the same as lacking read access.
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mount",
                                                                                linkId,
                                                                                Arrays.toString( Permissions.READ_ACCESS ) ) );
            }

            // Returns the link ID, not the ID of the source folder or of the target.
            if( key == ID )
            {
                return (T)linkId;
            }
            else if( key == HOMEFOLDER )
            {
                // HOMEFOLDER is taken from the parent of the source folder, or null without a
                // parent.
                DriveEntry parent = getParent();
                if( parent != null )
                {
                    return parent.getMetaData( HOMEFOLDER );
                }
                return null;
            }
            else if( key == LINK_SOURCEID )
            {
                return (T)LinkDriveEntry2.this.sourceId;
            }
            else if( key == LINK_INDESCRIPTIONID )
            {
                return (T)LinkDriveEntry2.this.linkPath;
            }
            else if( key == MetaData.MOUNT_PROVIDER )
            {
                // An unknown provider yields a localized "unknown" label holding the provider key
                // instead of null.
                MountProvider mountProvider = MountManager.getProvider( getDescription().getProvider() );
                if( mountProvider == null )
                {
                    return (T)DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.unknown", getDescription().getProvider() );
                }
                return (T)mountProvider.getDisplayName();
            }
            else if( key == MetaData.LINK_DESTINATION_PATH )
            {
                // The mount entry's path, prefixed by "/" and the mount name unless the provider
                // is PERSISTENCE_PROVIDER; mount "Share" with path "/docs" gives "/Share/docs".
                // Empty string when no root entry resolves.
                DriveEntry entry = resolveRootEntry();
                if( entry == null )
                    return (T)"";
                String path = entry.getPath();
                if( !"PERSISTENCE_PROVIDER".equals( getDescription().getProvider() ) )
                {
                    path = '/' + getDescription().getName() + path;
                }
                return (T)path;
            }
            else if( key == MetaData.MOUNT_CONNECTION_STATUS ) //Show the current connection status to the mount folder
            {
                // Probes the mount: a null target gives a no-connection message naming linkPath, a
                // broken entry rethrows its stored Throwable, and a folder target has its children
                // listed. Any Throwable turns into a no-connection message with its text.
                try
                {
                    DriveEntry targetEntry = resolveTargetEntry();
                    if( targetEntry == null )
                    {
                        return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.noconnection",
                                     DrivePlugin.MSG_SERVER.getMsg( "drive.entry.link.destinationNotFound", linkPath ) );
                    }
                    else if( targetEntry instanceof BrokenMountDriveEntry )
                    {
                        throw ( ( (BrokenMountDriveEntry)targetEntry ).getTh() );
                    }
                    else
                    {
                        Folder folder = targetEntry.getFeature( DriveEntry.FOLDER );
                        if( folder != null )
                        {
                            // The children are not used; listing them only tests that the mount
                            // answers.
                            folder.getChildren();
                        }
                    }
                }
                catch( Throwable th )
                {
                    return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.noconnection", th.getMessage() );
                }
                return (T)DrivePlugin.MSG_SERVER.getMsg( "drive.mount.connection.connected" );
            }
            else
            {
                // Remaining keys are read inside a UserAccountScope of the description's user ID:
                // persistence keys from the source folder, others from the target's metadata, or
                // null when the target has none.
                try (UserAccountScope scope = UserAccountScope.create( getDescription().getUserID() ) )
                {
                    if( DrivePersistenceUtils.metaKeys.contains( key ) )
                    {
                        PersistenceDriveEntry sourceDriveEntry = getSourceFolder();
                        return sourceDriveEntry.getMetaData( key );
                    }
                    else
                    {
                        if( getLinkedMetaData() == null )
                        {
                            return null;
                        }
                        return getLinkedMetaData().getMetaData( key );
                    }
                }
            }
        }
    }

    /**
     * create a linked permission. In the link permission the owner of the permissions can change the permission
     * matrix
     */
    private class LinkPermissions implements Permissions
    {

        /**
         * User ID of the mount owner, taken from the description on the first owner check and
         * cached afterwards.
         */
        private GUID ownerId;

        private final LinkDriveEntry2 owner;

        /**
         * Permissions of the source folder; reads pass through unchanged, and only the changing
         * methods check the owner first.
         */
        private final Permissions delegate;

        /**
         * 
         * @param owner the linked mount
         * @param delegate the permissions from the real entry
         */
        private LinkPermissions( LinkDriveEntry2 owner, Permissions delegate )
        {
            super();
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public boolean hasPermission( String permission )
        {
            return delegate.hasPermission( permission );
        }

        @Override
        public void addPermissions( GUID userOrGroupID, boolean isGroup, Permission... permissions )
        {
            // Every change is gated by checkOwner before it reaches the source folder's
            // permissions.
            checkOwner();
            delegate.addPermissions( userOrGroupID, isGroup, permissions );
        }

        @Override
        public void removePermission( GUID userOrGroupID, boolean isGroup, String... permissions )
        {
            checkOwner();
            delegate.removePermission( userOrGroupID, isGroup, permissions );
        }

        @Override
        public void setPermissions( boolean isGroup, Map<GUID, Map<String, Boolean>> permissions )
        {
            checkOwner();
            delegate.setPermissions( isGroup, permissions );
        }

        @Override
        public void clearPermission()
        {
            checkOwner();
            delegate.clearPermission();
        }

        /**
         * Allows a change for the privileged account or for the user whose ID equals the
         * description's user ID. No current user, a null MetaData feature or any other user raises
         * AccessDeniedException.
         */
        private void checkOwner()
        {
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            if( currentUserAccount == null )
            {
                throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
            }
            if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( currentUserAccount.getID() ) )
            {
                return;
            }
            MetaData metaData = owner.getFeature( MetaData.class );
            if( metaData == null )
            {
                throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
            }
            if( ownerId == null )
            {
                ownerId = owner.getDescription().getUserID();
            }
            if( !currentUserAccount.getID().equals( ownerId ) )
            {
                throw new AccessDeniedException( "Only the owner can change the permission for a mount" );
            }
        }

        @Override
        public Map<GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
        {
            return delegate.getPermissions( isGroup );
        }

        @Override
        public List<String> getAvailablePermissions()
        {
            return delegate.getAvailablePermissions();
        }

    }

}
