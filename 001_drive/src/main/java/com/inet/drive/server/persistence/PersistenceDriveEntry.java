/*
 * Represents one drive file or folder whose data lives in the persistence tree under "/drive/"
 * plus an ID path derived from its ID. Construction fixes the set of feature classes the entry
 * reports: some are always present, while CONTENT, RANDOMACCESS and FOLDER depend on what is
 * already stored. getFeature turns a reported class into a lazily created, cached feature object.
 * Reads of name, path, parent and modification time go through the server's permission checker
 * first. The static create methods generate and lock a new ID, build the entry through an
 * EntryFactory callback, then lock the parent and register the child there, deleting the new entry
 * if registration fails; delete walks the same structure in reverse.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.LockException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.ReindexFeature;
import com.inet.drive.server.DriveServer;
import com.inet.drive.server.eventlog.DriveEventType;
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
 * A drive entry that is stored in the persistence.
 */
public class PersistenceDriveEntry implements DriveEntry
{
    /**
     * Callback that createEntry invokes once the new ID is locked; it receives that ID and the
     * parent's path and must return the fully initialised entry, and anything it throws aborts
     * creation.
     */
    private interface EntryFactory {
        PersistenceDriveEntry create( String id, String parentPath ) throws DriveOperationConflictException;
    }

    private PersistentFolder folderFeature;

    private PersistentContent contentFeature;

    private PersistencePermissions permissionsFeature;

    private PersistenceMetaData metaDataFeature;

    private DriveRevisions revisionFeature;

    private PersistenceLock lockFeature;

    private ThumbnailProvider thumbnailFeature;

    private LinkFactory linkFeature;

    /**
     * Feature classes this entry reports; getFeature returns null for any class not in this set,
     * and delete empties it so the deleted object stops offering features.
     */
    private HashSet<Class<? extends DriveFeature>> features = new HashSet<Class<? extends DriveFeature>>();

    /**
     * Persistence node for this entry; the public constructor resolves it, createRootEntry sets it
     * directly, and delete removes its whole tree.
     */
    private PersistenceEntry entry;

    private final String id;

    /**
     * Stays null after the one-argument constructor alone, until a caller such as createRootEntry
     * assigns it; getName, getPath and every permission check depend on it.
     */
    private DriveServer server;

    private ContentRandomAccess randomAccessFeature;

    DriveServer getServer()
    {
        return server;
    }

    /**
     * Builds the persistence folder path for any ID in the same form getFolderPath uses for this
     * entry, ending with a slash.
     */
    String folderPathOf( @Nonnull String id )
    {
        return "/drive/" + DrivePersistenceUtils.toIdPath( id ) + "/";
    }

    String getFolderPath()
    {
        return "/drive/" + DrivePersistenceUtils.toIdPath( getID() ) + "/";
    }

    @Nonnull
    public String getExtensionName()
    {
        return "Persistence";
    }

    PersistenceEntry getPersistenceEntry()
    {
        return entry;
    }

