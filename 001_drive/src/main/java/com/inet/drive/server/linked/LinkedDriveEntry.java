/*
 * Represents an entry inside a mount as a DriveEntry. It resolves the real entry lazily through
 * the MountDescription, rewrites its ID and path into the link's namespace, and wraps selected
 * features so that permission checks and the mount user's account scope apply. resolveEntry is the
 * hub: nearly every accessor calls it, and it caches the result, or a BrokenMountDriveEntry, in
 * resolvedEntry; the parent and the mount-root flag are cached the same way. Permission checks go
 * through checkPermission against the mount ID, and writes run via LinkUtils.runAsUser. The inner
 * LinkedMetaData and LinkedPermissions classes read the outer mountDescription and resolvedEntry
 * directly.
 */
package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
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
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.persistence.PersistenceMount;
import com.inet.drive.server.utils.CombinedCapabilities;
import com.inet.drive.server.utils.DelegatingProgressListener;
import com.inet.drive.server.utils.FlagCapabilities;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DriveEntry instance to represent a resolved drive entry
 */
public class LinkedDriveEntry implements DriveEntry
{

    /**
     * ID of the link entry this entry hangs below, or null when the first constructor received no
     * link entry; it is both the target of permission checks and the prefix for merged IDs in
     * getID.
     */
    private final String         mountID;

    /**
     * Cache filled by resolveParentEntry; a null value means it is not computed yet or the real
     * entry has no parent.
     */
    private DriveEntry           parentEntry;

    /**
     * Either given by the second constructor or filled on the first resolveEntry call; once set it
     * is never resolved again.
     */
    private DriveEntry           resolvedEntry;

    /**
     * Null until isMountRoot has computed it once.
     */
    private Boolean isMountRoot;

    private final Drive drive;

    private final MountDescription mountDescription;

    private final String         entryPath;

    /**
     * Path handed to the mount description for resolution; stays "/" (the mount root) unless the
     * first constructor receives a non-blank value other than "/".
     */
    @Nonnull
    private String               resolvePath = "/";

    /**
     * May be null when the first constructor was used; getPath and getID check for that.
     */
    DriveEntry                   linkEntry;

    /**
     * @param linkEntry the link parent entry
     * @param mountDescription the mount description
     * @param drive the drive
     * @param entryPath the entry path
     * @param resolvePath the path to resolve inside the mount
     */
    public LinkedDriveEntry( DriveEntry linkEntry, @Nonnull MountDescription mountDescription, Drive drive,
                            @Nonnull String entryPath, @Nonnull String resolvePath )
    {
        // Blank input and "/" both keep the default, so "" and "/" resolve the same mount root.
        if( !resolvePath.isBlank() && !resolvePath.equals( "/" ) )
        {
            this.resolvePath = resolvePath;
        }
        this.entryPath = entryPath;

        this.linkEntry = linkEntry; // might be null
        this.drive = drive;
        this.mountDescription = mountDescription;
        // The link entry's own ID becomes the mount ID, so every entry created this way checks
        // permissions against that link.
        this.mountID = linkEntry == null ? null : linkEntry.getID();

    }

    /**
     * Standard-Constructor
     *
     * @param mountDescription mount entry description
     * @param mountID mount root ID
     * @param linkEntry The DriveEntry of the starting MountEntry (parent)
     * @param realEntry The real DriveEntry for the given path this entry represents
     * @param resolvedEntry The already resolved entry
     * @param drive The drive which is currently in use
     * @param entryPath The path this DriveEntry represents
     */
    public LinkedDriveEntry( @Nonnull MountDescription mountDescription, String mountID, DriveEntry linkEntry,
                            DriveEntry realEntry, @Nonnull DriveEntry resolvedEntry, Drive drive,
                            @Nonnull String entryPath )
    {
        this.mountDescription = mountDescription;
        this.entryPath = entryPath;
        this.mountID = mountID;
        this.linkEntry = linkEntry;
        this.resolvedEntry = resolvedEntry;
        this.drive = drive;

        // Reference comparison: passing the same object as real and resolved entry is treated as a
        // mount that points at itself.
        if( realEntry == resolvedEntry )
        {
            throw new IllegalStateException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.endless" ) );
        }
    }

