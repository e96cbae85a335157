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
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.server.handler.ImageFileTypeHandler;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.PersistentRootFolder;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Api for global important functions for drive.
 * 
 */
@InternalApi
@SuppressWarnings("javadoc")
public class DriveUtils
{

    /**
     * This is the same bundle as DrivePlugin.MSG_SERVER, which getMessage uses directly.
     */
    public static final I18nMessages MSG = DrivePlugin.MSG_SERVER;

    /**
     * If true a valid license for drive was found
     */
    private static boolean VALID_LICENSE = true;

    /**
     * The persistence root folder ID.
     */
    public final static String ROOT_ID = "Drive";

    /**
     * The mount root folder ID.
     */
    public final static String MOUNT_ROOT_ID = "MountID";

    /**
     * The shared with me root folder ID.
     */
    public final static String SHARED_ROOT_ID = "SharedWithMe";

    public final static String DIR_NAME_HOME  = "Home";
    public final static String DIR_NAME_HOME_PATH = "/" + DIR_NAME_HOME + "/";

    /**
     * System identifier for entries that are created by the system, eg the home folders.
     */
    public final static String SYSTEM_CREATOR = "System";

    /**
     * This holds only the built-in handlers. Plugin handlers are added per call in
     * getDriveTypeHandler.
     */
    private final static List<DriveFileTypeHandler> driveTypeHandlers = new ArrayList<>();

    /**
     * The value stays on the thread until it is cleared with startOperation(null) or
     * replaceOperation(null). On pooled threads a forgotten value leaks into later tasks.
     */
    private static final ThreadLocal<OperationType> currentOperation = new ThreadLocal<>();

    /**
     * The Operation modus for this thread.
     */
    public static enum OperationType
    {
        /**
         * The thread is used to copy elements
         */
        COPY,
        /**
         * The thread is used to move elements
         */
        MOVE,
        /**
         * The thread is used to delete elements
         */
        DELETE,
        /**
         * The thread is used to zip elements;
         */
        ZIP;
    }

    /**
     * Start an operation of the specified type for this thread. If an operation was set in this thread the
     * operation was not set.
     * 
     * @param operationType the operation type that is now active
     */
    public static void startOperation( @Nullable OperationType operationType )
    {
        // Null always clears, even when another operation is set.
        if( operationType == null )
        {
            currentOperation.remove();
            return;
        }
        // The first operation wins. A nested start keeps the outer type and only logs at debug
        // level.
        if( currentOperation.get() != null )
        {
            DrivePlugin.LOGGER.debug( "Thread contain already a drive operation " + currentOperation.get() +
                                      " and cannot overwritten with " + operationType );
            return;
        }
        currentOperation.set( operationType );
    }

    /**
     * Replace an already set {@link OperationType}. After calling this method the new value is set. 
     * 
     * @param operationType the value to set, or null for unset it.
     */
    public static void replaceOperation( @Nullable OperationType operationType )
    {
        // Unlike startOperation, this overwrites any existing value.
        if( operationType == null )
        {
            currentOperation.remove();
            return;
        }
        currentOperation.set( operationType );
    }

    /**
     * @return the current operation
     */
    public static OperationType getOperation()
    {
        return currentOperation.get();
    }

    /**
     * Initialize the default handler
     */
    public static void initDefaultHandler()
    {
        // The flag changes only when a license event arrives, so it stays true until the first
        // event. Recovery mode counts as licensed.
        LicenseManager.getInstance().addLicenseListener( new LicenseListener()
        {
            @Override
            public void licenseChanged( LicenseInfo license )
            {
                VALID_LICENSE = ConfigKeyParser.hasValidLicenseFor( "drive" ) || ConfigurationManager.isRecoveryMode();
            }
        } );
        // Each call adds another listener and another image handler, so this must run only once.
        driveTypeHandlers.add( new ImageFileTypeHandler() );
    }

