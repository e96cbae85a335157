package com.inet.drive.server.persistence;

import static com.inet.persistence.Persistence.getRecoveryEnabledInstance;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utils to operate on the persistence.
 */
public class DrivePersistenceUtils
{

    public static PersistentRootFolder driveRootFolder = null;

    public static final List<MetaKey<?>> metaDataKeys = new ArrayList<>();

    static
    {
        metaDataKeys.add( MetaData.ID );
        metaDataKeys.add( MetaData.PATH );
        metaDataKeys.add( MetaData.PARENT_ID );
        metaDataKeys.add( MetaData.NAME );
        metaDataKeys.add( MetaData.CREATOR_ID );
        metaDataKeys.add( MetaData.CREATOR );
        metaDataKeys.add( MetaData.CREATE );
        metaDataKeys.add( MetaData.MODIFIED );
        metaDataKeys.add( MetaData.MODIFIEDBY );
        metaDataKeys.add( MetaData.HOMEFOLDER );
        metaDataKeys.add( MetaData.LINK_INDESCRIPTIONID );
    }

    /**
     * @return the folder feature of the root {@link DriveEntry}.
     */
    public static PersistentRootFolder getDriveRootFolder()
    {
        if( driveRootFolder == null )
        {
            driveRootFolder = (PersistentRootFolder)DriveHolder.getDrive().resolve( "Drive" ).getFeature( DriveEntry.FOLDER );
        }
        return driveRootFolder;
    }

    /**
     * Get the path to the root DriveFolder in the {@link Persistence}.
     * 
     * @return the path to the root DriveFolder.
     */
    public static String getDriveRootPath()
    {
        return "/drive/" + toStoragePath( "Drive" );
    }

    /**
     * Get the path to the {@link DriveEntry} in the {@link Persistence}.
     * 
     * @param id the {@link DriveEntry} id
     * @return the path to the {@link DriveEntry}
     */
    public static String getDrivePath( String id )
    {
        return "/drive/" + toStoragePath( id );
    }

    /**
     * Get the persistence entry of the {@link DriveEntry} in the {@link Persistence}.
     * 
     * @param id the {@link DriveEntry} id
     * @return the persistence entry of the {@link DriveEntry}
     */
    public static PersistenceEntry getDriveEntry( String id )
    {
        return getRecoveryEnabledInstance().resolve( getDrivePath( id ) );
    }

    /**
     * Get the persistence entry of the root folder in the {@link Persistence}.
     * 
     * @return the persistence entry of the root folder
     */
    public static PersistenceEntry getDriveRootFolderEntry()
    {
        return getRecoveryEnabledInstance().resolve( getDriveRootPath() + "/.folder" );
    }