    @Override
    public @Nonnull String getName()
    {
        return resolveEntry().getName();
    }

    @Override
    public @Nonnull String getPath()
    {

        // Example: resolved path "/docs/a/b.txt", origin entry path "/docs/", link path
        // "/links/x/" gives "a/b.txt", then "/a/b.txt", then "/links/x/a/b.txt".
        String path = resolveEntry().getPath();
        if( linkEntry != null )
        {
            Mount mountFeature = linkEntry.getFeature( MOUNT );
            if( mountFeature != null )
            {
                String originID = mountFeature.getOriginID();
                try
                {
                    // The origin entry is resolved from the link's root ("/") by the mount's
                    // origin ID, so its path is the prefix to strip.
                    DriveEntry originEntry = mountDescription.resolve( linkEntry, "/", originID );

                    // Drop the origin entry path if we have a file or a folder inside the linked resource.
                    if( originEntry != null && path.startsWith( originEntry.getPath() ) )
                    {
                        path = path.substring( originEntry.getPath().length() );
                    }
                    if( !path.startsWith( "/" ) )
                    {
                        path = "/" + path;
                    }
                }
                catch( Exception e )
                {
                    // On failure the path keeps its origin prefix and is still joined to the link
                    // path below.
                    DrivePlugin.LOGGER.warn( e.getMessage(), e );
                }
            }

            // substring(1) drops the leading slash so it is not doubled after the link path; an
            // empty link path leaves the path unchanged.
            if( !linkEntry.getPath().isEmpty() )
            {
                path = linkEntry.getPath() + path.substring( 1 );
            }
            // Folders are reported with a trailing slash, for example "/links/x/sub" becomes
            // "/links/x/sub/".
            if( hasFeature( FOLDER ) && !path.endsWith( "/" ) )
            {
                path += "/";
            }
        }
        return path;
    }

    @Override
    public @Nonnull String getID()
    {
        // Without a mount ID the real ID is used as is. The link root, whose real ID equals the
        // mount ID, keeps the plain mount ID, and every other entry gets a merged ID built from
        // mount ID and real ID.
        String entryID = resolveEntry().getID();
        if( mountID == null )
        {
            return entryID;
        }
        if( mountID.equals( entryID ) )
        {
            return mountID;
        }
        else
        {
            return DriveIDUtils.mergeID( mountID, entryID );
        }
    }

    @Override
    public long getLastModified()
    {
        // Read access is checked on the link first, then the timestamp is read as the mount user.
        checkReadAccess();
        try (UserAccountScope accountScope = UserAccountScope.create( mountDescription.getUserID() ))
        {
            return resolveEntry().getLastModified();
        }
    }

