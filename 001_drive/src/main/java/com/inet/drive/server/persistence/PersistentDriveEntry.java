/*
 * A DriveEntry whose data lives in the recovery-enabled Persistence under /drive/ followed by the
 * storage path of its ID. The constructors decide which feature types the entry advertises by
 * checking the stored content and folder data. getFeature then creates each feature object on
 * first request and caches most of them in fields. Access checks go through the server's
 * permission checker, and the root ID "Drive" gets special read access and display text. The
 * static factories generate a new ID, hold that ID's lock while the entry's data is written, and
 * then link the entry into the parent's folder under the parent's lock; if that fails, the new
 * entry is deleted. delete deletes children recursively, gathers their conflicts, unlinks the
 * entry from its parent, logs the event, notifies observers and removes the persistence tree.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.DriveEntryInfo;
import com.inet.drive.api.feature.EntryInfoFeature;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ReindexFeature;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.storage.StorageUsageService;
import com.inet.drive.server.utils.DelegatingProgressListener;
import com.inet.drive.server.utils.FlagCapabilities;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A DriveEntry which use the {@link com.inet.persistence.Persistence}
 */
public class PersistentDriveEntry implements DriveEntry
{
    /**
     * Created lazily by getFeature, or set directly by the create methods. It is a
     * PersistentRootFolder for the ID "Drive" and a PersistentFolder otherwise. delete reads this
     * field only after getFeature(FOLDER) has filled it.
     */
    private PersistentFolder folderFeature;

    /**
     * Besides getFeature, the reindex lambda and createFromEntry also fill this field, so every
     * path shares one PersistentContent per instance.
     */
    private PersistentContent contentFeature;

    /**
     * createUserHome sets this through the account-bound constructor, so for home folders the lazy
     * default in getFeature is not used.
     */
    private PersistencePermissions permissionsFeature;

    /**
     * createRoot sets this with DriveEntryMetaData.open. For all other entries it is created on
     * the first META_DATA request from the entry ID.
     */
    private DriveEntryMetaData metaDataFeature;

    private PersistenceRevision revisionFeature;

    /**
     * Per-entry lock keyed only by entryId. delete and both create methods acquire it through
     * tryLock and must handle a null result when the lock is not obtained.
     */
    private PersistenceLock lockFeature;

    private PersistedThumbnail thumbnailFeature;

    private DriveLinkCreator linkFeature;

    private ShareStore shareFeature;

    /**
     * Immutable identity of the entry; the literal "Drive" marks the root throughout this class.
     */
    @Nonnull
    private final String entryId;

    /**
     * Feature types this entry advertises. hasFeature only checks membership here, so getFeature
     * returns null for any type not added. delete clears the set, and the instance then reports no
     * features.
     */
    private final HashSet<Class<? extends DriveFeature>> features = new HashSet<>();

    /**
     * Persistence node for this entry, resolved once during construction and removed with
     * deleteTree by delete. It is only set by the two-argument constructor and createRoot.
     */
    private PersistenceEntry persistenceEntry;

    private ServerDrive server;

    /**
     * Offered only together with CONTENT, and created lazily like the other features.
     */
    private PersistenceRandomAccess randomAccessFeature;

    /**
     * @return the parent server
     */
    ServerDrive getServer()
    {
        return server;
    }

    /**
     * Builds the storage folder path with a trailing slash for any ID, in the form "/drive/" +
     * toStoragePath(id) + "/". storagePath below does the same for this entry's own ID.
     */
    String storagePathFor( @Nonnull String entryId )
    {
        return "/drive/" + DrivePersistenceUtils.toStoragePath( entryId ) + '/';
    }

    String storagePath()
    {
        return "/drive/" + DrivePersistenceUtils.toStoragePath( getID() ) + '/';
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "Persistence";
    }

    PersistenceEntry getPersistenceEntry()
    {
        return persistenceEntry;
    }