    /**
     * Check if we have a valid license
     * @return true if a valid license was found
     */
    public static boolean hasValidLicense()
    {
        // The privileged account passes even without a valid license.
        return VALID_LICENSE || UserManager.getInstance().getCurrentUserAccountID() == UserManager.PRIVILEGED_ACCOUNT_ID;
    }

    /**
     *
     * @return the list of handlers that are registered in this system
     */
    public static List<DriveFileTypeHandler> getDriveTypeHandler()
    {
        // A new list is built on each call, with built-in handlers first and plugin handlers after
        // them. Changing the result does not affect the registry.
        ArrayList<DriveFileTypeHandler> list = new ArrayList<>();
        list.addAll( driveTypeHandlers );
        list.addAll( ServerPluginManager.getInstance().get( DriveFileTypeHandler.class ) );
        return list;
    }

    /**
     * Get the current home folder if available
     *
     * @param account to get the home
     * @return the guid or null if not defined
     */
    public static @Nullable String getHomeFolderID( @Nullable UserAccount account )
    {
        if( account == null )
        {
            return null;
        }
        // The map is keyed by the account ID as a string, and its value is returned through
        // toString.
        Object id = PersistentRootFolder.getUserHomeFolderMap().get( account.getID().toString() );
        return id == null ? null : id.toString();
    }

    /**
     * Changes to this value are excluded from change logging.
     */
    @Deprecated
    public static final UserField<String> USERFIELD_DRIVE_HOMEFOLDER = new UserField<>( "driveuserhome" )
    {
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };


    /**
     * Resolve the path in the drive or create the folders of the path.
     * 
     * @param drive the drive
     * @param path the path of the entry
     * @return the existing or created entry
     * @throws DriveOperationConflictException if a folder is locked or could not be created
     */
    public static DriveEntry getOrCreateChild( @Nonnull Drive drive, @Nonnull String path ) throws DriveOperationConflictException
    {
        // Folders are created only when nothing exists at the path yet.
        DriveEntry entry = drive.resolve( path );
        if( entry != null )
        {
            return entry;
        }
        return getOrCreateFolder( null, path );
    }

    /**
     * Split the path into parts.
     * 
     * @param pathDef the path to split
     * @return the splited path
     */
    public static @Nonnull String[] splitPath( @Nonnull String pathDef )
    {
        // Only one leading and one trailing slash are removed. "/Home/a/b/" gives [Home, a, b],
        // "a//b" gives [a, "", b], and "" or "/" gives [""].
        String path = pathDef;
        // ignore first / as we want relative to drive
        if( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }
        if( path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }

        List<String> list = new ArrayList<>();
        int lastIndex = 0;
        int index = 0;
        // lastIndex stays 0 because path is cut after every slash.
        while( (index = path.indexOf( "/" )) >= 0 )
        {
            String child = path.substring( lastIndex, index );
            path = path.substring( index + 1 );
            list.add( child );
        }
        // Add the last child
        list.add( path );
        return list.toArray( new String[0] );
    }

