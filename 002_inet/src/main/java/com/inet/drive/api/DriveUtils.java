package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseListener;
import com.inet.config.LicenseManager;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Lock;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.handler.DefaultDriveTypeHandler;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.UserHomeStore;
import com.inet.drive.server.search.SearchBackend;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for Drive API. You should not use this implementation and instead only use the API directly.
 */
@InternalApi
public class DriveUtils
{
    /**
     * Message support for the server side of the drive.
     */
    public static final I18nMessages MSG = DrivePlugin.MSG_SERVER;

    /**
     * Starts as true and only changes when the license listener registered in initDefaultHandler
     * fires.
     */
    private static boolean licenseValid = true;

    /**
     * Id of the root of the drive.
     */
    public static final String ROOT_ID = "Drive";

    /**
     * Id of the mount root.
     */
    public static final String MOUNT_ROOT_ID = "MountID";

    /**
     * Id of the shared with me root.
     */
    public static final String SHARED_ROOT_ID = "SharedWithMe";

    /**
     * Name of the Home directory for users
     */
    public static final String DIR_NAME_HOME = "Home";

    /**
     * Path of the Home directory
     */
    public static final String DIR_NAME_HOME_PATH = "/" + DIR_NAME_HOME + "/";

    /**
     * The owner of an entry if the file was created by the system and has no owner.
     */
    public static final String SYSTEM_CREATOR = "System";

    private static final List<DriveFileTypeHandler> driveTypeHandlers = new ArrayList<>();

    private static final ThreadLocal<DriveOperation> currentOperation = new ThreadLocal<DriveOperation>();

    /**
     * Drive operation which is currently running in a thread.
     */
    public enum DriveOperation
    {
        /** File copied */
        COPY,
        /** File moved */
        MOVE,
        /** File deleted */
        DELETE,
        /** File/Directory Archived */
        ZIP
    }

    /**
     * Set the drive operation for the current thread.
     * <p>
     * Only one drive operation can be set at a time. So if the thread local operation is already set it will not be
     * overwritten.
     * 
     * @param operation currently running drive operation, if null remove the operation from thread local
     */
    public static void startOperation( @Nullable DriveOperation operation )
    {
        // A null operation clears the slot; this is how the outer caller ends its operation,
        // because a set operation otherwise stays on the thread.
        if( operation == null )
        {
            currentOperation.remove();
        }
        else
        {
            // The first operation wins. After startOperation(MOVE), a later startOperation(DELETE)
            // keeps MOVE until the slot is cleared with null or replaced by replaceOperation.
            if( currentOperation.get() != null )
            {
                DrivePlugin.LOGGER.debug( "Thread contain already a drive operation " + currentOperation.get()
                    + " and cannot overwritten with " + operation );
                return;
            }

            currentOperation.set( operation );
        }
    }

    /**
     * Set the drive operation for the current thread. The method will replace every time the current operation.
     * 
     * @param operation currently running drive operation, if null remove the operation from thread local
     */
    public static void replaceOperation( @Nullable DriveOperation operation )
    {
        if( operation == null )
        {
            currentOperation.remove();
        }
        else
        {
            // Unlike startOperation, this overwrites whatever operation the thread already holds.
            currentOperation.set( operation );
        }
    }

    /**
     * @return a defined operation from thread local or null if no operation is defined
     */
    public static DriveOperation getOperation()
    {
        return currentOperation.get();
    }

    /**
     * Register the license listener and the default handler.
     */
    @SuppressWarnings("deprecation")
    public static void initDefaultHandler()
    {
        LicenseManager.getInstance().addLicenseListener( new LicenseListener()
        {
            @Override
            @SuppressWarnings("deprecation")
            public void licenseChanged( LicenseInfo oldValue )
            {
                // Recovery mode counts as a valid license so the drive stays usable there.
                licenseValid = ConfigKeyParser.hasValidLicenseFor( "drive" ) || ConfigurationManager.isRecoveryMode();
            }
        } );

        // Added to the static list, so each call registers another listener and another default
        // handler.
        driveTypeHandlers.add( new DefaultDriveTypeHandler() );
    }

    /**
     * Check if a valid license for the drive is set.
     * 
     * @return true if the drive license is valid or the current account is the privileged account.
     */
    public static boolean hasValidLicense()
    {
        // The privileged account is allowed even while the license flag is false.
        return licenseValid || UserManager.getInstance().getCurrentUserAccountID() == UserManager.PRIVILEGED_ACCOUNT_ID;
    }