    /**
     * Move the {@link DriveEntry} to the target folder.
     * 
     * @param entryToMove the {@link DriveEntry} that should be moved
     * @param targetFolder the target folder the entry should be moved to
     * @throws DriveOperationConflictException if there is a conflict with the old or new entry
     */
    public static void moveEntry( DriveEntry entryToMove, PersistentDriveEntry targetFolder )
        throws DriveOperationConflictException
    {
        // A missing parent (as for the root) makes the move a logged no-op rather than an
        // exception.
        PersistentDriveEntry parent = (PersistentDriveEntry)entryToMove.getParent();
        if( parent == null )
        {
            DrivePlugin.LOGGER.warn( "It was not possible to move the entry " + entryToMove.getID()
                                     + " to the target " + targetFolder.getID() + " because the parent is null!" );
            return;
        }
        PersistentFolder oldParentFolder = (PersistentFolder)parent.getFeature( DriveEntry.FOLDER );
        PersistentFolder newParentFolder = (PersistentFolder)targetFolder.getFeature( DriveEntry.FOLDER );
        MetaData newParentsMetaData = targetFolder.getFeature( DriveEntry.META_DATA );
        if( oldParentFolder == null || newParentFolder == null || newParentsMetaData == null )
        {
            DrivePlugin.LOGGER.warn( "It was not possible to move the entry " + entryToMove.getID()
                                     + " to the target " + targetFolder.getID()
                                     + " because the parent or target folder is null!" );
            return;
        }
        // Removal has to come before addChild. If the target is the current parent, addChild sees
        // the id already present and returns, so the reverse order would leave the entry in no
        // folder.
        oldParentFolder.removeChild( entryToMove.getID() );
        newParentFolder.addChild( entryToMove.getID(), entryToMove.getName() );

        // Both home folders are read before updateHomeFolder changes the entry's HOMEFOLDER value.
        GUID targetHomeFolder = newParentsMetaData.getMetaData( MetaData.HOMEFOLDER );
        GUID currentHomeFolder = entryToMove.getMetaData( MetaData.HOMEFOLDER );

        GUID creatorId = null;
        String creatorName = null;
        // The caller's id and display name are captured before the privileged scope opens, so the
        // new creator is the user doing the move.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount != null )
        {
            creatorId = currentUserAccount.getID();
            creatorName = currentUserAccount.getDisplayName();
        }

        // The scope is closed by try-with-resources even when an update throws.
        try (UserAccountScope privileged = UserAccountScope.createPrivileged())
        {
            updateHomeFolder( entryToMove, targetHomeFolder, creatorId, creatorName );

            MetaData metaData = entryToMove.getFeature( DriveEntry.META_DATA );
            if( metaData != null )
            {
                metaData.setMetaData( MetaData.PARENT_ID, targetFolder.getID() );

                // remove home folder only if we move the home folder entry
                if( targetHomeFolder == null && currentHomeFolder != null )
                {
                    metaData.setMetaData( MetaData.HOMEFOLDER, null );
                }

                String parentPath = targetFolder.getPath();
                // A non-empty folder path already ends with "/". Parent "a/" and name "b" give
                // "a/b", and "a/b/" when the entry is a folder.
                String path = parentPath.isEmpty() ? entryToMove.getName() : parentPath + entryToMove.getName();
                if( entryToMove.hasFeature( Folder.class ) )
                {
                    path += "/";
                }
                metaData.setMetaData( MetaData.PATH, path );
                // Descendants get their paths rewritten after the entry's own path is set.
                updateMovedPaths( entryToMove, path, targetHomeFolder, creatorId, creatorName );
            }
        }

    }

    /**
     * Breadth-first walk that rewrites PATH, and HOMEFOLDER where one is given, for every
     * descendant of the moved entry. Each child path is built from its parent's path in the map,
     * starting with entryPath for the moved entry.
     */
    public static void updateMovedPaths( DriveEntry entryToMove, String entryPath, @Nullable GUID homeFolderId,
                                         @Nullable GUID creatorId, @Nullable String creatorName )
    {
        Map<DriveEntry, String> path = new HashMap<>();
        path.put( entryToMove, entryPath );

        Queue<DriveEntry> open = new LinkedList<>();
        open.add( entryToMove );

        while( open.peek() != null )
        {
            DriveEntry entry = open.poll();
            if( entry.hasFeature( DriveEntry.MOUNT ) )
            {
                // we do not need to update links and mounts
                continue;
            }
            Folder folder = entry.getFeature( DriveEntry.FOLDER );
            if( folder != null )
            {
                for( DriveEntry child : folder.getChildren() )
                {
                    Mount mount = child.getFeature( DriveEntry.MOUNT );
                    String parentPath = path.get( entry );
                    String entryName = child.getName();
                    // Parent "a/" and child "c" give "a/c", or "a/c/" for a folder.
                    String childPath = parentPath + entryName;
                    if( child.hasFeature( Folder.class ) )
                    {
                        childPath += "/";
                    }
                    // A conflict on one child is logged and the walk carries on with the remaining
                    // children.
                    try
                    {
                        updateHomeFolder( child, homeFolderId, creatorId, creatorName );

                        MetaData metaData = child.getFeature( DriveEntry.META_DATA );
                        if( metaData != null )
                        {
                            metaData.setMetaData( MetaData.PATH, childPath );
                        }
                    }
                    catch( DriveOperationConflictException e )
                    {
                        DrivePlugin.LOGGER.warn( "It was not possible to update the metadata for " + child.getID()
                                                 + " during the move operation!" );
                    }

                    // A link root gets its own path and home folder updated but is never queued,
                    // so entries behind the link are left untouched.
                    if( mount != null && mount.isLinkRoot() )
                    {
                        // we want to update the home folder but not in the link target
                        continue;
                    }
                    open.add( child );
                    // remember the path of the child for its own children
                    path.put( child, childPath );
                }
            }
        }
    }