    /**
     * Get or create the folder and all sub folders.
     *
     * @param startFolder the folder to start
     * @param path the sub path that should be used. It is relative to the start folder.
     * @return the folder entry for the path.
     * @throws DriveOperationConflictException if a folder is locked or could not be created
     */
    public static DriveEntry getOrCreateFolder( @Nullable DriveEntry startFolder, @Nonnull String path )
        throws DriveOperationConflictException
    {
        String[] pathSplit = splitPath( path );

        if( startFolder == null )
        {
            Drive drive = DriveHolder.getDrive();
            // With more than one segment, the first one is resolved on its own so a top-level
            // entry such as a mount root becomes the start. A leading slash in the input is kept
            // for that lookup.
            if( pathSplit.length > 1 )
            {
                // instead of the root drive folder check the root mount entry
                DriveEntry firstEntry =
                                      drive.resolve( (path.startsWith( "/" ) ? "/" : "") + pathSplit[0] );
                if( firstEntry != null )
                {
                    startFolder = firstEntry;
                    pathSplit = Arrays.copyOfRange( pathSplit, 1, pathSplit.length );
                }
            }
            if( startFolder == null )
            {
                // If no start folder is found, the drive root is used.
                startFolder = drive.resolve( "/" );
            }
        }
        for( int i = 0; i < pathSplit.length; i++ )
        {
            String child = pathSplit[i];
            // Segments are only processed while the current entry is a folder. Otherwise the entry
            // reached so far is returned.
            if( startFolder != null && startFolder.hasFeature( Folder.class ) )
            {
                Lock lock = startFolder.getFeature( Lock.class );
                if( lock != null )
                {
                    // This waits at most 250 ms. A null resource is allowed in try-with-resources
                    // and is not closed. The lock covers only the lookup or creation of this one
                    // child and is released before descending.
                    try (ServerLock locking = lock.tryLock( 250 /* quarter second*/ ))
                    {
                        if( locking == null )
                        {
                            // Contention is reported as a locked conflict instead of waiting
                            // longer.
                            throw DriveOperationConflictException.createSingleConflictException( startFolder.getID(),
                                                                                                CONFLICT.locked,
                                                                                                null  );
                        }
                        startFolder = findOrCreateChild( startFolder, child );
                    }
                }
                else
                {
                    startFolder = findOrCreateChild( startFolder, child );
                }
            }
        }
        return startFolder;
    }

    /**
     * Find the child folder with the given name or create it.
     */
    private static DriveEntry findOrCreateChild( @Nonnull DriveEntry file, String childName ) throws DriveOperationConflictException
    {
        boolean exist = false;
        // An existing child resolved by name is returned without scanning the folder.
        DriveEntry childEntry = ((ServerDrive)DriveHolder.getDrive()).resolveRelative( file, childName );
        if( childEntry != null )
        {
            return childEntry;
        }
        final Folder feature = file.getFeature( Folder.class );
        if( feature == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( file.getID(),
                                                                                CONFLICT.exception,
                                                                                "The create folder didn't exist anymore."  );
        }
        List<DriveEntry> childs = feature.getChildren();
        for( DriveEntry d : childs )
        {
            // Only folders match, so a file with the same name leads to createChild with that
            // name.
            if( d.getName().equals( childName ) && d.hasFeature( Folder.class ) )
            {
                childEntry = d;
                exist = true;
                break;
            }
        }
        if( !exist )
        {
            childEntry = feature.createChild( childName );
        }
        return childEntry;
    }

    /**
     * If the entry has folder feature get or create a child with the name of the data entry.
     * 
     * @param path path of the entry where the given data entry is
     * @param data get entry in the path with equal name to a given DataEntry
     * @return the drive entry
     * @throws DriveOperationConflictException if the target folder do not exist and could not be created
     */
    public static DriveEntry getOrCreateChild( @Nonnull Drive drive, @Nonnull String path, @Nonnull DataEntry data )
        throws DriveOperationConflictException
    {
        // An existing entry is returned as it is, whatever its type.
        final DriveEntry file = drive.resolve( path + "/" + data.getName() );
        if( file != null )
        {
            return file;
        }
        // Missing parent folders are created here.
        final DriveEntry parentDrive = getOrCreateChild( drive, path );
        if( parentDrive == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( ROOT_ID,
                                                                                CONFLICT.exception,
                                                                                "The parent could be created" );
        }
        DriveEntry parentEntry = parentDrive;

        final Folder feature = parentEntry.getFeature( DriveEntry.FOLDER );
        if( feature == null )
        {
            throw DriveOperationConflictException.createSingleConflictException( parentEntry.getID(),
                                                                                CONFLICT.exception,
                                                                                "The create folder didn't exist anymore."  );
        }
        return feature.createChild( data );
    }