    /**
     * Registers the features every entry offers regardless of stored data, and then throws
     * AccessDeniedException when no user account is current. The features are added before the
     * check, but the exception prevents the instance from being used.
     */
    PersistentDriveEntry( @Nonnull String entryId )
    {
        this.entryId = entryId;
        features.add( THUMBNAIL );
        features.add( REVISON );
        features.add( PERMISSIONS );
        features.add( LOCK );
        features.add( LINK );
        features.add( INDEX );
        features.add( SHARE );
        features.add( EntryInfoFeature.class );

        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            throw new AccessDeniedException( "No user is login", BaseErrorCode.UserNotLoggedIn );
        }
    }

    /**
     * Adds the features that depend on stored state. CONTENT and RANDOMACCESS are added only when
     * content exists, FOLDER and LinkFeature only when a folder entry exists, and Capabilities
     * only for the root ID.
     */
    public PersistentDriveEntry( @Nonnull String entryId, ServerDrive server )
    {
        this( entryId );
        persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( entryId ) );
        this.server = server;
        // The base constructor does not add META_DATA; createRoot, which skips this constructor,
        // adds it itself.
        features.add( META_DATA );
        // hasContent and folderEntryExists receive this partly built entry, which is why
        // persistenceEntry and server are assigned before these probes.
        if( PersistentContent.hasContent( this ) )
        {
            features.add( CONTENT );
            features.add( RANDOMACCESS );
        }

        if( PersistentFolder.folderEntryExists( this ) )
        {
            features.add( FOLDER );
            features.add( LinkFeature.class );
        }

        // Only the root exposes Capabilities, and getFeature builds it as a RootCapabilities.
        if( "Drive".equals( entryId ) )
        {
            features.add( Capabilities.class );
        }
    }

    /**
     * The cast is valid because getFeature creates a PersistenceLock for LOCK, a type the base
     * constructor always registers.
     */
    PersistenceLock getLockFeature()
    {
        return (PersistenceLock)getFeature( LOCK );
    }

    @Override
    public @Nonnull String getDislayName()
    {
        // The root has no stored NAME; its display name is a localized message instead.
        if( "Drive".equals( getID() ) )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.root" );
        }
        return DriveEntry.super.getDislayName();
    }

    @Override
    public @Nonnull String getName()
    {
        // check the root access
        getServer().getPermissionChecker().hasPermission( getID(), false, Permissions.READ_ACCESS );

        if( "Drive".equals( getID() ) )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.root" );
        }
        // If NAME is missing, the stored metadata is incomplete. Instead of throwing, the method
        // returns the localized corrupt label, a space and the ID, so the entry can still be
        // identified.
        String metaData = getMetaData( MetaData.NAME );
        if( metaData == null )
        {
            return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt" ) + ' ' + getID();
        }
        return metaData;
    }

    /**
     * Check if the current user has read access to this folder, otherwise a exception is thrown
     */
    boolean checkReadAccess()
    {
        // Includes parent entries in the check. Callers such as getPath, getLastModified and
        // getParent ignore the returned boolean.
        return hasReadAccess( true );
    }

    /**
     * @return if the current user has read access to this folder
     */
    boolean hasReadAccess( boolean withParents )
    {
        return hasAccess( withParents, Permissions.READ_ACCESS );
    }

    /**
     * Check if the current user has edit access to this folder, otherwise a exception is thrown
     */
    boolean checkEditAccess()
    {
        return hasEditAccess( true );
    }

    /**
     * @return if the current user has edit access to this folder
     */
    boolean hasEditAccess( boolean withParents )
    {
        // Edit access is requested as the literal level "EDITOR", the same level RootCapabilities
        // checks.
        return hasAccess( withParents, "EDITOR" );
    }

    /**
     * Check whether the current user has access to this folder, if not a exception is thrown.
     *
     * @param permissionLevel the permission levels which are needed
     * @return true if the access is granted
     */
    boolean hasAccess( boolean withParents, @Nonnull String... permissionLevel )
    {
        // For the root, any logged-in user passes as soon as one requested level equals "VIEWER",
        // ignoring case, and the checker is not consulted. For example, hasAccess(true, "VIEWER")
        // on "Drive" returns true, while hasAccess(true, "EDITOR") still goes to the checker.
        if( getID().equals( "Drive" ) && UserManager.getInstance().getCurrentUserAccountID() != null )
        {
            for( String permission : permissionLevel )
            {
                if( "VIEWER".equalsIgnoreCase( permission ) )
                {
                    // everybody have read access to root level
                    return true;
                }
            }
        }
        // Every other entry and level is decided by the server's permission checker, with or
        // without parent entries as requested.
        return getServer().getPermissionChecker().hasPermission( getID(), withParents, permissionLevel );
    }

    @Override
    public @Nonnull String getPath()
    {
        checkReadAccess();
        if( "Drive".equals( getID() ) )
        {
            // The root path is fixed as "/" and is not stored in metadata.
            return "/";
        }
        // The stored PATH comes from the create methods. Folders end with a slash and files do
        // not: a parent "/Docs/" with a folder "A" gives "/Docs/A/", and a file "a.txt" gives
        // "/Docs/a.txt".
        String metaData = getMetaData( MetaData.PATH );
        if( metaData == null )
        {
            // Unlike getName, the corrupt label for a missing PATH carries no ID.
            return DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt" );
        }
        return metaData;
    }

    @Override
    public @Nonnull String getID()
    {
        return entryId;
    }

    @Override
    public String toString()
    {
        // Goes through getName, so producing the string runs the same permission check.
        return getName() + " (" + getID() + ")";
    }

    @Override
    public long getLastModified()
    {
        checkReadAccess();
        Long metaData = getMetaData( MetaData.MODIFIED );
        if( metaData == null )
        {
            // When no MODIFIED timestamp is stored, 0 is returned.
            return 0;
        }
        return metaData.longValue();
    }

    @Override
    public boolean exists()
    {
        // Resolves the node again on each call instead of using the cached persistenceEntry, so
        // the answer comes from a fresh lookup of the same path.
        return resolveEntry().exists();
    }

    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> type )
    {
        return features.contains( type );
    }

    @Override
    public <T extends DriveFeature> @Nullable T getFeature( @Nonnull Class<T> type )
    {
        // Types outside the features set return null at once. Below, each recognized type is
        // created on first request and cached in its field, except EntryInfoFeature, INDEX and
        // Capabilities, which get a new object on every call.
        if( !hasFeature( type ) )
        {
            return null;
        }

        if( type == FOLDER && hasFeature( FOLDER ) )
        {
            if( folderFeature == null )
            {
                // The root needs the root folder variant; the create methods rely on this when
                // they cast the parent folder.
                if( getID().equals( "Drive" ) )
                {
                    folderFeature = new PersistentRootFolder( this );
                }
                else
                {
                    folderFeature = new PersistentFolder( this );
                }
            }
            return (T)folderFeature;
        }
        else if( type == CONTENT && hasFeature( CONTENT ) )
        {
            if( contentFeature == null )
            {
                contentFeature = new PersistentContent( this );
            }
            return (T)contentFeature;
        }
        else if( type == RANDOMACCESS && hasFeature( RANDOMACCESS ) )
        {
            if( randomAccessFeature == null )
            {
                randomAccessFeature = new PersistenceRandomAccess( this );
            }
            return (T)randomAccessFeature;
        }
        else if( type == META_DATA )
        {
            if( metaDataFeature == null )
            {
                metaDataFeature = new DriveEntryMetaData( entryId, this );
            }
            return (T)metaDataFeature;
        }
        else if( type == REVISON )
        {
            if( revisionFeature == null )
            {
                revisionFeature = new PersistenceRevision( this );
            }
            return (T)revisionFeature;
        }
        else if( type == PERMISSIONS )
        {
            if( permissionsFeature == null )
            {
                permissionsFeature = new PersistencePermissions( this );
            }
            return (T)permissionsFeature;
        }
        else if( type == THUMBNAIL )
        {
            if( thumbnailFeature == null )
            {
                thumbnailFeature = new PersistedThumbnail( this );
            }
            return (T)thumbnailFeature;
        }
        else if( type == LOCK )
        {
            if( lockFeature == null )
            {
                // Keyed by the ID alone, the same way the create methods build a PersistenceLock
                // for a new ID before the entry exists.
                lockFeature = new PersistenceLock( entryId );
            }
            return (T)lockFeature;
        }
        else if( type == LINK )
        {
            // LINK needs the folder feature. For an entry without FOLDER the field stays null, and
            // null is returned even though the base constructor registered LINK.
            if( linkFeature == null && getFeature( FOLDER ) != null )
            {
                linkFeature = new DriveLinkCreator( this, (PersistentFolder)getFeature( FOLDER ) );
            }
            return (T)linkFeature;
        }
        else if( type == SHARE )
        {
            if( shareFeature == null )
            {
                shareFeature = new ShareStore( this );
            }
            return (T)shareFeature;
        }
        else if( type == EntryInfoFeature.class )
        {
            return (T)new EntryInfoFeature()
            {

                @Override
                public @Nonnull DriveEntryInfo getEntryInfo()
                {
                    // Size and usage figures come from StorageUsageService by entry ID and are not
                    // cached on this instance.
                    return StorageUsageService.getInstance().getEntryInfo( PersistentDriveEntry.this.getID() );
                }

                @Override
                public @Nonnull String getExtensionName()
                {
                    return EntryInfoFeature.class.getName();
                }
            };
        }
        else if( type == INDEX )
        {
            // Reindexing only refreshes the content metadata, and only when the current account is
            // privileged and the entry has content. For any other caller, running it has no
            // effect.
            return (T)(ReindexFeature)() -> {
                if( PersistencePermissionChecker.isPrivilegedAccount( UserManager.getInstance().getCurrentUserAccount() ) && hasFeature( CONTENT ) )
                {
                    if( contentFeature == null )
                    {
                        contentFeature = new PersistentContent( this );
                    }
                    contentFeature.refreshMetaData();
                }
            };
        }
        else if( type == Capabilities.class && features.contains( Capabilities.class ) )
        {
            // Built on every request, so the EDITOR check inside RootCapabilities reflects the
            // user current at that call.
            return (T)new RootCapabilities();
        }
        return null;
    }

    @Override
    public @Nullable DriveEntry getParent()
    {
        checkReadAccess();
        // A missing metadata feature and a missing PARENT_ID both produce null; for PARENT_ID this
        // is how the root is recognized.
        MetaData feature = getFeature( META_DATA );
        if( feature == null )
        {
            return null;
        }
        Object metaData = feature.getMetaData( MetaData.PARENT_ID );
        if( metaData == null )
        {
            return null; // this is the root
        }
        // The parent is resolved through the server by its stored ID, so the result is whatever
        // entry the server maps to that ID.
        return server.resolveEntry( metaData.toString() );
    }

    @Override
    public void delete( OperationProgressListener progressListener ) throws DriveOperationConflictException
    {
        // Nested deletes pass the same DelegatingProgressListener down to the children, so all
        // removed paths collect in one listener. Only the top-level call, which received another
        // listener type or null, wraps it and later logs the Delete event.
        DelegatingProgressListener listener;
        if( progressListener instanceof DelegatingProgressListener )
        {
            listener = (DelegatingProgressListener)progressListener;
        }
        else
        {
            listener = new DelegatingProgressListener( progressListener );
        }

        // Only this entry is checked, without parents. Missing edit access becomes a
        // writeProtected conflict instead of an AccessDeniedException.
        if( !hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                          getID(),
                                                                                                                                          DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
        if( "Drive".equals( getID() ) )
        {
            throw new IllegalStateException( "The root can not be deleted" );
        }
        List<DriveEntry> noPermissionChildren = null;
        List<DriveEntry> askedChildren = null;

        String path;
        // The entry kind is computed now because features are cleared before the event is logged.
        int entryType = DriveEventType.getEntryKind( this );
        try
        {
            // getParent and getPath run inside the LockException handler, so a lock met while
            // reading metadata becomes a locked conflict. path is captured here because the stored
            // data is removed later.
            getParent();
            path = getPath();
            if( getFeature( FOLDER ) != null )
            {
                // The children are listed twice, once as the current user sees them and once in a
                // privileged scope. noPermissionChildren is non-null exactly when this entry is a
                // folder.
                askedChildren = folderFeature.getChildren();

                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    noPermissionChildren = folderFeature.getChildren();
                }
            }
        }
        catch( LockException e )
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                 new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                          getID(),
                                                                                                                                          DriveOperationConflictException.CONFLICT.locked ) );
        }
        PersistenceLock lock = getLockFeature();
        if( lock == null )
        {
            // When no lock feature is available, the method returns without deleting anything.
            return; // this might be possible if the delete is called inside the creation of a entry,
            // but this is an error and should not happen because the entry is not found in the
            // root
        }
        // tryLock(200) may return null when the lock is not obtained. try-with-resources accepts a
        // null resource and simply skips closing it.
        try (ServerLock childLock = lock.tryLock( 200 ))
        {
            String name = getName();
            // The name and parent ID are read before anything is removed; they are needed for the
            // REMOVED event at the end.
            String parentID = getMetaData( MetaData.PARENT_ID );
            // get the ID because the entry will be deleted
            String id = getID();
            List<DriveOperationConflictException.SingleEntryConflict> conflicts = new ArrayList<>();
            if( childLock == null )
            {
                // Without the lock, a folder aborts with a locked conflict, while an entry without
                // a folder feature goes on to be deleted without holding the lock.
                if( noPermissionChildren != null )
                {
                    conflicts.add( new DriveOperationConflictException.SingleEntryConflict(
                                                                                            getID(),
                                                                                            DriveOperationConflictException.CONFLICT.locked ) );
                    throw new DriveOperationConflictException( false, conflicts );
                }
            }
            if( askedChildren != null && noPermissionChildren != null )
            {
                // When the two lists differ in size, the user cannot see some children, and this
                // entry gets a protectedChild conflict. The visible children are still deleted
                // afterwards.
                if( askedChildren.size() != noPermissionChildren.size() )
                {
                    // the found children are not the real entries, so create a summary
                    conflicts.add( new DriveOperationConflictException.SingleEntryConflict(
                                                                                            getID(),
                                                                                            DriveOperationConflictException.CONFLICT.protectedChild ) );
                }
                for( DriveEntry entry : askedChildren )
                {
                    try
                    {
                        // Children are deleted recursively with the shared listener, and their
                        // conflicts are merged so that one exception can report the whole subtree.
                        entry.delete( listener );
                    }
                    catch( DriveOperationConflictException e )
                    {
                        conflicts.addAll( e.getConflicts() );
                    }
                    catch( AccessDeniedException e )
                    {
                        // this should not be happen but we can not ignore this
                        // in other cases this is a partitial delete that should be rolled back by the
                        // main write lock
                        conflicts.add( new DriveOperationConflictException.SingleEntryConflict(
                                                                                                entry.getID(),
                                                                                                DriveOperationConflictException.CONFLICT.protectedChild ) );
                    }
                }
            }

            if( !conflicts.isEmpty() )
            {
                // Any conflict stops the delete before this entry is unlinked from its parent or
                // its data is removed.
                throw new DriveOperationConflictException( true, conflicts );
            }

            // The listener is started only after all conflict checks have passed.
            listener.startOperationFor( getID() );

            DriveEntry parent = getParent();
            if( parent != null )
            {
                // The entry is unlinked from the parent's folder listing by ID; a parent without a
                // folder feature is skipped.
                PersistentFolder parentFolder = (PersistentFolder)parent.getFeature( FOLDER );
                if( parentFolder != null )
                {
                    parentFolder.removeChild( getID() );
                }
            }

            listener.addName( path );
            // After this, hasFeature and getFeature return false and null for every type on this
            // instance.
            features.clear();
            if( !(progressListener instanceof DelegatingProgressListener) )
            {
                // if the listener for the Delete Enevent is a DelegatingProgressListener the
                // operation shoud be done for all datas after this exec was done
                if( DriveUtils.getOperation() == null )
                {
                    // Logged only for a top-level delete that runs outside a drive operation. It
                    // uses the ID, path and kind captured before the data was removed, and the
                    // names gathered from all nested deletes.
                    DriveEventType.Delete.log( id, path, entryType, listener.getSortedNames() );
                }
            }

            // Observers receive the ID, parent ID and name read at the start of the locked block.
            server.notifyObservers( DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( getID(), parentID, name ) );
            try
            {
                // The storage tree is removed last. Any Throwable from it is swallowed, so a
                // failure here does not undo the unlinking or the events already sent.
                persistenceEntry.deleteTree();
            }
            catch( Throwable e )
            {
                // ignore, this path should not exist
            }
        }
    }

    private PersistenceEntry resolveEntry()
    {
        // Same path as the constructor uses, resolved again for each exists call.
        return Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( entryId ) );
    }

    /**
     * Create the root of the drive
     * 
     * @param server the parent
     * @return the root entry or null if it can not be created
     */
    public static PersistentDriveEntry createRoot( ServerDrive server )
    {
        // In debug mode the creation is logged with an exception, which records the calling stack
        // trace.
        if( DrivePlugin.LOGGER.isDebug() )
        {
            DrivePlugin.LOGGER.debug( new Exception( "Drive root folder created" ) );
        }
        // The privileged scope lets the metadata and permission setup below run regardless of the
        // caller's own rights.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            // Uses the one-argument constructor, so the content and folder probes are skipped and
            // the root gets exactly the features set here.
            PersistentDriveEntry drive = new PersistentDriveEntry( "Drive" );
            drive.server = server;
            drive.persistenceEntry = Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( "Drive" ) );
            drive.features.add( META_DATA );

            // The root opens its metadata through DriveEntryMetaData.open instead of the lazy
            // constructor used for other entries.
            drive.metaDataFeature = DriveEntryMetaData.open( drive );
            // The admin group gets read/write access and all users get viewer access; both grants
            // pass true as the second argument.
            drive.runFeature( PERMISSIONS, permission -> {
                permission.addPermissions( UsersAndGroups.GROUPID_ADMIN, true, Permissions.getReadWriteAccess() );
                permission.addPermissions( UsersAndGroups.GROUPID_ALLUSERS, true, Permissions.VIEWER_PERMISSION );
            } );

            // create the folder feature
            drive.features.add( FOLDER );
            // The folder feature is assigned directly as a root folder, so createEntry's cast of
            // the parent folder to PersistentRootFolder holds for this entry.
            drive.folderFeature = new PersistentRootFolder( drive );
            return drive;
        }
        catch( Throwable e )
        {
            DrivePlugin.LOGGER.error( e.getMessage(), e );
            // Any failure is logged and turned into null, so callers must handle a missing root.
            return null;
        }
    }

    static @Nonnull PersistentDriveEntry createFromEntry( PersistentDriveEntry parent,
                                                          DataEntry dataEntry,
                                                          ServerDrive server ) throws DriveOperationConflictException
    {
        String name = dataEntry.getName();
        // false marks the new entry as a file; the lambda runs under the new ID's lock before the
        // entry is linked into the parent.
        return createNamedEntry( parent, server, name, false, ( ( id, pathOfParent ) -> {
            // The new entry inherits the parent's HOMEFOLDER value, which may be null, in which
            // case buildMetaData leaves it out.
            GUID folderID = parent.getMetaData( MetaData.HOMEFOLDER );

            PersistentDriveEntry entry = new PersistentDriveEntry( id, server );

            // Fetched through getFeature, so the two-argument constructor must already have
            // registered META_DATA.
            entry.metaDataFeature = (DriveEntryMetaData)entry.getFeature( META_DATA );
            if( entry.metaDataFeature == null )
            {
                // Without metadata, the entry is deleted again before the conflict is thrown, so
                // createNamedEntry never sees it.
                entry.delete( null ); // no meta data available... delete it again
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                              null,
                                                                                                                                              DriveOperationConflictException.CONFLICT.exception,
                                                                                                                                              "No Metadata available during the creation" ) );
            }
            // The file path is the parent path with the name appended, without a trailing slash:
            // "/Docs/" and "report.pdf" give "/Docs/report.pdf".
            Map<MetaKey<?>, Object> metaData = buildMetaData( name, pathOfParent + dataEntry.getName(), parent.getID(), folderID, null, null );
            entry.metaDataFeature.updateMetaData( metaData, false );

            // CONTENT and RANDOMACCESS are added by hand because the constructor's probe ran
            // before any content existed.
            entry.features.add( CONTENT );
            entry.features.add( RANDOMACCESS );
            entry.contentFeature = new PersistentContent( entry );
            // The content is uploaded while the entry is still unlinked from the parent, so a
            // failed upload leaves it out of the parent's listing.
            entry.contentFeature.uploadStream( dataEntry.getContent(), dataEntry.getListener() );
            return entry;
        } ) );
    }

    /**
     * Create a new folder in <code>parent</code> with the name <code>name</code>
     * 
     * @param parent the parent
     * @param name the name of the new folder to create
     * @param server the parent server
     * @return the new folder
     */
    static @Nonnull PersistentDriveEntry createFolder( PersistentDriveEntry parent,
                                                       @Nonnull String name,
                                                       ServerDrive server ) throws DriveOperationConflictException
    {
        // true marks the new entry as a folder, and its FOLDER feature is registered by hand
        // because the constructor probe found no folder data yet.
        return createNamedEntry( parent, server, name, true, ( ( id, pathOfParent ) -> {
            GUID folderID = parent.getMetaData( MetaData.HOMEFOLDER );

            PersistentDriveEntry entry = new PersistentDriveEntry( id, server );

            // create the folder feature
            entry.features.add( FOLDER );
            entry.folderFeature = new PersistentFolder( entry );

            entry.metaDataFeature = (DriveEntryMetaData)entry.getFeature( META_DATA );
            if( entry.metaDataFeature == null )
            {
                entry.delete( null ); // no meta data available... delete it again
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                              null,
                                                                                                                                              DriveOperationConflictException.CONFLICT.exception,
                                                                                                                                              "No Metadata available during the creation" ) );
            }
            // A null parent path falls back to "/"; the folder path always ends with a slash, so
            // "/Docs/" and "A" give "/Docs/A/".
            Map<MetaKey<?>, Object> metaData = buildMetaData( name,
                                                              ( pathOfParent != null ? pathOfParent : "/" ) + name + '/',
                                                              parent.getID(),
                                                              folderID,
                                                              null,
                                                              null );
            entry.metaDataFeature.updateMetaData( metaData, false );
            return entry;
        } ) );
    }

    /**
     * Create the home folder for the given user account
     * 
     * @param parent the parent
     * @param server the parent server
     * @param account the account of the user
     * @param modifier the value stored as creator
     * @return the home folder
     * @throws DriveOperationConflictException if the entry can not be created
     */
    static PersistentDriveEntry createUserHome( PersistentDriveEntry parent,
                                                ServerDrive server,
                                                GUID account,
                                                String modifier ) throws DriveOperationConflictException
    {
        // Goes through createEntry, which expects the parent to be the root folder and takes the
        // child's name from its stored metadata.
        return createEntry( parent, server, ( ( id, pathOfParent ) -> {
            try
            {
                PersistentDriveEntry entry = new PersistentDriveEntry( id, server );

                entry.features.add( FOLDER );
                entry.folderFeature = new PersistentFolder( entry );

                entry.metaDataFeature = (DriveEntryMetaData)entry.getFeature( META_DATA );
                if( entry.metaDataFeature == null )
                {
                    entry.delete( null ); // no meta data available... delete it again
                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                         new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                                  null,
                                                                                                                                                  DriveOperationConflictException.CONFLICT.exception,
                                                                                                                                                  "No Metadata available during the creation" ) );
                }
                // Each home folder is stored with the name "Home", the path "/Home/" and the
                // parent "Drive", and the account ID is both its HOMEFOLDER and its CREATOR_ID.
                Map<MetaKey<?>, Object> metaData = buildMetaData( "Home",
                                                                  "/Home/",
                                                                  "Drive",
                                                                  account,
                                                                  account,
                                                                  modifier );
                entry.metaDataFeature.updateMetaData( metaData, false );
                // Replaces the lazy default, so the folder's permissions are created with this
                // account.
                entry.permissionsFeature = new PersistencePermissions( entry, account );
                return entry;
            }
            catch( Throwable e )
            {
                // On any failure, the storage tree for the new ID is removed on a best-effort
                // basis before the error is thrown again.
                DrivePlugin.LOGGER.warn( "User directory can not created " + id, e );
                try
                {
                    Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toStoragePath( id ) ).deleteTree();
                }
                catch( Exception e1 )
                {
                    // ignore
                }
                // Rethrows the original Throwable, so createEntry's caller sees the real cause.
                throw e;
            }
        } ) );
    }

    /**
     * The generic T lets callers pass Strings or GUIDs for all fields. Null optional values are
     * left out of the map, while NAME and PATH are always present.
     */
    static <T> @Nonnull Map<@Nonnull MetaKey<?>, Object> buildMetaData( @Nonnull T name,
                                                                        @Nonnull T path,
                                                                        @Nullable T parentID,
                                                                        @Nullable T homeFolder,
                                                                        @Nullable T creatorID,
                                                                        @Nullable T creator )
    {
        Map<MetaKey<?>, Object> metaData = new HashMap<>();
        metaData.put( MetaData.NAME, name );
        metaData.put( MetaData.PATH, path );
        if( parentID != null )
        {
            metaData.put( MetaData.PARENT_ID, parentID );
        }
        if( homeFolder != null )
        {
            metaData.put( MetaData.HOMEFOLDER, homeFolder );
        }
        if( creatorID != null )
        {
            metaData.put( MetaData.CREATOR_ID, creatorID );
        }
        if( creator != null )
        {
            metaData.put( MetaData.CREATOR, creator );
        }
        // MODIFIED is always the current time, and MODIFIEDBY is the current user when one is
        // logged in.
        metaData.put( MetaData.MODIFIED, System.currentTimeMillis() );
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        if( userID != null )
        {
            metaData.put( MetaData.MODIFIEDBY, userID );
        }
        return metaData;
    }

    /**
     * Create a new entry and add this entry as child of <code>parent</code>
     * 
     * @param parent the parent of the entry
     * @param server the parent server
     * @param name the name of the new entry to create
     * @param isFolder type of the new entry
     * @param factory the method to create the new entry
     * @return the new entry
     * @throws DriveOperationConflictException if a child entry can not handled
     */
    private static @Nonnull PersistentDriveEntry createNamedEntry( PersistentDriveEntry parent,
                                                                   ServerDrive server,
                                                                   String name,
                                                                   boolean isFolder,
                                                                   EntryFactory factory ) throws DriveOperationConflictException
    {
        // generate new unique ID
        @Nonnull
        String id = DriveIDUtils.generateID();
        // The lock is keyed by the freshly generated ID, so it guards the creation of the new
        // entry, not the parent.
        PersistenceLock lock = new PersistenceLock( id );
        String pathOfParent = parent.getPath(); // resolve before the lock is locked, because this
                                                // id can exist only one times, so this path can not
                                                // be a outdated, this path only can only wrong if
                                                // the parent is deleted between this call and the
                                                // write lock call
        try (ServerLock childLock = lock.tryLock())
        {
            // Retries recursively with a new ID; each retry generates its own.
            if( childLock == null )
            {
                // this should be never happen because the id is new
                return createNamedEntry( parent, server, name, isFolder, factory );
            }
            // The factory runs while only the child lock is held. It writes the entry's data
            // before the entry becomes visible in the parent.
            PersistentDriveEntry entry = factory.create( id, pathOfParent );

            // The parent lock is tried with the argument 200. A null result is turned into a
            // locked conflict on the parent, which the catch below handles like any other failure.
            try (ServerLock parentLock = parent.getFeature( LOCK ).tryLock( 200 ))
            {
                if( parentLock == null )
                {
                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                         new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                                  parent.getID(),
                                                                                                                                                  DriveOperationConflictException.CONFLICT.locked ) );
                }
                // The parent must hold a PersistentFolder. Any failure here, including a missing
                // folder feature, reaches the catch below.
                PersistentFolder folder = (PersistentFolder)parent.getFeature( FOLDER );
                folder.addChild( id, name );
            }
            catch( Throwable e )
            {
                // The new entry is deleted, and throwAny sits in finally, so the original error e
                // propagates even if this cleanup delete throws.
                try
                {
                    if( entry != null )
                    {
                        entry.delete( null );
                    }
                }
                finally
                {
                    ErrorCode.throwAny( e );
                }
            }

            // Reached only if the factory returned null; the new ID is reported as locked.
            if( entry == null )
            {
                // is it possible this code was called?
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                              id,
                                                                                                                                              DriveOperationConflictException.CONFLICT.locked ) );
            }
            return entry;
        }
    }

    /**
     * Create a entry at the parent with the new <code>id</code>
     * 
     * @param parent the parent
     * @param server the parent server
     * @param factory the method to create the new entry
     * @return the new entry
     * @throws DriveOperationConflictException if the entry can not be created
     */
    private static @Nullable PersistentDriveEntry createEntry( PersistentDriveEntry parent,
                                                               ServerDrive server,
                                                               EntryFactory factory ) throws DriveOperationConflictException
    {
        // generate new unique ID
        @Nonnull
        String id = DriveIDUtils.generateID();
        // Follows the same lock order as createNamedEntry: first the new ID's lock around the
        // factory, then the parent's lock around linking.
        PersistenceLock lock = new PersistenceLock( id );
        String pathOfParent = parent.getPath(); // resolve before the lock is locked, because this
                                                // id can exist only one times, so this path can not
                                                // be a outdated, this path only can only wrong if
                                                // the parent is deleted between this call and the
                                                // write lock call
        try (ServerLock childLock = lock.tryLock())
        {
            if( childLock == null )
            {
                // this should be never happen because the id is new
                return createEntry( parent, server, factory );
            }
            PersistentDriveEntry entry = factory.create( id, pathOfParent );

            try (ServerLock parentLock = parent.getFeature( LOCK ).tryLock( 200 ))
            {
                if( parentLock == null )
                {
                    throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                         new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                                  parent.getID(),
                                                                                                                                                  DriveOperationConflictException.CONFLICT.locked ) );
                }
                // The parent must carry a PersistentRootFolder, and the child's name comes from
                // the metadata the factory just stored.
                PersistentRootFolder folder = (PersistentRootFolder)parent.getFeature( FOLDER );
                folder.addChild( id, entry.getName() );
            }
            catch( Throwable e )
            {
                try
                {
                    if( entry != null )
                    {
                        entry.delete( null );
                    }
                }
                finally
                {
                    // As in createNamedEntry, the original failure is rethrown after the new entry
                    // has been deleted.
                    ErrorCode.throwAny( e );
                }
            }

            if( entry == null )
            {
                // is it possible this code was called?
                throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                     new DriveOperationConflictException.SingleEntryConflict(
                                                                                                                                              id,
                                                                                                                                              DriveOperationConflictException.CONFLICT.locked ) );
            }
            return entry;
        }
    }

    /**
     * A factory to create the entry
     */
    private interface EntryFactory
    {

        /**
         * Create the new entry
         * 
         * @param newChildId the id of the new entry
         * @param pathOfParent the path of the parent which is resolved before this method is called
         * @return the new entry
         * @throws DriveOperationConflictException if the entry can not be created
         */
        PersistentDriveEntry create( @Nonnull String newChildId, String pathOfParent ) throws DriveOperationConflictException;

    }

    /**
     * {@link Capabilities} implementation for the root folder of persistence
     */
    private static class RootCapabilities extends FlagCapabilities
    {

        /**
         * Create a new instance.
         */
        public RootCapabilities()
        {
            // Its flag is whether the current user has EDITOR on "Drive" without parents. Move,
            // rename and delete are refused for the root regardless of that flag.
            super( DriveHolder.getDrive().getPermissionChecker().hasPermission( "Drive", false, "EDITOR" ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canMove()
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canRename()
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canDelete()
        {
            return false;
        }
    }

}