    /**
     * Does nothing unless homeFolderId is non-null and differs from the stored value, so a null id
     * never clears a home folder. When it does change, the mover is recorded as creator and all
     * permissions on the entry are cleared. Conflicts are logged, not thrown.
     */
    public static void updateHomeFolder( DriveEntry entryToMove, @Nullable GUID homeFolderId, GUID creatorId,
                                         String creatorName )
    {
        MetaData metaData = entryToMove.getFeature( DriveEntry.META_DATA );
        if( metaData == null )
        {
            DrivePlugin.LOGGER.warn( "It was not possible to update the metadata for " + entryToMove.getID()
                                     + " during the move operation!" );
            return;
        }
        try
        {
            if( homeFolderId != null && !homeFolderId.equals( metaData.getMetaData( MetaData.HOMEFOLDER ) ) )
            {
                metaData.setMetaData( MetaData.HOMEFOLDER, homeFolderId );
                if( creatorId != null )
                {
                    metaData.setMetaData( MetaData.CREATOR_ID, creatorId );
                }
                if( creatorName != null )
                {
                    metaData.setMetaData( MetaData.CREATOR, creatorName );
                }
                // if we set a homefolder the permissions must be cleared so that the current user has the write privilege
                // to the home folder and all its new children
                Permissions permission = entryToMove.getFeature( DriveEntry.PERMISSIONS );
                if( permission != null )
                {
                    permission.clearPermission();
                }
            }
        }
        catch( DriveOperationConflictException e )
        {
            DrivePlugin.LOGGER.warn( "It was not possible to update the metadata for " + entryToMove.getID()
                                     + " during the move operation!" );
        }
    }