    /**
     * Find all mounts for a user that have metadata MetaData.CREATOR_ID set to userID
     *
     * @param issuerID the user that has the mount
     * @return a List of the IDs of the mounts.
     */
    public static List<String> getMountsForUser( Drive drive, String issuerID )
    {
        // The search returns every entry with this creator. Only mount IDs are kept.
        SearchCondition search = new SearchCondition( MetaData.CREATOR_ID.getKey(), SearchTermOperator.Equals, issuerID );
        SearchResult<String> searchResult = drive.search( new SearchCommand( search ) );
        List<String> result = new ArrayList<>();
        for( SearchResultEntry<String> re : searchResult.getEntries() )
        {
            if( DriveIDUtils.isMountID( re.getId() ) )
            {
                result.add( re.getId() );
            }
        }
        return result;
    }

    /**
     * Get all Drive entries below the given DriveEntry. Without a mount feature the search index is used, otherwise
     * the entry tree is walked.
     *
     * @param entry the drive entry who children should loaded
     * @param drive the drive
     * @return all drive entries
     */
    public static @Nonnull Subelements getAllSubelements( @Nonnull DriveEntry entry, @Nonnull Drive drive )
    {
        return getAllSubelements( entry, drive, null );
    }

    /**
     * Same as {@link #getAllSubelements(com.inet.drive.api.DriveEntry, com.inet.drive.api.Drive)} but with a progress
     * listener.
     * 
     * @return the result
     */
    public static @Nonnull Subelements getAllSubelements( @Nonnull DriveEntry entry,
                                                          @Nonnull Drive drive,
                                                          @Nullable OperationProgressListener progressListener )
    {
        // Without a mount, the result is lazy: each getter queries the search index again.
        if( entry.getFeature( Mount.class ) == null )
        {
            DriveSearchIndex searchObserver =  ((ServerDrive)drive).getSearchObserver();
            return new Subelements( searchObserver, entry.getID(), entry.getPath() );
        }

        HashSet<String> folders = new HashSet<>();
        HashSet<String> files = new HashSet<>();
        HashSet<String> mounts = new HashSet<>();
        boolean isInLink = entry instanceof LinkDriveEntry;
        if( isInLink )
        {
            mounts.add( entry.getID() );
        }
        getChildrenIDs( entry, files, folders, mounts, isInLink, progressListener );
        return new Subelements( entry.getID(), entry.getPath(), files, folders, mounts );
    }

    public static void getChildrenIDs( @Nonnull DriveEntry entry,
                                       HashSet<String> files,
                                       HashSet<String> folders,
                                       HashSet<String> mounts,
                                       boolean isInLink,
                                       @Nullable OperationProgressListener progressListener )
    {
        // An explicit stack instead of recursion keeps deep trees from exhausting the call stack.
        Stack<PendingEntry> stack = new Stack<>();
        stack.push( new PendingEntry( entry, isInLink ) );
        long size = 0;
        long counter = 0;
        while( !stack.isEmpty() )
        {
            PendingEntry next = stack.pop();

            DriveEntry subEntry = next.entry;
            boolean isInLinkFile = next.isInLink;

            // IDs already recorded are skipped, so an entry reachable twice is counted once and
            // loops end.
            if( files.contains( subEntry.getID() )
                || folders.contains( subEntry.getID() )
                || mounts.contains( subEntry.getID() ) )
            {
                continue;
            }

            Mount mnt = subEntry.getFeature( DriveEntry.MOUNT );
            // A link root reached from inside a link is not descended.
            if( mnt != null && mnt.isLinkRoot() && isInLinkFile )
            {
                // a link root inside another link is skipped
                continue;
            }
            boolean isLinkRoot = mnt != null && mnt.isLinkRoot();
            // The counter includes folders, not only files.
            counter++;
            Folder subFolder = subEntry.getFeature( DriveEntry.FOLDER );
            if( subFolder != null )
            {
                if( isLinkRoot )
                {
                    mounts.add( subEntry.getID() );
                }
                else
                {
                    folders.add( subEntry.getID() );
                }
                List<DriveEntry> children = subFolder.getChildren();
                // Children are pushed in reverse so they are popped in listing order.
                for( int i = children.size() - 1; i >= 0; i-- )
                {
                    // A child is flagged only when its direct parent is a link root.
                    stack.push( new PendingEntry( children.get( i ), isLinkRoot ) );
                }
            }
            else
            {
                // Only files add to the size, and a missing SIZE counts as 0.
                Number number = subEntry.getMetaData( MetaData.SIZE );
                if( number != null )
                {
                    size += number.longValue();
                }
                files.add( subEntry.getID() );
            }
            if( progressListener != null )
            {
                // The cast wraps past Integer.MAX_VALUE. Progress is reported for every visited
                // entry.
                progressListener.collectElements( (int)counter, size, subEntry.getName() );
            }
        }
    }