    @Override
    public boolean exists()
    {
        // Any exception during resolution or the delegate's check is reported as a missing entry
        // instead of propagating.
        try
        {
            return resolveEntry().exists();
        }
        catch( Exception e )
        {
            return false;
        }
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> feature )
    {
        // Sharing is never offered on linked entries, and non-existent ones report no features at
        // all.
        if( !exists() || feature == SHARE )
        {
            return false;
        }

        if( feature == Mount.class )
        {
            // Matches getFeature, which builds a PersistenceMount for every existing entry
            // regardless of what the real entry supports.
            return true; // see also #getFeature( Class )
        }

        try
        {

            return resolveEntry().hasFeature( feature );

        }
        catch( Exception e )
        {
            // A failing delegate check counts as the feature being absent.
            return false;
        }
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> feature )
    {
        // check whether the entry exists at all
        if( !exists() || feature == SHARE )
        {
            return null;
        }

        // special implementation for MetaData:
        if( feature == META_DATA )
        {
            // MetaData is always wrapped, even when the real entry returns none; LinkedMetaData
            // then answers only the keys it computes itself.
            return (T)new LinkedMetaData( resolveEntry().getFeature( META_DATA ) );
        }

        // special implementation for Folder:
        else if( feature == FOLDER && hasFeature( feature ) )
        {

            // The folder is looked up once and captured, so the anonymous LinkedFolder returns it
            // from resolveTarget instead of resolving it again.
            Folder folder = resolveEntry().getFeature( FOLDER );
            if( folder != null )
            {

                return (T)new LinkedFolder( linkEntry, mountDescription, this, entryPath )
                {
                    @Override
                    protected Folder resolveTarget()
                    {
                        return folder;
                    }
                };

            }

        }
        else if( feature == CONTENT )
        {
            Content content = resolveEntry().getFeature( CONTENT );
            if( content != null )
            {
                // Wrapping routes reads and writes through this entry's permission checks and the
                // mount user's scope.
                return (T)new LinkedContent( this, mountDescription, content );
            }

        }
        else if( feature == MOUNT )
        {

            DriveEntry realEntry = resolveEntry();
            String realID = realEntry.getID();
            // The entry counts as link root when its real ID equals the mount ID; the real entry's
            // own Mount feature, possibly null, is handed to the PersistenceMount as well.
            boolean isLinkRoot = realID.equals( mountID );
            Mount realMount = realEntry.getFeature( MOUNT );
            PersistenceMount persistenceMount =
                new PersistenceMount( this, mountDescription, realID, mountID, isLinkRoot, realMount );
            return (T)persistenceMount;

        }
        else if( feature == PERMISSIONS )
        {
            Permissions permissions = resolveEntry().getFeature( PERMISSIONS );
            if( permissions != null )
            {
                // Permission reads pass through, while changes are restricted by
                // LinkedPermissions.
                return (T)new LinkedDriveEntry.LinkedPermissions( permissions );
            }
        }
        else if( feature == THUMBNAIL )
        {
            Thumbnail thumbnail = resolveEntry().getFeature( THUMBNAIL );
            if( thumbnail != null )
            {
                // The thumbnail is tied to this linked entry rather than to the real one.
                return (T)new OwnedThumbnail( thumbnail, this );
            }
        }
        else if( feature == Capabilities.class )
        {
            Capabilities linkCapabilities = resolveEntry().getFeature( Capabilities.class );
            if( linkCapabilities != null )
            {
                // Combines a flag derived from the user's editor access on the link with the real
                // entry's capabilities; if the real entry has none, null is returned without
                // further delegation.
                FlagCapabilities mountCapabilities = new FlagCapabilities( hasEditorAccess( false ) );
                return (T)new CombinedCapabilities( mountCapabilities, linkCapabilities );
            }
            return null;
        }

        // Every other feature comes unwrapped from the real entry; this line also runs when
        // FOLDER, CONTENT, PERMISSIONS or THUMBNAIL produced no delegate above.
        return resolveEntry().getFeature( feature );
    }

    /**
     * Follows the chain of Mount features down to the innermost one, the one without a child, and
     * takes its origin ID and description. When the link entry has no Mount feature, its own ID
     * and this entry's description are used. The result is resolved on the global drive from the
     * combined mount root ID.
     */
    DriveEntry resolveOriginEntry( DriveEntry linkEntry )
    {
        Mount mountFeature = linkEntry.getFeature( MOUNT );
        String originID = linkEntry.getID();
        MountDescription mountDescription = this.mountDescription;
        while( mountFeature != null )
        {
            if( mountFeature.getChild() == null )
            {
                originID = mountFeature.getOriginID();
                mountDescription = mountFeature.getDescription();
                break;
            }
            mountFeature = mountFeature.getChild();
        }
        return DriveHolder.getDrive().resolve( DriveIDUtils.getMountRootID( mountDescription.getID(), originID ) );
    }

    /**
     * resolve the entry
     */
    @Nonnull
    DriveEntry resolveEntry()
    {
        // Resolution happens only once; later calls return the cached entry.
        if( resolvedEntry == null )
        {
            String entryPath = this.entryPath;

            DriveEntry resolvedEntry;
            GUID userID = mountDescription.getUserID();

            // The mount description resolves the path as the mount description's user, so that
            // user's rights apply.
            try (UserAccountScope accountScope = UserAccountScope.create( userID ))
            {
                resolvedEntry = mountDescription.resolve( linkEntry, this.entryPath, resolvePath );
            }
            if( resolvedEntry == null )
            {
                // Only persistence-backed mounts fall back to resolving the raw entry path on the
                // drive with a privileged scope.
                if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) )
                {
                    try (UserAccountScope accountScope = UserAccountScope.createPrivileged())
                    {
                        resolvedEntry = drive.resolve( entryPath );
                    }
                }
            }
            if( resolvedEntry == null )
            {
                // A BrokenMountDriveEntry replaces a failed resolution, so callers never get null;
                // because it is cached, a failed resolution is not retried for this instance.
                resolvedEntry =
                    new BrokenMountDriveEntry( new MountManager.MountOperationException( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.error.cannotresolvedescription", entryPath ) ) );
            }
            this.resolvedEntry = resolvedEntry;
        }
        return resolvedEntry;
    }