    /**
     * @return A list with all FileTypeHandlers. The first is the default implementation.
     */
    public static List<DriveFileTypeHandler> getDriveTypeHandler()
    {
        // A new list on every call, so callers may modify it. The own handlers come first, so the
        // default handler is at index 0 once initDefaultHandler has run; plugin handlers follow.
        ArrayList<DriveFileTypeHandler> types = new ArrayList<>();
        types.addAll( driveTypeHandlers );
        types.addAll( ServerPluginManager.getInstance().get( DriveFileTypeHandler.class ) );
        return types;
    }

    /**
     * Get the drive home folder for a user.
     *
     * @param user the user
     * @return the home folder ID or null if no home folder is set
     */
    @Nullable
    public static String getHomeFolderID( @Nullable UserAccount user )
    {
        if( user == null )
        {
            return null;
        }
        // Home folders are keyed by the string form of the user ID; a user without an entry gets
        // null.
        Object home = UserHomeStore.getHomeFolders().get( user.getID().toString() );
        return home == null ? null : home.toString();
    }

    /**
     * Marker for the userfield home.
     */
    @Deprecated
    public static final UserField<String> USERFIELD_DRIVE_HOMEFOLDER = new UserField<String>( "driveuserhome" )
    {
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * Resolve the entry for a path or create the missing folders along the path.
     * 
     * @param drive the drive in which the path is resolved
     * @param targetPath Path where entry should be created. It can contain sub folder
     * @return the entry found or created
     * @throws DriveOperationConflictException if the operation failed because the parent is locked by another
     *         operation
     */
    public static DriveEntry getOrCreateChild( @Nonnull Drive drive, @Nonnull String targetPath )
        throws DriveOperationConflictException
    {
        // An existing entry is returned as is, whether it is a folder or a file.
        DriveEntry result = drive.resolve( targetPath );
        if( result != null )
        {
            return result;
        }
        return getOrCreateFolder( null, targetPath );
    }

    /**
     * Split a relative path in its sub path components.
     * 
     * @param path the relative path to split
     * @return array of all sub path
     */
    @Nonnull
    public static String[] splitPath( @Nonnull String path )
    {
        // One leading and one trailing slash are removed before splitting. "/a/b/c/" gives
        // ["a","b","c"], "a//b" gives ["a","","b"], and "" or "/" gives a single empty element.
        if( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }
        if( path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }
        List<String> result = new ArrayList<>();
        int index = 0;
        int lastIndex = 0;
        // lastIndex stays 0 because path is shortened after each segment, so every substring
        // starts at the beginning of the remainder.
        while( ( index = path.indexOf( "/" ) ) >= 0 )
        {
            String p = path.substring( lastIndex, index );
            path = path.substring( index + 1 );
            result.add( p );
        }
        result.add( path );
        return result.toArray( new String[0] );
    }

    /**
     * Follow the path from the given folder and create every folder of the path which does not exist.
     * 
     * @param currentFolder the folder from which the path should followed. If null the drive root is used
     * @param path Path which should exist.
     * @return the created entry for the last element of the path
     * @throws DriveOperationConflictException if the operation failed because the parent is locked by another
     *         operation
     */
    public static DriveEntry getOrCreateFolder( @Nullable DriveEntry currentFolder, @Nonnull String path )
        throws DriveOperationConflictException
    {
        DriveEntry result = currentFolder;
        String[] sublist = splitPath( path );
        // Without a start folder, the first segment is tried as a top-level entry, keeping the
        // leading slash. If it resolves, it becomes the start and is dropped from the list;
        // otherwise the walk starts at the drive root "/". A single-segment path always starts at
        // the root.
        if( currentFolder == null )
        {
            Drive drive = DriveProvider.getDrive();
            if( sublist.length > 1 )
            {
                DriveEntry nextResult = drive.resolve( ( path.startsWith( "/" ) ? "/" : "" ) + sublist[0] );
                if( nextResult != null )
                {
                    result = nextResult;
                    sublist = Arrays.copyOfRange( sublist, 1, sublist.length );
                }
            }
            if( result == null )
            {
                result = drive.resolve( "/" );
            }
        }
        for( int i = 0; i < sublist.length; i++ )
        {
            String find = sublist[i];
            // Once the current entry is not a folder, the remaining segments are skipped and that
            // entry is returned unchanged.
            if( result != null && result.hasFeature( Folder.class ) )
            {
                Lock lock = result.getFeature( Lock.class );
                if( lock == null )
                {
                    result = findOrCreateChildFolder( result, find );
                }
                else
                {
                    // Waits up to 250 for the folder lock. The try-with-resources releases the
                    // lock right after the child is found or created, so only one level is held at
                    // a time.
                    try (ServerLock serverLock = lock.tryLock( 250 ))
                    {
                        if( serverLock == null )
                        {
                            // The lock could not be acquired in time, so the parent is reported as
                            // locked instead of waiting further.
                            throw DriveOperationConflictException.createSingleConflictException( result.getID(),
                                                                                                CONFLICT.locked,
                                                                                                null );
                        }
                        else
                        {
                            result = findOrCreateChildFolder( result, find );
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find one child and if not exits create it.
     * 
     * @param result the parent to resolve in
     * @param find the name of child to find
     * @return the child found or created
     * @throws DriveOperationConflictException if the parent is no longer a folder
     */
    private static DriveEntry findOrCreateChildFolder( @Nonnull DriveEntry result, String find )
        throws DriveOperationConflictException
    {
        boolean found = false;
        // try the server side resolver first
        ServerDrive serverDrive = (ServerDrive)DriveProvider.getDrive();
        // A child found by the server resolver is returned even if it is not a folder.
        DriveEntry foundEntry = serverDrive.resolveChild( result, find );
        if( foundEntry != null )
        {
            return foundEntry;
        }
        // The parent may have stopped being a folder since the caller checked it.
        Folder f = result.getFeature( Folder.class );
        if( f == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( result.getID(),
                                                                                CONFLICT.exception,
                                                                                "The create folder didn't exist anymore." );
        }
        for( DriveEntry child : f.getChildren() )
        {
            if( child.getName().equals( find ) )
            {
                // A same-named child that is not a folder does not match, so a new child with that
                // name is created below.
                if( child.hasFeature( Folder.class ) )
                {
                    result = child;
                    found = true;
                    break;
                }
            }
        }
        if( !found )
        {
            result = f.createChild( find );
        }
        return result;
    }

    /**
     * Resolve or create the folder of the path and add the new data to it. The result of this operation is the new
     * entry returned by {@link Folder#createChild(DataEntry)}.
     * 
     * @param drive the drive in which the path is resolved
     * @param targetPath Path where entry should be created. It can contain sub folder
     * @param data the new data which should added to the folder of path
     * @return the new entry with the added data
     * @throws DriveOperationConflictException if the operation failed because the parent is locked by another
     *         operation
     */
    public static DriveEntry getOrCreateChild( @Nonnull Drive drive,
                                              @Nonnull String targetPath,
                                              @Nonnull DataEntry data )
                                                                       throws DriveOperationConflictException
    {
        // The path is resolved or created first; the data is then added as a child of that entry.
        DriveEntry parent = getOrCreateChild( drive, targetPath );
        if( parent == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( ROOT_ID,
                                                                                CONFLICT.exception,
                                                                                "The parent could be created" );
        }
        // Fails if the resolved entry is not a folder, for example when targetPath names an
        // existing file.
        Folder f = parent.getFeature( DriveEntry.FOLDER );
        if( f == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( parent.getID(),
                                                                                CONFLICT.exception,
                                                                                "The create folder didn't exist anymore." );
        }
        return f.createChild( data );
    }

    /**
     * Return all mount points for the user.
     * 
     * @param drive the instance of the drive
     * @param userID the id from the user to search for mounted folder
     * @return the list with id of all mounted folders.
     */
    public static List<String> getMountsForUser( Drive drive, String userID )
    {
        // The search returns every entry created by the user; only IDs recognized as mount IDs are
        // kept.
        SearchCondition searchCondition = new SearchCondition( MetaData.CREATOR_ID.getKey(),
                                                              SearchTermOperator.Equals,
                                                              userID );
        SearchResult result = drive.search( new SearchCommand( searchCondition ) );
        List<String> list = new ArrayList<>();
        for( SearchResultEntry entry : result.getEntries() )
        {
            if( DriveIDUtils.isMountID( (String)entry.getId() ) )
            {
                list.add( (String)entry.getId() );
            }
        }
        return list;
    }

    /**
     * Get all sub elements.
     *
     * @param entry the element for which the subelements should collected
     * @param drive The drive where the entry is contained
     * @return the entry IDs
     */
    @Nonnull
    public static SubelementInfo getAllSubelements( @Nonnull DriveEntry entry, Drive drive )
    {
        // Entries without the Mount feature get a lazy result that is filled by searches on the
        // path. Mount entries are walked right away. The drive must be a ServerDrive for the lazy
        // case.
        Mount mount = entry.getFeature( Mount.class );
        if( mount == null )
        {
            return new SubelementInfo( ( (ServerDrive)drive ).getSearchBackend(), entry.getID(), entry.getPath() );
        }
        HashSet<String> files = new HashSet<>();
        HashSet<String> folders = new HashSet<>();
        HashSet<String> links = new HashSet<>();
        // A link entry counts as its own link root, so it goes into links rather than folders.
        boolean inLink = entry instanceof LinkDriveEntry;
        if( inLink )
        {
            links.add( entry.getID() );
        }
        getChildrenIDs( entry, files, folders, links, inLink );
        return new SubelementInfo( entry.getID(), entry.getPath(), files, folders, links );
    }

    /**
     * Collect the IDs of files, folders and mounts that are below the given entry, including the entry itself.
     * 
     * @param entry the element for which the subelements should collected
     * @param files the files which already found
     * @param folders the folders which already found
     * @param links the link root folders which already found
     * @param isInLink true if the entry is inside a link
     */
    public static void getChildrenIDs( @Nonnull DriveEntry entry,
                                       HashSet<String> files, HashSet<String> folders, HashSet<String> links,
                                       boolean isInLink )
    {
        // IDs already collected in any set are skipped, so an entry reached twice is neither
        // counted nor walked twice.
        if( folders.contains( entry.getID() ) || files.contains( entry.getID() ) || links.contains( entry.getID() ) )
        {
            return;
        }
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        // A link root found while already inside a link is not collected or descended into.
        if( mount != null && mount.isLinkRoot() && isInLink )
        {
            return;
        }
        // From here isInLink describes only this entry: its direct children are treated as inside
        // a link only when this entry is itself a link root.
        isInLink = mount != null && mount.isLinkRoot();
        Folder childFolder = entry.getFeature( DriveEntry.FOLDER );
        if( childFolder != null )
        {
            if( isInLink )
            {
                links.add( entry.getID() );
            }
            else
            {
                folders.add( entry.getID() );
            }
            for( DriveEntry child : childFolder.getChildren() )
            {
                getChildrenIDs( child, files, folders, links, isInLink );
            }
        }
        else
        {
            // Anything without the Folder feature counts as a file, including the start entry
            // itself.
            files.add( entry.getID() );
        }
    }

    /**
     * Get the message for the information counter "5 entries (3 files, 1 folder and 1 mount.)"
     *
     * @param info the info
     * @return the formated information string
     */
    public static String getMessage( SubelementInfo info )
    {
        // For a lazy info, each count runs its own search, and getMounts runs the folder search
        // again.
        return getMessage( info.getAllEntries().size(), info.getFiles().size(), info.getFolders().size(),
                           info.getMounts().size() );
    }

    /**
     * Get the message for the information counter
     * 
     * @param allEntries number of all entries
     * @param noOfFiles number of files
     * @param noOfFolders number of folders
     * @param noOfLinks number of links
     * @return the message for the information counter "5 entries (3 files, 1 folder and 1 mount.)"
     */
    public static String getMessage( int allEntries, int noOfFiles, int noOfFolders, int noOfLinks )
    {
        // The file, folder and mount counts are formatted on their own and passed as arguments to
        // the "counter.entries" message.
        return DrivePlugin.MSG_SERVER.getMsg( "counter.entries",
                                             allEntries,
                                             DrivePlugin.MSG_SERVER.getMsg( "counter.files", noOfFiles ),
                                             DrivePlugin.MSG_SERVER.getMsg( "counter.folders", noOfFolders ),
                                             DrivePlugin.MSG_SERVER.getMsg( "counter.mounts", noOfLinks ) );
    }

    /**
     * Create simple cache entry.
     * 
     * @param entry the entry object which should signal a data change
     * @param metaKey the metakey which signal the data change
     * @return the simple cache entry
     */
    public static String getCacheEntry( DriveEntry entry, String metaKey )
    {
        return getCacheEntry( entry.getID(), metaKey );
    }

    /**
     * Create simple cache entry.
     *
     * @param entryID the id of an entry object which should signal a data change
     * @param metaKey the metakey which signal the data change
     * @return the simple cache entry
     */
    public static String getCacheEntry( String entryID, String metaKey )
    {
        // Entry "abc" with meta key "size" gives "abc_size".
        return entryID + "_" + metaKey;
    }

    /**
     * Get a search command which search for a path
     *
     * @param searchPath the path to search for, a leading '/' is ignored
     * @return a search command with the path
     */
    public static SearchCommand getSearchCommand( @Nonnull String searchPath )
    {
        AndSearchExpression searchExpression = new AndSearchExpression();
        SearchTermOperator ope = SearchTermOperator.Equals;
        // Only one leading slash is removed, so "/Home/x" is matched as "Home/x".
        if( searchPath.startsWith( "/" ) )
        {
            searchPath = searchPath.substring( 1 );
        }
        // An exact match on the path, not a prefix match.
        searchExpression.add( new SearchCondition( MetaData.PATH.getKey(), ope, searchPath, true ) );
        return new SearchCommand( searchExpression );
    }

    /**
     * Collected subelements for an entry. The content of this object can be loaded later by the search
     */
    public static class SubelementInfo
    {
        private final SearchBackend searchBackend;

        private final String entryID;

        private final String path;

        private HashSet<String> files;

        private HashSet<String> folders;

        private HashSet<String> mounts;

        private boolean complete;

        private HashSet<String> allEntries;

        private SubelementInfo( String entryID,
                                String path,
                                HashSet<String> files,
                                HashSet<String> folders,
                                HashSet<String> mounts )
        {
            // Complete mode never searches, so no backend is kept.
            this.searchBackend = null;
            this.entryID = entryID;
            this.path = path;
            this.files = files;
            this.folders = folders;
            this.mounts = mounts;
            this.complete = true;
            // Sets that share an ID add it only once, so allEntries can be smaller than the sum of
            // the three sets.
            this.allEntries = new HashSet<>();
            this.allEntries.addAll( files );
            this.allEntries.addAll( folders );
            this.allEntries.addAll( mounts );
        }

        /**
         * Lazy mode: complete stays false and the sets stay null until a getter runs.
         */
        private SubelementInfo( SearchBackend searchBackend, String entryID, String path )
        {
            this.searchBackend = searchBackend;
            this.entryID = entryID;
            this.path = path;
        }

        /**
         * Get all files of the entry by search.
         *
         * @return the list with all file ids
         */
        public HashSet<String> getFiles()
        {
            if( isLoaded() )
            {
                return files;
            }
            AndSearchExpression searchCommand = buildPathExpression();
            // Entries that have a file type count as files; the folder search below uses the
            // opposite condition.
            searchCommand.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchTermOperator.Unequals, null ) );
            SearchCommand command = new SearchCommand( searchCommand );
            Set<String> results = searchBackend.getSearchEngine().simpleSearch( command );
            return new HashSet<>( results );
        }

        /**
         * Get all folders of the entry by search.
         *
         * @return the list with all folder ids
         */
        public HashSet<String> getFolders()
        {
            if( isLoaded() )
            {
                return folders;
            }
            AndSearchExpression searchCommand = buildPathExpression();
            searchCommand.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchTermOperator.Equals, null ) );
            SearchCommand command = new SearchCommand( searchCommand );
            Set<String> results = searchBackend.getSearchEngine().simpleSearch( command );
            return new HashSet<>( results );
        }

        /**
         * Get all mounts of the entry by search.
         *
         * @return the list with all mount root ids.
         */
        public HashSet<String> getMounts()
        {
            if( isLoaded() )
            {
                return mounts;
            }
            // Rebuilt from a folder search on every call while not loaded; assigning the field
            // does not switch the object to loaded.
            mounts = new HashSet<>();
            for( String folderID : getFolders() )
            {
                if( DriveIDUtils.isMountID( folderID ) )
                {
                    mounts.add( folderID );
                }
            }
            return mounts;
        }

        /**
         * Return true if the entries already loaded.
         * 
         * @return true if the entries already loaded
         */
        public boolean isLoaded()
        {
            return complete;
        }

        /**
         * Get all entries of the entry by search.
         *
         * @return the list with all entry ids
         */
        public HashSet<String> getAllEntries()
        {
            if( isLoaded() )
            {
                return allEntries;
            }
            SearchCommand command = new SearchCommand( buildPathExpression() );
            Set<String> results = searchBackend.getSearchEngine().simpleSearch( command );
            return new HashSet<>( results );
        }

        private AndSearchExpression buildPathExpression()
        {
            AndSearchExpression searchCommand = new AndSearchExpression();
            // A StartsWith match on the path without its leading slash, so the entry itself and
            // everything below it are returned.
            searchCommand.add( new SearchCondition( MetaData.PATH.getKey(),
                                                    SearchTermOperator.StartsWith,
                                                    path.indexOf( '/' ) == 0 ? path.substring( 1 ) : path,
                                                    true ) );
            return searchCommand;
        }
    }
}