    /**
     * Sets only the ID and the features every entry has; it neither resolves the persistence node
     * nor sets the server, so callers of this constructor must fill those fields themselves, as
     * createRootEntry does.
     */
    PersistenceDriveEntry( String id )
    {
        this.id = id;

        // all entries must have following feature
        features.add( THUMBNAIL );
        features.add( REVISON );
        features.add( PERMISSIONS );
        features.add( LOCK );
        features.add( LINK );
        features.add( INDEX );

        // give a clear exception if no user is logged in
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            throw new AccessDeniedException( "No user is login" );
        }
    }

    /**
     * Resolves the persistence node and adds META_DATA, then probes the stored data: a content
     * file adds CONTENT and RANDOMACCESS, a folder marker adds FOLDER and LinkFeature.class;
     * stored data with both markers gets both groups.
     */
    public PersistenceDriveEntry( String id, DriveServer server )
    {
        this( id );
        this.entry = Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toIdPath( id ) );
        this.server = server;
        this.features.add( META_DATA );

        // some depend on the stored data and are checked here
        if( PersistentContent.hasContentFile( this ) )
        {
            features.add( CONTENT );
            features.add( RANDOMACCESS );
        }
        if( PersistentFolder.hasFolderMarker( this ) )
        {
            features.add( FOLDER );
            features.add( LinkFeature.class );
        }
    }

    PersistenceLock getLockFeature()
    {
        return (PersistenceLock)getFeature( LOCK );
    }

    /**
     * Falls back to "ID" followed by the ID when no NAME meta data is stored, so an entry with ID
     * "abc" and no name is shown as "IDabc".
     */
    @Nonnull
    public String getName()
    {
        // every one who has READ_ACCESS can see the name
        getServer().getPermissionChecker().hasPermission( getID(), false, Permissions.READ_ACCESS );
        String name = getMetaData( MetaData.NAME );
        if( name == null )
        {
            // this is should always in the meta-data, so this should never happen
            if( DrivePlugin.LOGGER.isDebug() )
            {
                Thread.dumpStack();
                DrivePlugin.LOGGER.debug( "ERROR: ID " + getID() + " does not have a name." );
            }
            return "ID" + getID();
        }
        return name;
    }

    /**
     * Passes throwException as true, so the permission checker is asked to throw rather than just
     * return false when read access is missing.
     */
    boolean checkReadAccess()
    {
        return hasReadAccess( true );
    }

    boolean hasReadAccess( boolean throwException )
    {
        return hasAnyPermission( throwException, Permissions.READ_ACCESS );
    }

    boolean checkEditAccess()
    {
        return hasEditAccess( true );
    }

    boolean hasEditAccess( boolean throwException )
    {
        return hasAnyPermission( throwException, "EDITOR" );
    }

    /**
     * The root shortcut applies only when the ID is "RootID", an account ID is current, and one of
     * the requested permissions equals "VIEWER" ignoring case; in every other case the server's
     * permission checker decides.
     */
    boolean hasAnyPermission( boolean throwException, @Nonnull String... permissions )
    {
        // every logged-in user may view the root folder
        if( getID().equals( "RootID" ) && UserManager.getInstance().getCurrentUserAccountID() != null )
        {
            for( String perm : permissions )
            {
                if( "VIEWER".equalsIgnoreCase( perm ) )
                {
                    return true;
                }
            }
        }
        return getServer().getPermissionChecker().hasPermission( getID(), throwException, permissions );
    }

    /**
     * Throws through checkReadAccess before reading PATH, and like getName falls back to "ID" plus
     * the ID when no path is stored.
     */
    @Nonnull
    public String getPath()
    {
        // check if we can read the Path
        checkReadAccess();

        String path = getMetaData( MetaData.PATH );
        if( path == null )
        {
            // this is should always in the meta-data, so this should never happen
            if( DrivePlugin.LOGGER.isDebug() )
            {
                DrivePlugin.LOGGER.debug( "ERROR: ID " + getID() + " does not have a path." );
            }
            return "ID" + getID();
        }
        return path;
    }

    public String getID()
    {
        return id;
    }

    /**
     * Goes through getName, so it consults the permission checker and reads meta data each time it
     * is called.
     */
    public String toString()
    {
        return getName() + " (" + getID() + ")";
    }

    /**
     * Returns 0 when no MODIFIED value is stored, after the read-access check has passed.
     */
    public long getLastModified()
    {
        checkReadAccess();

        Long modified = getMetaData( MetaData.MODIFIED );
        return modified == null ? 0 : modified.longValue();
    }

    /**
     * Resolves the persistence node again through getStoredEntry instead of using the entry field.
     */
    public boolean exists()
    {
        return getStoredEntry().exists();
    }

    @Override
    public boolean hasFeature( Class<? extends DriveFeature> feature )
    {
        return features.contains( feature );
    }

    /**
     * Returns null for any class missing from features; otherwise each feature object is created
     * on first request and cached in its field, except INDEX, which yields a new object on every
     * call.
     */
    @Override
    @Nullable
    public <T extends DriveFeature> T getFeature( Class<T> feature )
    {
        if( !hasFeature( feature ) )
        {
            return null;
        }

        // The entry with ID "RootID" gets the root folder subclass; every other folder gets a
        // plain PersistentFolder.
        if( feature == FOLDER && hasFeature( FOLDER ) )
        {
            if( folderFeature == null )
            {
                if( getID().equals( "RootID" ) )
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
        if( feature == CONTENT && hasFeature( CONTENT ) )
        {
            if( contentFeature == null )
            {
                contentFeature = new PersistentContent( this );
            }
            return (T)contentFeature;
        }
        if( feature == RANDOMACCESS && hasFeature( RANDOMACCESS ) )
        {
            if( randomAccessFeature == null )
            {
                randomAccessFeature = new ContentRandomAccess( this );
            }
            return (T)randomAccessFeature;
        }
        if( feature == META_DATA )
        {
            if( metaDataFeature == null )
            {
                metaDataFeature = new PersistenceMetaData( id, this );
            }
            return (T)metaDataFeature;
        }
        if( feature == REVISON )
        {
            if( revisionFeature == null )
            {
                revisionFeature = new DriveRevisions( this );
            }
            return (T)revisionFeature;
        }
        if( feature == PERMISSIONS )
        {
            if( permissionsFeature == null )
            {
                permissionsFeature = new PersistencePermissions( this );
            }
            return (T)permissionsFeature;
        }
        if( feature == THUMBNAIL )
        {
            if( thumbnailFeature == null )
            {
                thumbnailFeature = new ThumbnailProvider( this );
            }
            return (T)thumbnailFeature;
        }
        if( feature == LOCK )
        {
            if( lockFeature == null )
            {
                // The lock is built from the ID alone, so separate PersistenceDriveEntry objects
                // for the same ID create their own lock objects from the same ID.
                lockFeature = new PersistenceLock( id );
            }
            return (T)lockFeature;
        }
        // The link factory needs the folder feature, so for an entry without FOLDER this returns
        // null even though LINK is in the feature set.
        if( feature == LINK )
        {
            if( linkFeature == null )
            {
                if( getFeature( FOLDER ) != null )
                {
                    linkFeature = new LinkFactory( this, (PersistentFolder)getFeature( FOLDER ) );
                }
            }
            return (T)linkFeature;
        }
        // The reindex action does nothing unless the current account counts as privileged and the
        // entry has CONTENT; it then creates the content feature if needed and refreshes its meta
        // data.
        if( feature == INDEX )
        {
            return (T)( (ReindexFeature)() ->
            {
                if( AccountUtils.isPrivilegedAccount( UserManager.getInstance().getCurrentUserAccount() ) && hasFeature( CONTENT ) )
                {
                    if( contentFeature == null )
                    {
                        contentFeature = new PersistentContent( this );
                    }
                    contentFeature.refreshMetaData();
                }
            } );
        }

        return null;
    }

    /**
     * Reads PARENT_ID from the meta data and resolves it through the server, so null means either
     * no meta data feature or no parent ID stored.
     */
    @Override
    @Nullable
    public DriveEntry getParent()
    {
        checkReadAccess();

        MetaData meta = getFeature( META_DATA );
        if( meta == null )
        {
            return null;
        }
        Object parentId = meta.getMetaData( MetaData.PARENT_ID );
        if( parentId == null )
        {
            return null;
        }
        return server.resolveID( parentId.toString() );
    }

    /**
     * Order matters: edit access is checked without throwing and turned into a writeProtected
     * conflict, the root is refused, parent, path and children are read, and only then is this
     * entry locked. Children are deleted first, conflicts are collected, and only when there are
     * none is the entry detached from its parent, logged, announced to observers and removed from
     * persistence.
     */
    @Override
    public void delete( OperationProgressListener listener ) throws DriveOperationConflictException
    {
        if( !hasEditAccess( false ) )
        {
            throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( getID(),
                                                                                                                                                DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
        if( "RootID".equals( getID() ) )
        {
            throw new IllegalStateException( "The root can not be deleted" );
        }
        List<? extends DriveEntry> children = null;
        List<? extends DriveEntry> childrenPrivileged = null;
        String path;
        try
        {
            // getParent and getPath both run checkReadAccess; a LockException from this block is
            // reported as a locked conflict on this entry.
            getParent();
            path = getPath();
            // we must protected child because the user could not see all children
            if( getFeature( FOLDER ) != null )
            {
                // Uses the folderFeature field, which the getFeature(FOLDER) call in the condition
                // has just created if it was still null.
                children = folderFeature.getChildren();
                // Lists the children again in a privileged scope; comparing both counts later
                // shows whether the current user cannot see some children.
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    childrenPrivileged = folderFeature.getChildren();
                }
            }
        }
        catch( LockException e )
        {
            throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( getID(),
                                                                                                                                                DriveOperationConflictException.CONFLICT.locked ) );
        }

        // After a successful delete, features is empty, so a second delete on the same object
        // reaches this point and returns without doing anything.
        PersistenceLock protectSelf = getLockFeature();
        if( protectSelf == null )
        {
            return;
        }

        // The lock is released when this block exits; tryLock yields null when it cannot obtain
        // the lock, which is reported as a locked conflict.
        try(ServerLock selfLock = protectSelf.tryLock(100))
        {
            // The name is read while the entry still exists, because the remove event below needs
            // it after the data is gone.
            final String name = getName();
            List<DriveOperationConflictException.SingleEntryConflict> nested = new ArrayList<>();
            if( selfLock == null)
            {
                nested.add( new DriveOperationConflictException.SingleEntryConflict( getID(), DriveOperationConflictException.CONFLICT.locked ) );
                throw new DriveOperationConflictException( false, nested );
            }

            if( children != null )
            {
                // If the user sees 3 children but the privileged listing returns 5, a
                // protectedChild conflict is recorded for this entry, yet the 3 visible children
                // are still deleted.
                if( children.size() != childrenPrivileged.size() )
                {
                    nested.add( new DriveOperationConflictException.SingleEntryConflict( getID(),
                                                                                        DriveOperationConflictException.CONFLICT.protectedChild ) );
                }
                for( var child : children )
                {
                    try
                    {
                        child.delete( listener );
                    }
                    catch( DriveOperationConflictException e )
                    {
                        nested.addAll( e.getConflicts() );
                    }
                    catch( AccessDeniedException e )
                    {
                        nested.add( new DriveOperationConflictException.SingleEntryConflict( child.getID(),
                                                                                            DriveOperationConflictException.CONFLICT.protectedChild ) );
                    }
                }
            }
            // Any conflict stops here before this entry is touched, but children deleted in the
            // loop above stay deleted.
            if( !nested.isEmpty() )
            {
                throw new DriveOperationConflictException( true, nested );
            }

            // remove from parent
            if( getParent() != null )
            {
                PersistentFolder parentFolderFeature = (PersistentFolder)getParent().getFeature( FOLDER );
                if( parentFolderFeature != null )
                {
                    parentFolderFeature.removeChild( getID() );
                }
            }

            // Clearing the features makes getFeature return null for everything on this object
            // from now on.
            features.clear();
            DriveEventType.Delete.logEvent( path );
            // send event because the file has been removed
            DriveServer ds = server;
            ds.notifyObservers( DriveObserver.EventType.REMOVED, new DriveObserver.EventType.RemoveEvent( getID(), name ) );

            // remove content completely
            try
            {
                // Errors while removing the stored tree are swallowed, and the remove event has
                // already been sent at this point.
                entry.deleteTree();
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
    }

    /**
     * Resolves the persistence entry of this entry
     * 
     * @return the persistence entry
     */
    private PersistenceEntry getStoredEntry()
    {
        return Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toIdPath( id ) );
    }

    /**
     * Creates the root entry
     * 
     * @param server the server object
     * @return the root entry or null if it could not be created
     */
    public static PersistenceDriveEntry createRootEntry( DriveServer server )
    {
        try(UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            PersistenceDriveEntry root = new PersistenceDriveEntry( "RootID" );
            root.server = server;
            root.entry = Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toIdPath( "RootID" ) );
            root.features.add( META_DATA );
            root.metaDataFeature = PersistenceMetaData.load( root );
            // Permissions are applied before FOLDER is added, so the folder feature does not exist
            // yet while they are being set.
            root.runFeature( PERMISSIONS, feature -> {
                feature.addPermissions( UsersAndGroups.GROUPID_ADMIN, true, Permissions.getReadWriteAccess() );
                feature.addPermissions( UsersAndGroups.GROUPID_ALLUSERS, true, Permissions.VIEWER_PERMISSION );
            } );
            root.features.add( FOLDER );
            root.folderFeature = new PersistentRootFolder( root );
            return root;
        }
        catch( Throwable e )
        {
            DrivePlugin.LOGGER.error( e.getMessage(), e );
            return null;
        }
    }

    /**
     * Create an file entry
     *
     * @param parent the parent
     * @param uploadEntry the data to save
     * @param server the drive server
     * @return the created entry
     * @throws DriveOperationConflictException
     */
    static PersistenceDriveEntry createFileEntry( final PersistenceDriveEntry parent, final DataEntry uploadEntry, DriveServer server )
            throws DriveOperationConflictException
    {
        return createEntry( parent, server, uploadEntry.getName(), false, ( id, parentPath ) -> {
            GUID creatorId = parent.getMetaData( MetaData.HOMEFOLDER );
            PersistenceDriveEntry entry = new PersistenceDriveEntry( id, server );
            String name = uploadEntry.getName();
            entry.metaDataFeature = (PersistenceMetaData)entry.getFeature( META_DATA );
            entry.metaDataFeature.updateNameAndPath( name, parentPath + uploadEntry.getName(), parent.getID(), creatorId );
            entry.features.add( CONTENT );
            entry.contentFeature = new PersistentContent( entry );
            entry.contentFeature.upload( uploadEntry.getContent(), uploadEntry.getListener() );
            return entry;
        } );
    }

    /**
     * Create a folder entry
     *
     * @param parent the parent of the new entry
     * @param folderName the name of the folder
     * @param server the drive server
     * @return the crated entry
     * @throws DriveOperationConflictException
     */
    static PersistenceDriveEntry createFolderEntry( final PersistenceDriveEntry parent, @Nonnull final String folderName, DriveServer server )
            throws DriveOperationConflictException
    {
        return createEntry( parent, server, folderName, true, ( id, parentPath ) -> {
            GUID creatorId = parent.getMetaData( MetaData.HOMEFOLDER );
            // return an instance with meta data
            PersistenceDriveEntry entry = new PersistenceDriveEntry( id, server );
            entry.features.add( FOLDER );
            entry.folderFeature = new PersistentFolder( entry );
            entry.metaDataFeature = (PersistenceMetaData)entry.getFeature( META_DATA );
            entry.metaDataFeature.updateNameAndPath( folderName, ( parentPath != null ? parentPath : "/" ) + folderName + "/", parent.getID(),
                                                     creatorId );
            return entry;
        } );
    }

    /**
     * Writes fixed meta data (name "Home", path "/Home/", parent "RootID") and uses the given GUID
     * as both home folder and creator ID, with permissions built for that GUID. If building fails,
     * the stored tree for the new ID is removed and the error is rethrown; registration then goes
     * through the nameless createEntry overload.
     */
    static PersistenceDriveEntry createHomeEntry( final PersistenceDriveEntry parent, DriveServer server, GUID homefolder, String homefolderName )
            throws DriveOperationConflictException
    {
        return createEntry( parent, server, ( id, parentPath ) -> {
            try
            {
                // return an instance with meta data
                PersistenceDriveEntry entry = new PersistenceDriveEntry( id, server );
                entry.features.add( FOLDER );
                entry.folderFeature = new PersistentFolder( entry );
                entry.metaDataFeature = (PersistenceMetaData)entry.getFeature( META_DATA );
                Map<String, Object> params = new HashMap<String, Object>();
                params.put( MetaData.NAME.getKey(), "Home" );
                params.put( MetaData.PATH.getKey(), "/Home/" );
                params.put( MetaData.PARENT_ID.getKey(), "RootID" );
                params.put( MetaData.HOMEFOLDER.getKey(), homefolder );
                params.put( MetaData.CREATOR_ID.getKey(), homefolder );
                params.put( MetaData.CREATOR.getKey(), homefolderName );
                entry.metaDataFeature.putMetaData( params );
                entry.permissionsFeature = new PersistencePermissions( entry, homefolder );
                return entry;
            }
            catch( Throwable t )
            {
                // in error cases we delete the created folder
                DrivePlugin.LOGGER.warn( "User directory can not created " + id, t );
                try
                {
                    Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toIdPath( id ) ).deleteTree();
                }
                catch( Exception ex )
                {
                    // ignore
                }
                // rethrow
                throw t;
            }
        } );
    }

    /**
     * Reads the parent path before locking anything, so read access on the parent is required.
     * When the lock on the freshly generated ID is unavailable, it calls itself and generates a
     * new ID. The parent's folder feature is cast to PersistentRootFolder and the child is
     * registered with the name the new entry reports.
     */
    @Nullable
    private static PersistenceDriveEntry createEntry( PersistenceDriveEntry parent, DriveServer server, EntryFactory factory )
            throws DriveOperationConflictException
    {
        // create unique ID
        final String id = DriveIDUtils.generateID( server );
        PersistenceLock protectedFolder = new PersistenceLock( id );

        String finalParentPath = parent.getPath();
        try( ServerLock lock = protectedFolder.tryLock() )
        {
            if( lock == null )
            {
                // try again, the generated id is already in use
                return createEntry( parent, server, factory );
            }

            // The factory runs while the new ID is locked but before the parent is locked, so
            // other callers do not hold this ID while its data is written.
            PersistenceDriveEntry entry = factory.create( id, finalParentPath );
            // here we must lock on the parent folder for adding the entry to the parent
            try( ServerLock parentProtected = parent.getFeature( LOCK ).tryLock( 100 ) )
            {
                // A null result from tryLock on the parent becomes a locked conflict on the
                // parent; it is thrown inside the try, so the catch below deletes the new entry
                // first.
                if( parentProtected == null )
                {
                    throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( parent.getID(),
                                                                                                                                                DriveOperationConflictException.CONFLICT.locked ) );
                }
                PersistentRootFolder parentFolderFeature = (PersistentRootFolder)parent.getFeature( FOLDER );
                parentFolderFeature.createFolderEntry( id, entry.getName() );
            }
            catch( Throwable e )
            {
                // delete the created entry
                try
                {
                    if( entry != null )
                    {
                        entry.delete( null );
                    }
                }
                finally
                {
                    // ErrorCode.throwAny runs in finally, so the original error is the one that
                    // propagates even if deleting the new entry fails.
                    ErrorCode.throwAny( e );
                }
            }

            // A factory that returns null is reported as a locked conflict on the new ID.
            if( entry == null )
            {
                throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( id,
                                                                                                                                                    DriveOperationConflictException.CONFLICT.locked ) );
            }
            return entry;
        }
    }

    /**
     * Same flow as the overload above, except that registration uses the caller-supplied name and
     * folder flag through PersistentFolder.addChild, so the parent can record whether the child is
     * a folder.
     */
    private static PersistenceDriveEntry createEntry( PersistenceDriveEntry parent,
                                                      DriveServer server,
                                                      String entryName,
                                                      boolean isFolder,
                                                      EntryFactory factory )
            throws DriveOperationConflictException
    {
        // create unique ID
        final String id = DriveIDUtils.generateID( server );
        PersistenceLock protectedFolder = new PersistenceLock( id );

        String finalParentPath = parent.getPath();
        try( ServerLock lock = protectedFolder.tryLock() )
        {
            if( lock == null )
            {
                // try again, the generated id is already in use
                return createEntry( parent, server, entryName, isFolder, factory );
            }

            // The factory runs while the new ID is locked; only afterwards is the parent locked to
            // add the child.
            PersistenceDriveEntry entry = factory.create( id, finalParentPath );
            // here we must lock on the parent folder for adding the entry to the parent
            try( ServerLock parentProtected = parent.getFeature( LOCK ).tryLock( 100 ) )
            {
                if( parentProtected == null )
                {
                    throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( parent.getID(),
                                                                                                                                                DriveOperationConflictException.CONFLICT.locked ) );
                }
                PersistentFolder parentFolderFeature = (PersistentFolder)parent.getFeature( FOLDER );
                parentFolderFeature.addChild( id, entryName, isFolder );
            }
            catch( Throwable e )
            {
                // delete the created entry
                try
                {
                    if( entry != null )
                    {
                        // Deleting the new entry removes its stored tree; delete needs edit access
                        // on the new entry, and any error it raises is overridden by the rethrow
                        // in finally.
                        entry.delete( null );
                    }
                }
                finally
                {
                    ErrorCode.throwAny( e );
                }
            }

            if( entry == null )
            {
                throw DriveOperationConflictException.createSingeConflictException( false, new DriveOperationConflictException.SingleEntryConflict( id,
                                                                                                                                                    DriveOperationConflictException.CONFLICT.locked ) );
            }
            return entry;
        }
    }

}