    /**
     * this method resolves the parent entry for the given entryPath
     */
    private DriveEntry resolveParentEntry()
    {
        if( parentEntry == null )
        {
            // The children of the mount root report the link entry itself as their parent.
            if( isMountRoot() )
            {
                parentEntry = linkEntry;
            }
            else
            {
                @Nullable
                DriveEntry parent = resolveEntry().getParent();
                // A null parent is not cached, so the lookup repeats on the next call.
                if( parent == null )
                {
                    parentEntry = null;
                }
                else if( parent.getID().equals( linkEntry.getID() )
                    || DriveIDUtils.isMountID( parent.getID() ) /* parent is a mount root */
                    || parent.getID().equals(linkEntry.getMetaData( MetaData.LINK_INDESCRIPTIONID ) ) )
                {
                    // The link entry becomes the parent when the real parent is the link itself,
                    // any mount root, or the entry whose ID the link stores as
                    // LINK_INDESCRIPTIONID, so that navigation upward leaves the mount at the
                    // link.
                    parentEntry = linkEntry;
                }
                else
                {
                    // Otherwise the parent is another linked entry below the same link, resolved
                    // by the parent's real ID.
                    parentEntry = new LinkedDriveEntry( linkEntry, mountDescription, drive, entryPath, parent.getID() );
                }
            }
        }
        return parentEntry;
    }

    public boolean isMountRoot()
    {
        // is the parent of the resolved entry the root of the mount? then we are a root entry.
        if( isMountRoot == null)
        {
            // The lookup runs outside the privileged scope below.
            DriveEntry mountRoot = mountDescription.resolve( linkEntry, entryPath, "/" );
            // resolveEntry opens its own scope for the mount user.
            DriveEntry resolvedEntry = resolveEntry();
            // The parent is read with privileged rights so the check does not depend on the
            // current user's access to the real parent.
            try (UserAccountScope accountScope = UserAccountScope.createPrivileged())
            {
                if( mountRoot != null && resolvedEntry.getParent() != null )
                {
                    isMountRoot = mountRoot.getID().equals( resolvedEntry.getParent().getID() );
                }
                else
                {
                    // When the mount root cannot be resolved or the real entry has no parent, the
                    // entry is treated as a mount root, which makes resolveParentEntry return the
                    // link entry.
                    isMountRoot = true;
                }
            }
        }
        return isMountRoot;
    }

    @Override
    @SuppressWarnings( "resource" )
    public @Nullable DriveEntry getParent()
    {
        // Read access on the link is required before any parent is returned; the lookup then runs
        // as the mount user.
        checkReadAccess();

        try (UserAccountScope accountScope = UserAccountScope.create( mountDescription.getUserID() ))
        {
            return resolveParentEntry();
        }
    }