    /**
     * Reads {@link MetaData} stored in the metadata entry.
     * 
     * @param metaDataEntry {@link PersistenceEntry} to store metadata
     * @return {@link Map} - will always be non null. If entry is corruped .metadata the error is not fatal, so no error
     *         is thrown here (only logged)
     */
    public static @Nonnull ConcurrentHashMap<String, Object> readMetaData( final @Nonnull PersistenceEntry metaDataEntry )
    {
        // Both missing and empty data are logged as an error and give an empty map; callers always
        // receive a new, modifiable map.
        byte[] data = metaDataEntry.getBytes();
        if( data != null && data.length != 0 )
        {
            try
            {
                Bon bon = new Bon();
                Map map = bon.fromBinary( data, Map.class );
                // ConcurrentHashMap rejects null keys and values, so a decoded map holding a null
                // makes this constructor throw NullPointerException, which is not caught here.
                return new ConcurrentHashMap<>( map );
            }
            catch( JsonException e )
            {
                DrivePlugin.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.metadata",
                                                                         metaDataEntry.getPath() ),
                                          e );
                return new ConcurrentHashMap<>();
            }
        }
        DrivePlugin.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.corrupt.metadata.nodata",
                                                                 metaDataEntry.getPath() ) );
        return new ConcurrentHashMap<>();
    }

    public static void writeMetaData( final PersistenceEntry metaDataEntry, Map<String, Object> attributes )
    {
        // Replaces the whole stored content with the Bon encoding of attributes.
        metaDataEntry.setInputStream( new ByteArrayInputStream( new Bon().toBinary( attributes ) ) );
    }

    /**
     * Reads the ids of contained entries to given {@link PersistenceEntry}.
     * 
     * @param entry the entry to read, can be null
     * @return Set
     * @throws JsonException
     * @throws IOException
     */
    public static @Nonnull Set<String> readIdSet( final @Nullable PersistenceEntry entry ) throws JsonException, IOException
    {
        // A null entry, null bytes and a decoded null all give an empty HashSet. Unlike
        // readMetaData, an empty byte array is passed on to Bon.
        if( entry == null )
        {
            return new HashSet<>();
        }
        byte[] binary = entry.getBytes();
        if( binary == null )
        {
            return new HashSet<>();
        }
        Bon bon = new Bon();
        @SuppressWarnings("unchecked")
        Set<String> set = bon.fromBinary( binary, Set.class );

        return set == null ? new HashSet<>() : set;
    }

    /**
     * Writes the ids of contained entries to given {@link PersistenceEntry}.
     * 
     * @param set the {@link Set} to write.
     * @param save the {@link PersistenceEntry} to write the set.
     */
    public static void writeIdSet( final PersistenceEntry save, final Set<String> set )

    {
        save.setInputStream( new ByteArrayInputStream( new Bon().toBinary( set ) ) );
    }

    public static ServerLock lockForWrite( final PersistenceEntry entry ) throws TimeoutException
    {
        // The lock is keyed by the entry's path and 200 is passed as the wait limit.
        // TimeoutException is thrown when the lock is not obtained within it.
        return getRecoveryEnabledInstance().getWriteLock( entry.getPath(), 200 );
    }

    public static ServerLock lockForRead( final PersistenceEntry externallocked ) throws TimeoutException
    {
        return getRecoveryEnabledInstance().getReadLock( externallocked.getPath(), 200 );
    }

    /**
     * @param path Path to persistenceEntry
     * @return the Entry bytes or null
     */
    public static byte[] readBytes( final String path )
    {
        PersistenceEntry entry = getRecoveryEnabledInstance().resolve( path );
        try (ServerLock lock = lockForRead( entry))
        {
            return entry.getBytes();

        }
        catch( TimeoutException e )
        {
            // A lock timeout surfaces as an unchecked RuntimeException.
            throw new RuntimeException( e );
        }
    }

    /**
     * @param path Path to persistenceEntry
     * @param content the content or null to delete
     */
    public static void writeBytes( final String path, final byte @Nullable [] content )
    {
        PersistenceEntry entry = getRecoveryEnabledInstance().resolve( path );
        try (ServerLock lock = lockForWrite( entry))
        {
            // A null content deletes the stored value instead of writing an empty array.
            if( content == null )
            {
                entry.deleteValue();
            }
            else
            {
                entry.setBytes( content );

            }
        }
        catch( Throwable e )
        {
            // Every Throwable, including lock timeouts, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException( e );
        }
    }

    /**
     * Transforms an id to an path that can be used in a {@link Folder} structure. To prevent excessive number of files
     * in a {@link Folder} we store the entries dependant of their id. For example: Id: asdfgsdfhgdjhfgs Path
     * as/dfgsdfhgdjhfgs
     * 
     * @param id
     * @return the folder path
     */
    public static String toStoragePath( String id )
    {
        if( id == null )
        {
            throw new IllegalArgumentException( "ID can not be null" );
        }
        // The first two characters become a directory, so "abcdef" maps to "ab/cdef" and "Drive"
        // to "Dr/ive". An id shorter than two characters makes substring throw
        // StringIndexOutOfBoundsException.
        return id.substring( 0, 2 ) + "/" + id.substring( 2, id.length() );
    }

    /**
     * @param id {@link GUID} for file.
     * @return Return relative path to persistence.
     */
    public static String getLinkPath( String id )
    {
        // Link ids are not split by toStoragePath: id "x1" gives "/link/x1/.link".
        return "/link/" + id + "/.link";
    }

    /**
     * Read the link data from persistence. Should be a String[] with 3 entries: targetId,name,path
     * 
     * @param linkEntry
     * @return NEVER null.
     */
    public static LinkData readLinkData( final @Nonnull PersistenceEntry linkEntry )
    {
        byte[] binary = linkEntry.getBytes();
        if( binary == null )
        {
            // Missing bytes are treated like an empty array, so they end in the corrupt-data
            // branch below.
            binary = new Bon().toBinary( new String[]{} );
        }
        Bon bon = new Bon();
        String[] data = bon.fromBinary( binary, String[].class );
        // Fewer than two elements is logged as corrupt and yields empty target and name with path
        // "/". Elements after the third are ignored.
        if( data == null || data.length <= 1 )
        {
            DrivePlugin.LOGGER.warn( "Corruped Link data " + linkEntry.getPath() );
            return new LinkData( "", "", "/" );
        }
        String targetId = data[0];
        String name = data[1];
        // Two elements are accepted, with the path defaulting to "/".
        String path = data.length > 2 ? data[2] : "/";
        return new LinkData( targetId, name, path );
    }

    /**
     * Immutable holder for the decoded link record; only the target id is exposed.
     */
    public static class LinkData
    {
        private final String targetId;

        private final String name;

        private final String path;

        /**
         * @param targetId
         * @param name
         * @param path
         */
        public LinkData( String targetId, String name, String path )
        {
            this.targetId = targetId;
            this.name = name;
            this.path = path;
        }

        /**
         * @return the targetId
         */
        public String getTargetId()
        {
            return targetId;
        }
    }

    public static boolean hasValidId( final @Nonnull DriveEntry entry )
    {
        return isValidId( entry.getID() );
    }

    public static boolean isValidId( final @Nonnull String id )
    {
        return DriveIDUtils.isID( id );
    }

}