    /**
     * An pending entry in the stack
     */
    private static class PendingEntry
    {
        private final boolean isInLink;

        private final DriveEntry entry;

        PendingEntry( DriveEntry entry, boolean isInLink )
        {
            this.entry = entry;
            this.isInLink = isInLink;
        }
    }

    /**
     * Get a user message to inform amount of files and folders.
     *
     * @param subelements the elements
     * @return the message
     */
    public static String getMessage( Subelements subelements )
    {
        return getMessage( subelements.getAllEntries().size(),
                           subelements.getFiles().size(),
                           subelements.getFolders().size(),
                           subelements.getMounts().size() );
    }

    /**
     * Convenience method.
     *
     * @param all all entries
     * @return the message
     * @see #getMessage(com.inet.drive.api.DriveUtils.Subelements)
     */
    public static String getMessage( int all, int files, int folders, int mounts )
    {
        // The total is passed together with three already formatted sub-messages for files,
        // folders and mounts.
        return DrivePlugin.MSG_SERVER.getMsg( "counter.entries",
                                              all,
                                              DrivePlugin.MSG_SERVER.getMsg( "counter.files", files ),
                                              DrivePlugin.MSG_SERVER.getMsg( "counter.folders", folders ),
                                              DrivePlugin.MSG_SERVER.getMsg( "counter.mounts", mounts ) );
    }

    /**
     * Convinience method
     *
     * @return the cache entry key
     */
    public static String getCacheEntry( DriveEntry entry, String key )
    {
        return getCacheEntry( entry.getID(), key );
    }

    /**
     * Convinience method
     *
     * @return the cache entry key
     */
    public static String getCacheEntry( String entryId, String key )
    {
        // For example, entry "abc" and key "thumb" give "abc_thumb".
        return entryId + "_" + key;
    }

    /**
     * Create a search command for the entries with exactly the given path.
     *
     * @param path the path
     * @return the search command
     */
    public static SearchCommand getSearchCommand( @Nonnull String path )
    {
        AndSearchExpression search = new AndSearchExpression();
        SearchTermOperator operator = SearchTermOperator.Equals;
        // The leading slash is removed to match the form used by the path conditions here. Equals
        // matches the exact path only.
        if( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }
        search.add( new SearchCondition( MetaData.PATH.getKey(), operator, path, true ) );
        return new SearchCommand( search );
    }

    /**
     * This helper class contains all entries for a parent drive entry.
     */
    public static class Subelements
    {
        /**
         * This is null in complete objects.
         */
        private final DriveSearchIndex search;

        private final String entryID;
        private final String path;

        /**
         * These are null in incomplete objects, where the getters query the index instead.
         */
        private HashSet<String> files;
        private HashSet<String> folders;
        private HashSet<String> mounts;
        private boolean complete;
        private HashSet<String> allEntries;

        /**
         * Create an incomplete object. It has a search entry to ask for the stored entries.
         */
        private Subelements( DriveSearchIndex search, String id, String path )
        {
            // Each getter in an incomplete object runs a search on every call and returns a new
            // set.
            super();
            this.search = search;
            entryID = id;
            this.path = path;
        }