    @Override
    @SuppressWarnings( "resource" )
    public void delete( OperationProgressListener listener ) throws DriveOperationConflictException
    {
        // Missing editor rights lead to a writeProtected conflict naming the resolved entry's ID.
        if( hasEditorAccess( false ) )
        {
            LinkUtils.runAsUser( getID(), mountDescription, () -> {

                // Name, kind, user path and parent ID are collected before the delete, because the
                // entry no longer exists afterwards.
                String originRootID = null;
                String name = getName();
                int kindOfEntry = DriveEventType.getEntryKind( this );
                String originPath = "";
                String userPath = DriveEventType.getCurrentUserPath();

                // get parent folder ID for observers
                String parentID = getMetaData( MetaData.PARENT_ID );
                // For an existing entry this is the PersistenceMount built in getFeature.
                Mount mount = getFeature( MOUNT );

                boolean persistenceProvider = false;
                if( mount != null )
                {
                    originRootID = DriveIDUtils.getMountRootID( mountDescription.getID(), mount.getOriginID() );
                    originPath = mount.getEntry().getPath();
                    persistenceProvider = "PERSISTENCE_PROVIDER".equals( mount.getDescription().getProvider() );
                }

                DelegatingProgressListener usedListener;
                // An existing DelegatingProgressListener is reused so that names collected by
                // nested deletes end up in the same listener.
                if( listener instanceof DelegatingProgressListener )
                {
                    usedListener = (DelegatingProgressListener)listener;
                }
                else
                {
                    usedListener = new DelegatingProgressListener( listener );
                }
                usedListener.startOperationFor( getID() );

                // Persistence-backed mounts get the caller's listener directly; all others get the
                // delegating one, whose collected names go into the event log.
                resolveEntry().delete( persistenceProvider ? listener : usedListener );
                usedListener.addName( originPath );

                // The Delete event is written only for the innermost mount, the one without a
                // child, and never for persistence-backed ones.
                if( mount != null && mount.getChild() == null && !persistenceProvider )
                {
                    DriveEventType.Delete.log( mount.getOriginID(), originPath, kindOfEntry, usedListener.getSortedNames(), userPath );
                }

                if( originRootID != null )
                {
                    // Mount observers learn of the removal through the origin root ID together
                    // with the parent ID and name captured before the delete.
                    LinkUtils.notifyMountObservers( mountDescription, DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( originRootID, parentID, name ) );
                }

                return null;
            } );

        }
        else
        {
            throw DriveOperationConflictException.createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(resolveEntry().getID(), DriveOperationConflictException.CONFLICT.writeProtected)); 
        }

    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return resolveEntry().getExtensionName();
    }

    /**
     * @return throws AccessDeniedException if user has no read access
     */
    boolean checkReadAccess()
    {
        // Throwing variant used before reads.
        return hasReadAccess( true );
    }

    /**
     * @param withException if true the method throws the exception, else it returns false instead
     * @return throws AccessDeniedException if user has no read access
     */
    boolean hasReadAccess( boolean withException )
    {
        return checkPermission( withException, Permissions.READ_ACCESS );
    }

    /**
     * @param withException if true the method throws the exception, else it returns false instead
     * @return throws AccessDeniedException if user has no editor access
     */
    boolean hasEditorAccess( boolean withException )
    {
        // Checks the "EDITOR" permission on the link.
        return checkPermission( withException, "EDITOR" );
    }

    boolean checkPermission( boolean withException, @Nonnull String... params )
    {
        // Permissions are checked on the link (mountID) when known, so all entries below one link
        // share its rights; only without a mount ID is this entry's own ID used.
        String linkedID = mountID;
        if( linkedID == null )
        {
            linkedID = getID();
        }

        boolean hasPermission = DriveHolder.getDrive().getPermissionChecker().hasPermission( linkedID, false, params );
        if( withException && !hasPermission )
        {
            // The message names the checked ID and the requested permissions.
            throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.mount",
                                                                            linkedID, Arrays.toString( params ) ) );
        }
        return hasPermission;
    }

    <T> void notifyObservers( DriveObserver.EventType<T> eventType, T data )
    {
        // Observers are not notified for persistence-backed mounts.
        boolean persistenceProvider = mountDescription.getProvider().equals( "PERSISTENCE_PROVIDER" ) || mountDescription.getProvider().equals( "PERSISTENCE_PROVIDER" );
        if( !persistenceProvider )
        {
            // Observers of this entry's drive are notified only for providers other than
            // "PERSISTENCE_PROVIDER".
            drive.notifyObservers( eventType, data );
        }

    }

    /**
     * Metadata view that requires read access for most keys and computes ID, PATH, PARENT_ID and
     * CREATOR_ID from the linked entry instead of the real one; all other keys come from the
     * delegate.
     */
    private class LinkedMetaData implements MetaData
    {
        /**
         * May be null when the real entry has no MetaData.
         */
        private final MetaData metaData;

        /**
         * @return get the underlying meta data delegate
         */
        public MetaData getMetaDataDelegate()
        {
            return metaData;
        }

        /**
         * @param metaData the underlying meta data
         */
        public LinkedMetaData( MetaData metaData )
        {
            super();
            this.metaData = metaData;
        }

        @Override
        public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value )
            throws UnmodifiableEntryException, DriveOperationConflictException
        {
            // Checked up front so that users without editor rights get a writeProtected conflict.
            if( !hasEditorAccess( false ) )
            {
                throw DriveOperationConflictException.createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict(   resolvedEntry.getID(), DriveOperationConflictException.CONFLICT.writeProtected ) );
            }
            try
            {
                LinkUtils.runAsUser( getID(), mountDescription, () -> {
                    MetaData root = getMetaDataDelegate();
                    if( root != null )
                    {
                        T oldEntry = root.getMetaData( key );
                        // A change is written only if the value really differs: null to "a" and
                        // "a" to null count, "a" to an equal "a" does not, and the same reference
                        // or both null skip the equals call.
                        if( (oldEntry == null && value != null) || (oldEntry != null && value == null)
                            || (oldEntry != value && !oldEntry.equals( value )) )
                        {
                            // The root ID is taken before the write so it can be compared with the
                            // one after it, for example after a rename changes the ID.
                            String originRootID = getLinkedRootID();
                            root.setMetaData( key, value );
                            // Renames of standalone links are logged with the previous name.
                            if( key == MetaData.NAME && LinkUtils.isStandaloneLink( resolvedEntry ) )
                            {
                                DriveEventType.Rename.logEntry( resolvedEntry, oldEntry );
                            }

                            // a changed root ID is reported as removal of the old and creation of the new entry
                            String newOriginRootID = getLinkedRootID();
                            if( originRootID.equals( newOriginRootID ) )
                            {
                                LinkUtils.notifyMountObservers( mountDescription, DriveObserver.EventType.MODIFIED, new DriveObserver.EventType.MetaDataChange( newOriginRootID, key, oldEntry, value ) );
                            }
                            else
                            {
                                LinkUtils.notifyMountObservers( mountDescription, DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( originRootID, null, LinkedDriveEntry.this.getName() ) );
                                LinkUtils.notifyMountObservers( mountDescription, DriveObserver.EventType.CREATED, LinkedDriveEntry.this );
                            }

                        }
                    }
                    return null;
                } );
            }
            catch( DriveOperationConflictException e )
            {
                // For non-persistence mounts, conflict IDs from the delegate are turned into mount
                // root IDs, so callers see IDs of the mount's namespace; the exception is rethrown
                // in every case.
                if( !"PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) )
                {
                    for( DriveOperationConflictException.SingleEntryConflict error : e.getConflicts())
                    {
                        if( error.getExistingEntryID() != null )
                        {
                            error.setExistingEntryID( DriveIDUtils.getMountRootID( mountDescription.getID(), error.getExistingEntryID() ) );
                        }
                        if( error.getReplacementEntryID() != null )
                        {
                            error.setReplacementEntryID( DriveIDUtils.getMountRootID( mountDescription.getID(), error.getReplacementEntryID() ) );
                        }
                    }

                }
                throw e;
            }
        }

        /**
         * Combines the ID of the origin mount description with the origin ID of the mounted entry.
         *
         * @return the combined ID, or the ID of this entry if it has no mount feature
         */
        private String getLinkedRootID()
        {
            // getFeature(MOUNT) yields a PersistenceMount whenever the entry exists, so the
            // fallback below is taken only for entries that do not exist.
            Mount mount = getFeature( MOUNT );
            String originRootID;
            if( mount != null )
            {
                originRootID = DriveIDUtils.getMountRootID( mount.getDescription().getID(), mount.getOriginID() );
            }
            else
            {
                DrivePlugin.LOGGER.warn( "Internal Linked Entry has not Mount Feature!" );
                originRootID = getID();
            }
            return originRootID;
        }

        @Override
        @SuppressWarnings( "resource" )
        public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> key )
        {
            // allow access to some, not bound to a permission, keys.
            if( key != MetaData.ID &&
                key != MetaData.NAME &&
                key != MetaData.CREATOR_ID &&
                key != MetaData.PARENT_ID &&
                key != MetaData.HOMEFOLDER )
            {
                // Any key other than ID, NAME, CREATOR_ID, PARENT_ID and HOMEFOLDER throws
                // AccessDeniedException without read access.
                checkReadAccess();
            }
            try (UserAccountScope accountScope = UserAccountScope.create( mountDescription.getUserID() ))
            {
                if( key == MetaData.ID )
                {
                    // Returns the merged ID computed by getID, not the real entry's ID.
                    return (T)LinkedDriveEntry.this.getID();
                }
                else if( key == MetaData.PATH )
                {
                    return (T)LinkedDriveEntry.this.getPath();
                }
                else if( key == MetaData.PARENT_ID )
                {
                    // getParent performs its own read check, so a caller without read access gets
                    // AccessDeniedException for this key too.
                    DriveEntry parent = LinkedDriveEntry.this.getParent();
                    if( parent != null )
                    {
                        return (T)parent.getID();
                    }
                    else
                    {
                        return null;
                    }
                }
                else if( key == MetaData.CREATOR_ID )
                {
                    // Returns the user ID of the mount description
                    return (T)mountDescription.getUserID();
                }
                else if( getMetaDataDelegate() == null )
                {
                    // Without a delegate, all keys not handled above yield null.
                    return null;
                }
                else
                {
                    return getMetaDataDelegate().getMetaData( key );
                }
            }
        }

    }

    /**
     * Permission view whose reads pass straight to the delegate. Each change is allowed only on
     * persistence-backed mounts or when the resolved entry's Mount reports the link root;
     * otherwise AccessDeniedException is thrown.
     */
    private class LinkedPermissions implements Permissions
    {

        @Nonnull
        private final Permissions permissions;

        /**
         * @return get the underlying permission delegate
         */
        public @Nonnull
        Permissions getPermissionsDelegate()
        {
            return permissions;
        }

        /**
         * @param permissions the underlying permissions
         */
        public LinkedPermissions( @Nonnull Permissions permissions )
        {
            super();
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission( @Nonnull String permissionName )
        {
            // Queries are not restricted and are answered by the real entry's permissions.
            return getPermissionsDelegate().hasPermission( permissionName );
        }

        @Override
        public void addPermissions( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull Permission... permissions )
        {
            // permissions may only be changed on persistence folders or at the link root
            if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) || resolvedEntry.executeFeature( Mount.class,
                                                                                                               ( Mount mount ) -> mount.isLinkRoot(),
                                                                                                               false ) )
            {
                getPermissionsDelegate().addPermissions( userOrGroupId, isGroup, permissions );
            }
            else
            {
                // Changes below the link root of non-persistence mounts are refused.
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.linkpermission" ) );
            }
        }

        @Override
        public void removePermission( @Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissionNames )
        {
            // permissions may only be changed on persistence folders or at the link root
            if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) || resolvedEntry.executeFeature( Mount.class,
                                                                                                               ( Mount mount ) -> mount.isLinkRoot(),
                                                                                                               false ) )
            {
                getPermissionsDelegate().removePermission( userOrGroupId, isGroup, permissionNames );
            }
            else
            {
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.linkpermission" ) );
            }
        }

        @Override
        public void setPermissions( boolean isGroup, @Nonnull Map<GUID, Map<String, Boolean>> permissions )
        {
            // permissions may only be changed on persistence folders or at the link root
            if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) || resolvedEntry.executeFeature( Mount.class,
                                                                                                               ( Mount mount ) -> mount.isLinkRoot(),
                                                                                                               false ) )
            {
                getPermissionsDelegate().setPermissions( isGroup, permissions );
            }
            else
            {
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.linkpermission" ) );
            }
        }

        @Override
        public void clearPermission()
        {
            // permissions may only be changed on persistence folders or at the link root
            if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) || resolvedEntry.executeFeature( Mount.class,
                                                                                                               ( Mount mount ) -> mount.isLinkRoot(),
                                                                                                               false ) )
            {
                getPermissionsDelegate().clearPermission();
            }
            else
            {
                throw new AccessDeniedException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.accessdenied.linkpermission" ) );
            }
        }

        @Override
        public @Nonnull
        Map<GUID, Map<String, Boolean>> getPermissions( boolean isGroup )
        {
            // Reads are not restricted and come from the real entry.
            return getPermissionsDelegate().getPermissions( isGroup );
        }

        @Override
        public @Nonnull
        List<String> getAvailablePermissions()
        {
            return getPermissionsDelegate().getAvailablePermissions();
        }

    }

}