        /**
         * Create a complete object. All information is already set by the objects
         */
        private Subelements(String id, String path, HashSet<String> files, HashSet<String> folders, HashSet<String> mounts )
        {
            // The sets are stored by reference and returned directly, so changes by callers are
            // visible here.
            super();
            this.search = null;
            this.complete = true;
            entryID = id;
            this.path = path;
            this.files = files;
            this.folders = folders;
            this.mounts = mounts;
            // This is the union of the three sets, so an ID present in several of them appears
            // once.
            allEntries = new HashSet<>();
            allEntries.addAll( files );
            allEntries.addAll( this.folders );
            allEntries.addAll( this.mounts );
        }

        /**
         * Gets the files
         *
         * @return the files, if the entry is complete than all information are loaded
         */
        public HashSet<String> getFiles()
        {
            if( isComplete() )
            {
                return files;
            }
            else
            {
                AndSearchExpression pathExpression = createPathSearch();
                // An entry with a FILETYPE counts as a file.
                pathExpression.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchTermOperator.Unequals, null ) );
                SearchCommand search = new SearchCommand( pathExpression );
                Set<String> entries = this.search.getSearchEngine().simpleSearch( search );
                return new HashSet<>(entries);
            }
        }

        /**
         * Gets the folders
         *
         * @return the folders, if the entry is complete than all information are loaded
         */
        public HashSet<String> getFolders()
        {
            if( isComplete() )
            {
                return folders;
            }
            else
            {
                AndSearchExpression childExpression = createPathSearch();
                // An entry without a FILETYPE counts as a folder.
                childExpression.add( new SearchCondition( MetaData.FILETYPE.getKey(), SearchTermOperator.Equals, null ) );
                SearchCommand search = new SearchCommand( childExpression );
                Set<String> entries = this.search.getSearchEngine().simpleSearch( search );
                return new HashSet<>(entries);
            }
        }

        /**
         * Gets the mounts
         *
         * @return the mounts, if the entry is complete than all information are loaded
         */
        public HashSet<String> getMounts()
        {
            if( isComplete() )
            {
                return mounts;
            }
            else
            {
                AndSearchExpression childExpression = createPathSearch();
                // Entries with LINK_INDESCRIPTIONID count as mounts.
                childExpression.add( new SearchCondition( "LINK_INDESCRIPTIONID", SearchTermOperator.Unequals, null ) );
                SearchCommand search = new SearchCommand( childExpression );
                Set<String> entries = this.search.getSearchEngine().simpleSearch( search );
                HashSet<String> result = new HashSet<>( entries );
                // For the drive root, the root of every registered mount is added to the search
                // result.
                if( DriveUtils.ROOT_ID.equals( entryID ) )
                {
                    for( MountDescription mount : MountManager.getInstance().getAllMountDescriptions() )
                    {
                        result.add( mount.getRoot().getID() );
                    }
                }
                return result;
            }
        }

        public boolean isComplete()
        {
            return complete;
        }

        public HashSet<String> getAllEntries()
        {
            if( isComplete() )
            {
                return allEntries;
            }
            else
            {
                SearchCommand search = new SearchCommand( createPathSearch() );
                Set<String> entries = this.search.getSearchEngine().simpleSearch( search );
                return new HashSet<>(entries);
            }
        }

        private AndSearchExpression createPathSearch()
        {
            AndSearchExpression allExpression = new AndSearchExpression();
            // This matches by prefix, so descendants at any depth are included. The leading slash
            // is removed.
            allExpression.add( new SearchCondition( MetaData.PATH.getKey(),
                                                    SearchTermOperator.StartsWith,
                                                    path.indexOf( '/' ) == 0 ? path.substring( 1 ) : path,
                                                    true ) );
            return allExpression;
        }
    }

}
