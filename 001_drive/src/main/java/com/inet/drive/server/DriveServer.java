/*
 * Implements the drive: it resolves paths and IDs to entries below a persistence-backed root,
 * below the current user's mount roots or through persistence links, and it moves or copies lists
 * of entries with conflict handling. Resolution checks the license and drive permission first,
 * then tries ID forms, an entry cache, a search-index lookup by path and finally a folder walk one
 * name at a time. Move and copy first call findConflicts and throw a non-final
 * DriveOperationConflictException, so the caller can resend with resolutions keyed by entry ID
 * (skip, rename or overwrite). Problems during the actual work are collected per entry and thrown
 * together as final. Events go to local observers, either on the calling thread or on the common
 * fork-join pool, and are broadcast through persistence tagged with this instance's GUID so each
 * node ignores its own echoes; a cache observer registered first keeps the metadata and entry
 * caches current.
 */
package com.inet.drive.server;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.LockException;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.PersistenceCloudEvent;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.LinkFeature;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permissions;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.api.mount.LazyDriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.linked.LinkedDriveEntry;
import com.inet.drive.server.persistence.DrivePermissionChecker;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.LinkDriveEntry2;
import com.inet.drive.server.persistence.PersistenceDriveEntry;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.server.search.ReindexListener;
import com.inet.drive.server.utils.FileNameUniquifier;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The actual {@link Drive} implementation. The cluster eventing is done via the persistence storage. Events are sent with
 * {@link Persistence#sendEvent(PersistenceCloudEvent)}. Every instance creates a unique ID which is sent with every change event, so
 * that the own sent events can be filtered when they are received again.
 */
public class DriveServer implements Drive, PersistenceListener<PersistenceCloudEvent>
{

    /**
     * Lazily built by getRoot and cleared by reset; it wraps the persistence record named RootID,
     * which is also the ID that resolve and resolveID map to the root.
     */
    private PersistenceDriveEntry rootEntry;

    /**
     * Virtual entry whose Folder children are the roots of the current user's mounts; resolvePath
     * searches it only after the drive root gives no match, and getRoots lists its children as the
     * MOUNTS roots.
     */
    private DriveEntry mountsRoot = new MountRootEntry();

    /**
     * Answers permission questions for resolution, move, copy and search, and is also registered
     * as an observer; reset swaps it for a new instance and re-registers that one.
     */
    private DrivePermissionChecker permissionChecker;

    /**
     * Copy-on-write list: addObserver and removeObserver build a new unmodifiable list under the
     * instance lock and replace the field. dispatchEvent and notifyLocalObservers therefore
     * iterate a snapshot without locking, and an observer added during a dispatch only sees later
     * events.
     */
    private List<DriveObserver> observers = Collections.unmodifiableList( new ArrayList<>() );

    /**
     * Set through setSearchEngine, or fetched from DriveSearchIndex.getInstance on first use in
     * getSearchEngine; it is also registered as an observer but is left out of events received
     * from other cluster nodes.
     */
    private DriveSearchIndex searchEngine;

    /**
     * Attached to the result listeners of the current search engine, and moved along when
     * setSearchEngine swaps engines.
     */
    private ReindexListener searchListener = new ReindexListener();

    /**
     * Holds metadata values under keys built by DriveUtils.getCacheEntry from an entry ID and a
     * meta key; CacheObserver stores new values and removes cleared or deleted ones, and reset
     * replaces the whole map.
     */
    private MemoryStoreMap<String, Object> metaDataCache = new MemoryStoreMap<>( 30000, true );

    /**
     * Maps plain IDs, and the compound IDs that resolveID caches for mount and link entries, to
     * entry objects; loadEntry and resolveID fill it, a REMOVED event drops the key equal to the
     * removed ID, and reset replaces the map.
     */
    private MemoryStoreMap<String, DriveEntry> entryCache = new MemoryStoreMap<>( 30000, true );

    /**
     * Sent with every cloud event from notifyObservers; handleCloudEvent drops any received event
     * carrying this same ID, which is how an instance ignores its own broadcasts.
     */
    private GUID persistenceID = GUID.generateNew();

    /**
     * Number of asynchronous observer calls submitted by dispatchEvent that have not finished yet;
     * it is incremented before submission and decremented in the task's finally block, so a
     * failing observer is still counted down.
     */
    private final AtomicInteger pendingEvents = new AtomicInteger();

    /**
     * Reset all caches.
     */
    public void reset()
    {
        // The caches and the permission checker are replaced, and a new persistence ID is
        // generated. The old permission checker is replaced by the new one in the observer list,
        // and the other observers stay registered.
        rootEntry = null;
        metaDataCache = new MemoryStoreMap<>( 30000, true );
        entryCache = new MemoryStoreMap<>( 30000, true );
        // Removal has to happen before the field is reassigned, because afterwards nothing refers
        // to the old checker and it would stay in the observer list next to the new one.
        removeObserver( permissionChecker );
        permissionChecker = new DrivePermissionChecker( this );
        // With a fresh ID, events sent under the old ID no longer match, so if they come back
        // through persistence they are handled like events of another node.
        persistenceID = GUID.generateNew();
        addObserver( permissionChecker );
    }

    @Override
    public PermissionChecker getPermissionChecker()
    {
        return permissionChecker;
    }

    /**
     * Get the metadata cache
     * 
     * @return map
     */
    public MemoryStoreMap<String, Object> getMetaDataCache()
    {
        // Returns the live map; reset later replaces the field, and a caller holding the old
        // reference keeps working on the old map.
        return metaDataCache;
    }

    /**
     * Create a new instance of the drive server
     */
    public DriveServer()
    {
        // The checker needs this instance, so it is created here rather than in a field
        // initializer. CacheObserver is added first so it heads the observer list and, being
        // synchronous, updates the caches before the checker and later observers are called.
        permissionChecker = new DrivePermissionChecker( this );
        addObserver( new CacheObserver() );
        addObserver( permissionChecker );
    }

    /**
     * Set indexengine for this driveserver instance
     * 
     * @param engine an index engine
     */
    public void setSearchEngine( DriveSearchIndex engine )
    {
        // The previous engine is detached from both the observer list and its result listeners
        // before switching; passing null only detaches and leaves the field empty until
        // getSearchEngine fetches an engine again.
        if( searchEngine != null )
        {
            removeObserver( searchEngine );
            searchEngine.getSearchEngine().removeSearchResultListener( searchListener );
        }
        searchEngine = engine;
        if( engine != null )
        {
            searchEngine.getSearchEngine().addSearchResultListener( searchListener );
            addObserver( engine );
        }
    }

    /**
     * Get the index engine
     * 
     * @return the current index engine or null
     */
    public DriveSearchIndex getSearchEngine()
    {
        if( searchEngine == null )
        {
            // If getInstance returns null the field stays null and the lookup is repeated on the
            // next call.
            setSearchEngine( DriveSearchIndex.getInstance() );
        }

        return searchEngine;
    }

    private DriveEntry getRoot()
    {
        if( rootEntry == null )
        {
            // The persistent root record is created on first use when /drive/RootID is missing;
            // the in-memory wrapper is then built by ID and kept until reset.
            if( !Persistence.getRecoveryEnabledInstance().resolve( "/drive/RootID" ).exists() )
            {
                PersistenceDriveEntry.createRootEntry( this );
            }
            rootEntry = new PersistenceDriveEntry( "RootID", this );
        }
        return rootEntry;
    }

    @Override
    @Nullable
    public DriveEntry resolve( @Nullable String pathOrID )
    {
        // A missing license throws, while a caller without the drive permission gets null, the
        // same answer as for an entry that does not exist.
        if( !DriveUtils.hasValidLicense() )
        {
            throw new AccessForbiddenException( DrivePlugin.MSG_SERVER.getMsg( "drive.invalid.license" ) );
        }
        if( SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) == false )
        {
            return null;
        }

        // Null, blank, a slash with surrounding spaces such as " / ", and the literal RootID all
        // mean the drive root; only the slash test trims the input.
        if( pathOrID == null || pathOrID.isBlank() || pathOrID.trim().equals( "/" ) || pathOrID.equals( "RootID" ) )
        {
            return getRoot();
        }

        long time = System.currentTimeMillis();
        DriveEntry resolveID;
        // A leading slash selects path resolution; anything else is treated as an ID, which may be
        // compound or followed by a relative path.
        if( pathOrID.startsWith( "/" ) )
        {
            resolveID = resolvePath( pathOrID );
        }
        else
        {
            resolveID = resolveID( pathOrID );
        }

        // Elapsed milliseconds; a lookup slower than 500 ms only produces a warning, and the
        // result is still returned.
        time = System.currentTimeMillis() - time;
        if( time > 500 )
        {
            DrivePlugin.LOGGER.warn( "Resolving the entry with " + pathOrID + " takes too long. " + time );
        }

        return resolveID;
    }

    @Override
    @Nullable
    public DriveEntry resolve( @Nullable Path path )
    {

        // Windows separators become forward slashes, so a path such as \docs\a.txt is resolved as
        // /docs/a.txt below the drive root or the mount roots.
        return resolvePath( path.toString().replace( '\\', '/' ) );
    }

    @Nonnull
    @Override
    public Map<Drive.ROOT_TYPES, List<DriveEntry>> getRoots()
    {
        // The map has exactly three keys: DRIVE with the single root from resolve, MOUNTS with the
        // current user's mount roots from mountsRoot, and SHARED, which this method leaves as an
        // empty list.
        Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = new HashMap<>();
        List<DriveEntry> driveRoot = new ArrayList<>();
        driveRoot.add( resolve( "RootID" ) );
        roots.put( ROOT_TYPES.DRIVE, driveRoot );

        Folder mountRootFolder = mountsRoot.getFeature( Folder.class );
        List<DriveEntry> children = mountRootFolder.getChildren();
        roots.put( ROOT_TYPES.MOUNTS, children );

        ArrayList<DriveEntry> sharedRoot = new ArrayList<>();
        roots.put( ROOT_TYPES.SHARED, sharedRoot );

        return roots;
    }

    /**
     * Take a path and resolve the object represented by this path, first below the drive root and then below the mount roots.
     *
     * @param path the token path
     * @return the entry or null if not avaliable
     */
    public DriveEntry resolvePath( String path )
    {
        // The drive root is searched first, so when the same path exists below the drive root and
        // below a mount root, the drive root entry is returned.
        DriveEntry entry = null;
        entry = resolveRelative( getRoot(), path );
        if( entry == null )
        {
            entry = resolveRelative( mountsRoot, path );
        }
        return entry;
    }

    /**
     * @param entry the start entry, to which the path should refer to
     * @param path the path as string or an ID
     * @return The successfull founded Drive entry or null, if the path not valid
     */
    public DriveEntry resolveRelative( DriveEntry entry, String path )
    {
        // An empty or blank path addresses the start entry itself.
        if( path.isEmpty() || path.isBlank() )
        {
            return entry;
        }

        // An ID is accepted only when the entry it names lies at or below the start entry, judged
        // by a string prefix test on the two paths; otherwise the text is still tried as a path by
        // the steps below. The resolve call includes the license and drive permission checks.
        if( DriveIDUtils.isID( path ) )
        {
            DriveEntry idEntry = resolve( path );
            if( idEntry != null && idEntry.getPath().startsWith( entry.getPath() ) )
            {
                return idEntry;
            }
        }

        // For an entry whose extension is MountRoot, the whole path is resolved inside the mount
        // description and the hit is wrapped in a LinkedDriveEntry anchored at that mount entry; a
        // miss falls through to the generic steps.
        if( "MountRoot".equals( entry.getExtensionName() ) )
        {
            // special mount root, resolve the path inside of the mount
            Mount mount = entry.getFeature( DriveEntry.MOUNT );
            if( mount != null )
            {
                DriveEntry mountRoot = mount.getDescription().resolve( entry, "/", path );
                if( mountRoot != null && mountRoot.exists() )
                {
                    return new LinkedDriveEntry( entry, mount.getDescription(), this, "/", mountRoot.getPath() );
                }
            }
        }
        // Only when starting from the drive root: a path that the search index maps to exactly one
        // visible entry with that exact path is returned without walking the folders.
        if( entry == getRoot() )
        {
            // first test, maybe global alias existing
            DriveEntry alias = searchByPath( path );
            if( alias != null )
            {
                return alias;
            }
        }

        // A link entry resolves the remaining path on its own storage, so no folder walk happens
        // here.
        if( entry instanceof LinkDriveEntry2 )
        {
            LinkDriveEntry2 linkroot = (LinkDriveEntry2)entry;
            return linkroot.resolve( path );
        }

        // spaceend is true when the last split element is empty. A matching child is accepted if
        // it is a folder, or if it is the last element and spaceend is false; so with elements
        // [docs, a.txt] the file a.txt is accepted, but a file never matches a middle element.
        String[] pathelements = DriveUtils.splitPath( path );
        boolean spaceend = pathelements[pathelements.length - 1].isEmpty();
        // When the start entry has no Folder feature, the walk is skipped and the start entry
        // itself is returned, whatever the path.
        if( entry.hasFeature( Folder.class ) )
        {
            for( int i = 0; i < pathelements.length; i++ )
            {
                String element = pathelements[i];
                Folder folder = entry.getFeature( Folder.class );
                if( folder == null )
                {
                    DrivePlugin.LOGGER.warn( "No Folder for ID. " + entry.getID() + " (" + entry.getPath() + ")" );
                    return null;
                }
                // Children are fetched again on each level and scanned by exact name; the first
                // child that qualifies is taken, so of two same-named siblings only the one
                // earlier in the list can be reached.
                List<DriveEntry> children = folder.getChildren();
                boolean found = false;
                for( DriveEntry checkEntry : children )
                {
                    if( checkEntry != null && element.equals( checkEntry.getName() ) )
                    {

                        if( checkEntry.hasFeature( Folder.class ) || !spaceend && i == pathelements.length - 1 )
                        {
                            // current element is valid, continue with next element
                            entry = checkEntry;

                            // Reaching a link in the middle of the path hands the rest over to it:
                            // the remaining elements are joined with slashes and resolved by the
                            // link. For example, elements [a, lnk, x, y] with the link at index 1
                            // lead to the call resolve("/x/y"); with nothing left, the link itself
                            // is the result.
                            if( entry instanceof LinkDriveEntry2 )
                            {
                                String unusedPath = "";
                                for( int u = i + 1; u < pathelements.length; u++ )
                                {
                                    unusedPath += pathelements[u];
                                    if( u + 1 < pathelements.length )
                                    {
                                        unusedPath += "/";
                                    }
                                }

                                if( unusedPath.isEmpty() )
                                {
                                    return (LinkDriveEntry2)entry;
                                }
                                LinkDriveEntry2 link = (LinkDriveEntry2)entry;
                                return link.resolve( "/" + unusedPath );
                            }
                            found = true;

                            break;
                        }
                    }
                }
                // Any element without a qualifying child ends the resolution with null.
                if( !found )
                {
                    return null;
                }
            }
        }
        return entry;
    }

    /**
     * This method search for an entry in the given search engine, which path match the request. If we detect more than one entry, or
     * the one hit would not match, this method return with null. The method return, only the best match. If exists could another entry
     * or multiple entries, which have the same path, this would not handel in this method.
     * 
     * @param path a absolute path, which should only one entry match
     * @return one entry or null
     */
    @Nullable
    private DriveEntry searchByPath( String path )
    {
        // The search command is built from the path as given; the leading slash is only added for
        // the exact path comparison below.
        SearchCommand command = DriveUtils.getSearchCommand( path );
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }

        // Only a single visible hit is considered: zero hits or two and more give null, and a
        // single hit whose resolved path differs from the requested one is logged at debug level
        // and also gives null.
        Set<String> result = searchVisibleIDs( command );
        if( result.size() == 1 )
        {
            for( String id : result )
            {
                DriveEntry entry = resolveID( id );
                if( entry != null && path.equals( entry.getPath() ) )
                {
                    return entry;
                }

                DrivePlugin.LOGGER.debug( "Search returned the following ID '" + id + "', which could not be resolved." );
            }
        }

        return null;
    }

    /**
     * Resolve an entry by its ID.
     * 
     * @param path the ID, maybe with a relative path
     * @return the entry or null
     */
    public DriveEntry resolveID( String path )
    {
        // The ID forms are tried in this order: root, ID with relative path, mount root ID, plain
        // persisted ID, and finally a compound ID whose first part names a persistence link.
        if( path.equals( "RootID" ) )
        {
            return getRoot();
        }
        // The ID part is resolved recursively and the path part is walked from that entry with
        // resolveRelative; a missing base entry gives null.
        if( DriveIDUtils.isIDWithPath( path ) )
        {
            String id = DriveIDUtils.extractID( path );
            String relativePath = DriveIDUtils.extractPath( path );

            DriveEntry baseEntry = resolveID( id );
            if( baseEntry != null )
            {
                return resolveRelative( baseEntry, relativePath );
            }
            return null;
        }
        // A mount root ID is looked up in the MountManager by its GUID; an unknown mount gives
        // null.
        if( DriveIDUtils.getMountRootID( path ) != null )
        {
            String mountID = DriveIDUtils.getMountRootID( path );
            MountDescription descr = MountManager.getInstance().getMountDescription( GUID.valueOf( mountID ) );
            if( descr != null )
            {
                String elementpath = "";
                // With further IDs after the mount ID, the text following the mount ID becomes the
                // element path.
                if( DriveIDUtils.hasMoreIDs( path ) )
                {
                    String[] split = path.split( mountID );
                    elementpath = split[1];
                }
                DriveEntry root = descr.getRoot();
                // A leading underscore marks a path below the mount root; the rest of the text
                // becomes the filter path of a LinkedDriveEntry, which is cached under the full
                // ID. Without the underscore the mount root itself is returned.
                if( elementpath.startsWith( "_" ) )
                {
                    // children path
                    String filterPath = elementpath.substring( 1 );
                    LinkedDriveEntry entry = new LinkedDriveEntry( root, descr, this, "/", filterPath );
                    entryCache.put( path, entry );
                    return entry;
                }
                return root;
            }
            return null;
        }
        // Paths are handled by resolvePath, not by this method.
        if( path.startsWith( "/" ) )
        {
            return null;
        }
        // A single plain ID is loaded directly when its record exists under /drive/ and the ID is
        // longer than three characters; otherwise it falls through to the compound handling below.
        if( !DriveIDUtils.hasMoreIDs( path ) )
        {
            if( !DriveIDUtils.isID( path ) )
            {
                return null;
            }
            if( Persistence.getRecoveryEnabledInstance().resolve( "/drive/" + DrivePersistenceUtils.toIdPath( path ) ).exists() )
            {
                if( path.length() > 3 )
                {
                    return loadEntry( path );
                }
            }
        }
        // For a compound ID the first part is normalized to the base ID of a link, and the
        // remaining parts are merged back into one ID in order; for parts [L, a, b] the remainder
        // is mergeID(a, b).
        String[] ids = DriveIDUtils.splittID( path );
        String baseID = ids[0];
        baseID = DriveIDUtils.getMountBaseID( baseID );
        if( baseID == null )
        {
            return null;
        }
        String mount = null;
        for( int i = 1; i < ids.length; i++ )
        {
            if( mount == null )
            {
                mount = ids[i];
            }
            else
            {
                mount = DriveIDUtils.mergeID( mount, ids[i] );
            }
        }

        // The base must have a link record under /drive/link/, and the caller needs read access to
        // the base ID. Without a remainder, the link entry itself is cached under the full ID and
        // returned; otherwise the link resolves the remainder.
        if( Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" + baseID ).exists() )
        {
            // persistence mount
            LinkDriveEntry2 entry = new LinkDriveEntry2( ids[0], this );
            if( !permissionChecker.hasPermission( baseID, false, Permissions.READ_ACCESS ) )
            {
                return null;
            }
            if( mount == null )
            {
                entryCache.put( path, entry );
                return entry;
            }
            return entry.resolve( mount );
        }
        return null;
    }

    /**
     * Load one entry by ID
     * 
     * @param id the entry id
     * @return the opened entry or null if not existing
     */
    @Nullable
    public DriveEntry loadEntry( String id )
    {

        // The permission check comes before the cache lookup, so a cached entry is not handed to a
        // caller without read access.
        if( !permissionChecker.hasPermission( id, false, Permissions.READ_ACCESS ) )
        {
            return null;
        }
        DriveEntry entry = entryCache.get( id );
        if( entry != null )
        {
            return entry;
        }
        // Only IDs with an existing persistence record produce an entry; the new wrapper is cached
        // under the plain ID.
        if( DrivePersistenceUtils.resolveDriveEntry( id ).exists() )
        {
            PersistenceDriveEntry newEntry = new PersistenceDriveEntry( id, this );
            entryCache.put( id, newEntry );
            return newEntry;
        }
        return null;
    }

    /**
     * Links are returned as they are, and entries without a Mount feature are their own origin.
     * For a mounted entry the chain of child mounts is followed to the innermost one, whose
     * description resolves the origin ID; that lookup may give null.
     */
    private DriveEntry resolveOrigin( DriveEntry entry )
    {
        if( entry instanceof LinkDriveEntry2 )
        {
            return entry;
        }
        Mount mount = entry.getFeature( DriveEntry.MOUNT );
        if( mount == null )
        {
            return entry;
        }
        else
        {
            while( mount.getChild() != null )
            {
                mount = mount.getChild();
            }
            return mount.getDescription().resolve( null, "/", mount.getOriginID() );
        }
    }

    /**
     * @param source - the source entry from copy / move operation.
     * @param target - the target entry.
     *            <p>
     *            If both entries are part of the same storage that could cause a path conflict and is true, else false.
     */
    private boolean isSameTree( DriveEntry source, DriveEntry target )
    {
        // Both ends are first mapped to their origins; a null origin or a failed provider test
        // gives false.
        DriveEntry rootSource = resolveOrigin( source );
        DriveEntry rootTarget = resolveOrigin( target );

        if( hasSameMountProvider( source, target ) && rootSource != null && rootTarget != null )
        {
            // isPathPrefix gets the target path as its first argument, so this is true when the
            // target lies at or below the source origin: for example, source /a/b with target
            // /a/b/c gives true, and target /a gives false.
            return isPathPrefix( target.getPath(), rootSource.getPath() );
        }
        return false;
    }

    private boolean hasSameMountProvider( DriveEntry source, DriveEntry target )
    {
        // Both mounted: true when both use PERSISTENCE_PROVIDER, otherwise true only for the same
        // mount description ID, which is also checked when the provider keys differ. One mounted:
        // true only if that mount uses PERSISTENCE_PROVIDER. Neither mounted: true.
        Mount sourceMount = source.getFeature( DriveEntry.MOUNT );
        Mount targetMount = target.getFeature( DriveEntry.MOUNT );
        if( sourceMount != null && targetMount != null )
        {
            if( sourceMount.getProviderKey().equals( targetMount.getProviderKey() )
                && "PERSISTENCE_PROVIDER".equals( sourceMount.getProviderKey() ) )
            {
                // the mount provider equal, this is equals
                return true;
            }
            else
            {
                // if the mount provider equal but not by default persistence, we need to check the mount description,
                // o we should handle same mounts correctly.
                return sourceMount.getDescription().getID().equals( targetMount.getDescription().getID() );
            }
        }
        else if( sourceMount != null && "PERSISTENCE_PROVIDER".equals( sourceMount.getProviderKey() )
            || targetMount != null && "PERSISTENCE_PROVIDER".equals( targetMount.getProviderKey() ) )
        {
            // one of both is a persistence mount
            return true;
        }
        else if( sourceMount == null && targetMount == null )
        {
            // standard storage, inside one mount point
            return true;
        }
        return false;
    }

    private boolean isPathPrefix( String prefix, String toCheck )
    {
        // The lists are compared position by position: toCheck must equal prefix at each position
        // until toCheck runs out or has a blank element, which returns true. Prefix [a, b, c] with
        // toCheck [a, b] returns true at the third position; prefix [a] with toCheck [a, b] ends
        // the loop, and the differing lengths give false; equal lists give true.
        String[] prefixElements = DriveUtils.splitPath( prefix );
        String[] toCheckElements = DriveUtils.splitPath( toCheck );
        for( int i = 0; i < prefixElements.length; i++ )
        {
            String prefixValue = null;
            if( toCheckElements.length > i )
            {
                prefixValue = toCheckElements[i];
            }
            String checkValue = prefixElements[i];
            if( prefixValue == null || prefixValue.isBlank() )
            {
                return true;
            }
            if( !prefixValue.equals( checkValue ) )
            {
                return false;
            }
        }
        return prefixElements.length == toCheckElements.length;
    }

    /**
     * Check if the editor role exist for this folder and all subfolders and subentries.
     * 
     * @param entry the folder entry
     * @return true if all subentries have the editor role
     */
    private boolean canEditAll( DriveEntry entry )
    {
        // Only persistence-backed entries, recognized by extension name, are checked; any other
        // entry counts as editable. Every ID from getAllSubelements needs the EDITOR permission,
        // and the first missing one returns false.
        if( "PERSISTENCE_PROVIDER".equals( entry.getExtensionName() )
            || "Persistence".equals( entry.getExtensionName() ) )
        {
            Set<String> children = DriveUtils.getAllSubelements( entry, this ).getIDs();
            for( String child : children )
            {
                if( !getPermissionChecker().hasPermission( child, false, "EDITOR" ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Filter the entries for move and copy. It could be, that one entry occure two times, in different folders. In this case we check
     * if one of this is in a folder, which should be skipped.
     * 
     * @param entries list
     * @param conflictMap a map which containts the user choice.
     * @return the filterlist
     */
    private List<DriveEntry> filterSkipped( @Nonnull List<DriveEntry> entries,
                                            Map<String, SingleEntryConflict> conflictMap )
    {
        // Works on a copy, so the caller's list is left as it is. For input [A, B, A] where B has
        // a skip or skipAll resolution, the result is [A]: the second A is dropped as a duplicate
        // ID and B because of its resolution.
        ArrayList<DriveEntry> filtertList = new ArrayList<>( entries );

        Set<String> existingIDs = new HashSet<>();
        for( DriveEntry entry : entries )
        {
            SingleEntryConflict conflict = conflictMap.get( entry.getID() );
            if( existingIDs.contains( entry.getID() )
                || conflict != null && ( conflict.getResolution() == RESOLUTION.skip || conflict.getResolution() == RESOLUTION.skipAll ) )
            {
                filtertList.remove( entry );
            }
            existingIDs.add( entry.getID() );
        }
        return filtertList;
    }

    @Override
    @Nullable
    public DriveEntry move( @Nonnull DriveEntry item, @Nonnull DriveEntry targetEntry,
                            @Nullable List<SingleEntryConflict> conflictResolutions, boolean ignoreProposedResolutions,
                            @Nullable OperationProgressListener progressListener )
        throws DriveOperationConflictException
    {
        // Delegates to the list variant and returns the first moved entry, or null when nothing
        // was moved.
        List<DriveEntry> result = move( Arrays.asList( item ), targetEntry, conflictResolutions, ignoreProposedResolutions,
            progressListener );
        if( result == null || result.isEmpty() )
        {
            return null;
        }
        return result.get( 0 );
    }

    @Override
    @Nullable
    public List<DriveEntry> move( @Nonnull List<DriveEntry> items, @Nonnull DriveEntry target,
                                  List<SingleEntryConflict> proposedResolutions, boolean ignoreProposedResolutions,
                                  OperationProgressListener operationProgress )
        throws DriveOperationConflictException
    {
        // Each proposed resolution can be found under both the moved entry's ID and the existing
        // entry's ID.
        Map<String, SingleEntryConflict> conflictMap = toConflictMap( proposedResolutions );

        // first remove skipped and duplicate entries
        items = filterSkipped( items, conflictMap );

        // While proposed resolutions are still to be checked, every detected conflict is thrown
        // before anything changes, flagged as not final, so the caller can ask the user and retry.
        // When ignoreProposedResolutions is true, none of these checks run.
        if( !ignoreProposedResolutions )
        {
            List<SingleEntryConflict> conflicts = findConflicts( items, target, conflictMap, false );
            if( !conflicts.isEmpty() )
            {
                throw new DriveOperationConflictException( false, conflicts );
            }
            else
            {
                // validate whether the move operation is not taking place within the same path.
                String targetpathDebugInfo = target.getPath();
                for( DriveEntry entry : items )
                {
                    if( isSameTree( entry, target ) )
                    {
                        SingleEntryConflict singleEntryConflict =
                            new SingleEntryConflict( entry.getID(), CONFLICT.samepath );
                        throw DriveOperationConflictException.createSingeConflictException( false, singleEntryConflict );
                    }
                    else if( !canEditAll( entry ) )
                    {
                        // one of subentries is write protected. move is not possible.
                        SingleEntryConflict singleEntryConflict =
                            new SingleEntryConflict( entry.getID(), CONFLICT.protectedChild );
                        throw DriveOperationConflictException.createSingeConflictException( false, singleEntryConflict );
                    }
                }
            }
        }

        List<DriveEntry> result = new ArrayList<>();
        List<SingleEntryConflict> finalConflicts = new ArrayList<>();
        // The tracker is built over all sub-element IDs of the items before the loop starts, so a
        // progress listener learns the whole set first.
        OperationTracker operationTracker = createTracker( items, operationProgress );
        for( DriveEntry entry : items )
        {
            // Each entry is moved on its own; problems are collected in finalConflicts rather than
            // thrown, so entries that succeed stay moved.
            DriveEntry re = moveEntry( entry, target, conflictMap, finalConflicts, operationTracker );
            if( re == null )
            {
                continue;
            }
            result.add( re );
        }
        // Remaining problems are thrown together and flagged as final after all entries were
        // processed; in that case the entries already moved are not returned.
        if( !finalConflicts.isEmpty() )
        {
            throw new DriveOperationConflictException( true, finalConflicts );
        }
        return result.isEmpty() ? null : result;
    }

    @Nullable
    private DriveEntry moveEntry( @Nonnull DriveEntry item, @Nonnull DriveEntry target,
                                  Map<String, SingleEntryConflict> conflictMap, List<SingleEntryConflict> finalConflicts,
                                  @Nonnull OperationTracker operationTracker )
    {
        // Only skip is checked here. skipAll entries were removed at the top level by
        // filterSkipped, and in the folder merge below, children get their parent's resolution
        // copied into conflictMap.
        SingleEntryConflict globalConflicts = conflictMap.get( item.getID() );
        if( globalConflicts != null && globalConflicts.getResolution() == RESOLUTION.skip )
        {
            return null;
        }
        operationTracker.trackEntry( item );
        String newParent = target.getPath();
        DriveEntry result = null;
        try
        {
            // check whether the file already exist
            String newPath =
                newParent + ( newParent.endsWith( "/" ) ? "" : "/" ) + item.getName();
            // An entry the user cannot see, but which is found under a privileged scope, means the
            // name is taken by something hidden from the user; this is reported as writeProtected
            // instead of being overwritten.
            DriveEntry targetEntry = resolve( newPath );
            if( targetEntry == null )
            {
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    targetEntry = resolvePath( newPath );
                }
                if( targetEntry != null )
                {
                    // we have no entry, but a protected child entry
                    finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
                    return null;
                }
            }

            if( item.hasFeature( DriveEntry.FOLDER ) )
            {
                // targetFolder holds the same-named entry in the target, or null when the name is
                // free.
                DriveEntry targetFolder = targetEntry;

                if( targetFolder == null )
                {
                    // no entry with the given name exists in the target folder, resolve or create the parent
                    targetFolder = resolve( newParent );
                    // The parent path is checked the same way: if it exists but is invisible to
                    // the user, the result is writeProtected; if it is missing, ensureFolder
                    // creates it.
                    if( targetFolder == null )
                    {
                        try (UserAccountScope scope = UserAccountScope.createPrivileged())
                        {
                            targetFolder = resolvePath( newParent );
                        }
                        if( targetFolder != null )
                        {
                            // we have no entry, but a protected child entry
                            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
                            return null;
                        }
                        targetFolder = ensureFolder( newParent );
                    }
                    // When both sides live in persistence storage, the record is moved in place
                    // and the same item object is returned; other combinations fall back to copy
                    // and delete.
                    if( ( item instanceof PersistenceDriveEntry || item instanceof LinkDriveEntry2 )
                        && targetFolder instanceof PersistenceDriveEntry )
                    {
                        DrivePersistenceUtils.moveEntry( item, (PersistenceDriveEntry)targetFolder );
                        return item;
                    }
                    else
                    {
                        int conflictCount = finalConflicts.size();
                        result = copyEntry( item, target, conflictMap, finalConflicts, operationTracker );
                        // The source is deleted only after copyEntry returns a result without new
                        // conflicts. copyEntry records its problems in finalConflicts rather than throwing.
                        if( result != null && finalConflicts.size() == conflictCount )
                        {
                            item.delete( operationTracker );
                        }
                        return result;
                    }
                }
                else
                {
                    // The name already exists in the target: without a resolution, the folder is
                    // reported as alreadyExistsFolder and left untouched.
                    if( globalConflicts == null )
                    {
                        // proposed resolution for this single entry is missing
                        finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.alreadyExistsFolder ) );
                        return null;
                    }
                    // rename creates a new folder with a unique name next to the existing one; any
                    // other resolution merges into the existing folder.
                    if( globalConflicts.getResolution() == RESOLUTION.rename )
                    {
                        DriveEntry renameParent = targetFolder.getParent();
                        String newName = FileNameUniquifier.uniqueChildName( item.getName(), renameParent );
                        targetFolder = renameParent.getFeature( Folder.class ).createChild( newName );
                    }
                    // Permissions go to the existing or renamed folder before the children are
                    // moved into it.
                    copyPermissions( item, targetFolder );
                    Folder sourceFolder = item.getFeature( Folder.class );
                    List<DriveEntry> children = sourceFolder.getChildren();
                    int conflictCount = finalConflicts.size();
                    for( DriveEntry child : children )
                    {
                        // add a generated conflict for thie child, in order not to trigger every time again the overwrite or
                        // replace choice.
                        conflictMap.put( child.getID(),
                            new SingleEntryConflict( child.getID(), globalConflicts.getResolution() ) );
                        // Children are moved recursively into the existing or renamed folder.
                        // After the loop the source folder itself is deleted, if no child had a conflict.
                        moveEntry( child, targetFolder, conflictMap, finalConflicts, operationTracker );
                    }
                    result = targetFolder;
                    if( finalConflicts.size() == conflictCount )
                    {
                        item.delete( operationTracker );
                    }
                    return result;
                }
            }
            else if( item.hasFeature( DriveEntry.CONTENT ) )
            {
                if( targetEntry == null )
                {
                    // File does not exist, we like to change the name.
                    DriveEntry targetFolder = resolve( newParent );
                    // Same parent lookup as in the folder branch: an invisible parent gives
                    // writeProtected, and a missing one is created.
                    if( targetFolder == null )
                    {
                        try (UserAccountScope scope = UserAccountScope.createPrivileged())
                        {
                            targetFolder = resolvePath( newParent );
                        }
                        if( targetFolder != null )
                        {
                            // we have no entry, but a protected child entry
                            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
                            return null;
                        }
                        targetFolder = ensureFolder( newParent );
                    }
                    // Unlike the folder branch, only PersistenceDriveEntry sources are moved in
                    // place here; other sources are copied and then deleted.
                    if( item instanceof PersistenceDriveEntry
                        && targetFolder instanceof PersistenceDriveEntry )
                    {
                        DrivePersistenceUtils.moveEntry( item, (PersistenceDriveEntry)targetFolder );
                        return item;
                    }
                    else
                    {
                        // A failing delete is only logged, so the copy is still returned and no
                        // conflict is recorded for it.
                        result = copyEntry( item, target, conflictMap, finalConflicts, operationTracker );
                        try
                        {
                            item.delete( operationTracker );
                        }
                        catch( Throwable e )
                        {
                            DrivePlugin.LOGGER.warn( "Error after move operation for delete the source entry " + e );
                        }
                    }
                }
                else
                {
                    // The target file exists: without a resolution, an alreadyExists conflict is
                    // recorded and null is returned.
                    SingleEntryConflict conflict = globalConflicts;
                    if( conflict == null )
                    {
                        finalConflicts.add( DriveOperationConflictException.createAlreadyExistConflict( item.getID(), null,
                            item.getName(), item.getPath(), item.hasFeature( Folder.class ) ) );
                        return result;
                    }
                    // rename writes the content to a new file with a unique name in the target and
                    // deletes the source after the stream has been copied.
                    if( conflict.getResolution() == RESOLUTION.rename )
                    {
                        String name = FileNameUniquifier.uniqueChildName( item.getName(), target );
                        try (InputStream in = item.getFeature( DriveEntry.CONTENT ).getInputStream())
                        {
                            DataEntry dataEntry = new DataEntry( name, in );
                            dataEntry.setListener( operationTracker.getUploadListener() );
                            result = createFile( newParent, dataEntry );
                            item.delete( null );
                        }
                    }
                    else
                    {
                        // Overwrite streams the source content into the existing file. When the
                        // source gives no stream, the lambda returns before the delete, so the
                        // source stays in place.
                        final DriveEntry overwriteFile = targetEntry;
                        item.runFeature( DriveEntry.CONTENT, contentFeature -> {
                            try (InputStream in = contentFeature.getInputStream())
                            {
                                if( in == null )
                                {
                                    return;
                                }
                                overwriteFile.runFeature( DriveEntry.CONTENT, targetContentFeature -> targetContentFeature
                                    .setInputStream( in, operationTracker.getUploadListener() ) );
                            }
                            item.delete( null );
                        } );
                    }
                }
            }
        }
        catch( DriveOperationConflictException e )
        {
            // Conflicts from nested operations are added as they are; each other exception type
            // becomes one conflict for this item, and the caller goes on with its next entry.
            finalConflicts.addAll( e.getConflicts() );
        }
        catch( AccessDeniedException e )
        {
            // we have no entry, but a protected child entry
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
        }
        catch( LockException e )
        {
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.locked ) );
        }
        catch( Throwable t )
        {
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.exception ) );
            DrivePlugin.LOGGER.error( "Exception by copy progress: " + t );
        }
        return result;
    }

    @Override
    @Nullable
    public DriveEntry copy( @Nonnull DriveEntry item, @Nonnull DriveEntry target,
                            List<SingleEntryConflict> proposedResolutions, boolean ignoreProposedResolutions,
                            @Nullable OperationProgressListener operationProgress )
        throws DriveOperationConflictException
    {
        // Delegates to the list variant and returns the first copy, or null when nothing was
        // copied.
        List<DriveEntry> result = copy( Arrays.asList( item ), target, proposedResolutions, ignoreProposedResolutions, operationProgress );
        if( result == null || result.isEmpty() )
        {
            return null;
        }
        return result.get( 0 );
    }

    @Override
    @Nullable
    public List<DriveEntry> copy( List<DriveEntry> items, DriveEntry target, List<SingleEntryConflict> proposedResolutions,
                                  boolean ignoreProposedResolutions, OperationProgressListener operationProgress )
        throws DriveOperationConflictException
    {
        // Same preparation as move, except that findConflicts is told this is a copy, so no
        // samepath conflict is raised and there is no protectedChild check.
        Map<String, SingleEntryConflict> conflictMap = toConflictMap( proposedResolutions );

        // first remove skipped and duplicate entries
        items = filterSkipped( items, conflictMap );

        if( !ignoreProposedResolutions )
        {
            List<SingleEntryConflict> conflicts = findConflicts( items, target, conflictMap, true );
            if( !conflicts.isEmpty() )
            {
                throw new DriveOperationConflictException( false, conflicts );
            }
        }
        // The tracker collects all sub-element IDs first; copyEntry refuses any entry whose origin
        // ID is not in that set.
        OperationTracker operationTracker = createTracker( items, operationProgress );
        List<DriveEntry> result = new ArrayList<>();
        List<SingleEntryConflict> finalConflicts = new ArrayList<>();
        for( DriveEntry item : items )
        {
            DriveEntry re = copyEntry( item, target, conflictMap, finalConflicts, operationTracker );
            if( re != null )
            {
                result.add( re );

                // Each successful top-level copy writes a Copy event log record with the source
                // path, the new path and a message built from all sub-elements of the copy.
                DriveEventType.Copy.logEvent( item.getPath(), re.getPath(), DriveUtils.getMessage( DriveUtils.getAllSubelements( re, this ) ) );
            }
        }
        if( !finalConflicts.isEmpty() )
        {
            // As with move, collected problems are thrown together and flagged final after all
            // items were attempted; copies already made remain.
            throw new DriveOperationConflictException( true, finalConflicts );
        }
        return result.isEmpty() ? null : result;
    }

    @Nonnull
    private OperationTracker createTracker( List<DriveEntry> items, OperationProgressListener operationProgress )
    {
        // The union over all items means an entry reachable from two selected items is counted
        // once.
        HashSet<String> operatedIDs = new HashSet<>();
        // create a hashset with all IDs which should be tracked.
        for( DriveEntry drivei : items )
        {
            operatedIDs.addAll( DriveUtils.getAllSubelements( drivei, this ).getIDs() );
        }
        // operateElements forwards the set to the caller's listener, if there is one, and keeps
        // this same set object for the membership checks.
        OperationTracker operationTracker = new OperationTracker( operationProgress );
        operationTracker.operateElements( operatedIDs );
        return operationTracker;
    }

    /**
     * Copy the content of the entry to target drive entry.
     * 
     * @param item the original entry, which should be copied
     * @param targetEntry the target, in which the item should copied to
     * @param conflictMap a map of conflicts, if this not contain a conflict for the item or one of his parent (folder) - we break the
     *            operation and return with an conflict.
     * @param finalConflicts the final conflict list.
     * @param operationTracker a tracker to the operation.
     * @return return the copied Item inside of the target or null
     */
    @Nullable
    private DriveEntry copyEntry( @Nonnull DriveEntry item, @Nonnull DriveEntry targetEntry,
                                  Map<String, SingleEntryConflict> conflictMap, List<SingleEntryConflict> finalConflicts,
                                  @Nonnull OperationTracker operationTracker )
    {
        // Entries outside the set gathered by createTracker are not copied; the membership test
        // uses the origin ID.
        if( !isOperatingEntry( operationTracker, item ) )
        {
            // the entry should not operate
            DrivePlugin.LOGGER.debug( "Skip because not an operating entry = " + item.getPath() + "\tshould operate " + isOperatingEntry( operationTracker, item ) );
            return null;
        }
        SingleEntryConflict globalConflicts = conflictMap.get( item.getID() );
        if( globalConflicts != null && globalConflicts.getResolution() == RESOLUTION.skip )
        {
            // the entry should be skipped
            DrivePlugin.LOGGER.debug( "Skip because of user decision entry = " + item.getPath() );
            return null;
        }
        operationTracker.trackEntry( item );
        String newParent = targetEntry.getPath();
        DriveEntry result = null;
        try
        {
            // check whether the file already exist
            String newPath =
                newParent + ( newParent.endsWith( "/" ) ? "" : "/" ) + item.getName();
            DriveEntry targetEntryItem = resolve( newPath );
            // The privileged re-check runs only when the target folder has no HOMEFOLDER metadata;
            // when copying into a home folder, a hidden same-named entry is not reported here.
            if( targetEntryItem == null && targetEntry.getMetaData( MetaData.HOMEFOLDER ) == null )
            {
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    targetEntryItem = resolvePath( newPath );
                }
                if( targetEntryItem != null )
                {
                    // we have no entry, but a protected child entry
                    finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
                    return null;
                }
            }
            // customTarget records that this call created the target itself, so a file's content
            // is already in place and no name conflict can exist.
            boolean customTarget = false;
            if( targetEntryItem == null )
            {
                // A free name gets a new folder, file or link from createCopyTarget; a null there
                // leaves nothing to copy into.
                DriveEntry newTarget = createCopyTarget( item, newParent, operationTracker );
                if( newTarget != null )
                {
                    customTarget = true;
                    targetEntryItem = newTarget;
                    result = targetEntryItem;
                }
            }

            if( targetEntryItem != null )
            {
                // A folder is copied child by child, unless the target is a LINKED_ROOT entry,
                // which is the link created for a link root.
                if( item.hasFeature( DriveEntry.FOLDER ) && !"LINKED_ROOT".equals( targetEntryItem.getExtensionName() ) )
                {
                    DriveEntry targetFolder = targetEntryItem;

                    // rename creates a new folder with a unique name next to the target folder,
                    // and the children are copied there.
                    if( globalConflicts != null && globalConflicts.getResolution() == RESOLUTION.rename )
                    {
                        DriveEntry renameParent = targetFolder.getParent();
                        String newName = FileNameUniquifier.uniqueChildName( item.getName(), renameParent );
                        targetFolder = renameParent.getFeature( Folder.class ).createChild( newName );
                    }

                    // Permissions are copied before the children, so the new or merged folder
                    // carries the source's rights.
                    copyPermissions( item, targetFolder );
                    Folder sourceFolder = item.getFeature( DriveEntry.FOLDER );
                    List<DriveEntry> children = sourceFolder.getChildren();
                    for( DriveEntry child : children )
                    {
                        if( !isOperatingEntry( operationTracker, item ) )
                        {
                            continue;
                        }
                        operationTracker.trackEntry( child );
                        // Children inherit the parent's resolution, so a merge into an existing
                        // folder does not ask again for each child; after a rename the children
                        // land in a new folder and need no resolution.
                        if( globalConflicts != null && globalConflicts.getResolution() != RESOLUTION.rename )
                        {
                            // add a generated conflict for thie child, in order not to trigger every time again the overwrite
                            // or replace choice.
                            conflictMap.put( child.getID(),
                                new SingleEntryConflict( child.getID(), conflictMap.get( item.getID() ).getResolution() ) );
                        }
                        // The child's result is not used; its problems are recorded in
                        // finalConflicts.
                        copyEntry( child, targetFolder, conflictMap, finalConflicts, operationTracker );
                    }
                    result = targetFolder;
                }
                else if( item.hasFeature( DriveEntry.CONTENT ) )
                {
                    if( customTarget )
                    {
                        // the target was just created with the content, nothing left to copy.
                        return result;
                    }
                    // The file already exists: without a resolution, an alreadyExists conflict is
                    // recorded.
                    SingleEntryConflict conflict = conflictMap.get( item.getID() );
                    if( conflict == null )
                    {
                        finalConflicts.add( DriveOperationConflictException.createAlreadyExistConflict( item.getID(), null,
                            item.getName(), item.getPath(), item.hasFeature( Folder.class ) ) );
                        return null;
                    }
                    // rename writes a new file with a unique name into the target folder; any
                    // other resolution overwrites the existing file.
                    if( conflict.getResolution() == RESOLUTION.rename )
                    {
                        String name = FileNameUniquifier.uniqueChildName( item.getName(), targetEntry );
                        try (InputStream in = item.getFeature( DriveEntry.CONTENT ).getInputStream())
                        {
                            DataEntry dataEntry = new DataEntry( name, in );
                            dataEntry.setListener( operationTracker.getUploadListener() );
                            result = createFile( newParent, dataEntry );
                        }
                    }
                    else
                    {
                        // do not copy the content if both IDs equal,
                        // than it is the same entry and we should not copy it with in itself.
                        // For multi mounts the same entry could exists at two locations.
                        if( !targetEntryItem.getID().equals( item.getID() ) )
                        {
                            try (InputStream in = item.getFeature( DriveEntry.CONTENT ).getInputStream())
                            {
                                targetEntryItem.getFeature( DriveEntry.CONTENT ).setInputStream( in, operationTracker.getUploadListener() );
                            }
                        }
                        result = targetEntryItem;
                    }
                }
            }
        }
        catch( DriveOperationConflictException e )
        {
            finalConflicts.addAll( e.getConflicts() );
        }
        catch( AccessDeniedException e )
        {
            // we have no entry, but a protected child entry
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.writeProtected ) );
        }
        catch( LockException e )
        {
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.locked ) );
        }
        catch( Exception t )
        {
            finalConflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.exception ) );
            DrivePlugin.LOGGER.error( "Exception by copy progress: " + t );
        }
        // Logged whenever nothing was produced, which includes every case that recorded a
        // conflict.
        if( result == null )
        {
            DrivePlugin.LOGGER.warn( "Unexpected operated entry = " + item.getPath() );
        }
        return result;
    }

    private boolean isOperatingEntry( @Nonnull OperationTracker operationTracker,
                                      DriveEntry item )
    {
        // Compares the origin ID from DriveIDUtils, the same kind of ID that trackEntry records,
        // against the set gathered in createTracker.
        return operationTracker.getOperatedIDs().contains( DriveIDUtils.getOriginID( item ) );
    }

    @Nullable
    private DriveEntry createCopyTarget( DriveEntry item, String newPath, @Nonnull OperationTracker operationTracker )
        throws IOException
    {
        DriveEntry newTarget = null;
        // A link root is reproduced as a link when the parent folder has a LINK feature, and as a
        // plain folder of the same name otherwise.
        if( "LINKED_ROOT".equals( item.getExtensionName() ) )
        {
            // link root, create a link if the folder supports it
            DriveEntry folder = ensureFolder( newPath );
            LinkFeature linkFeature = folder.getFeature( DriveEntry.LINK );
            if( linkFeature == null )
            {
                newTarget = createFolder( newPath, item.getName() );
            }
            else
            {
                newTarget = linkFeature.createLink( item.getName(), item );
            }
        }
        else if( item.hasFeature( DriveEntry.FOLDER ) )
        {
            // create a new Folder
            newTarget = createFolder( newPath, item.getName() );
        }
        else if( item.hasFeature( DriveEntry.CONTENT ) )
        {
            // create a content Item
            Content content = item.getFeature( DriveEntry.CONTENT );
            // A file whose content feature or stream is missing produces no target, so copyEntry
            // returns null for it.
            if( content != null )
            {
                try (InputStream in = content.getInputStream())
                {
                    if( in != null )
                    {
                        DataEntry dataEntry = new DataEntry( item.getName(), in );
                        dataEntry.setListener( operationTracker.getUploadListener() );
                        newTarget = createFile( newPath, dataEntry );
                    }
                }
            }
        }
        else
        {
            // Entries that are neither a link root, a folder nor a file cannot be copied and
            // produce no target.
            DrivePlugin.LOGGER.error( "Entry has an invalid type for the copy operation. Extensionname = "
                + item.getExtensionName() );
        }
        return newTarget;
    }

    /**
     * copy permissions from source entry to target entry
     * 
     * @param source the source the source is the original entry from which the permissions are gathered
     * @param target target where the permissions are stored
     */
    private void copyPermissions( DriveEntry source, DriveEntry target )
    {
        // Rights are copied only between unmounted entries that both have a Permissions feature,
        // where the target also has MetaData and is not a home folder.
        if( target.getFeature( MetaData.class ) != null && target.getFeature( DriveEntry.PERMISSIONS ) != null
            && source.getFeature( DriveEntry.PERMISSIONS ) != null && target.getFeature( DriveEntry.MOUNT ) == null
            && source.getFeature( DriveEntry.MOUNT ) == null && target.getFeature( MetaData.class )
                                                                     .getMetaData( MetaData.HOMEFOLDER ) == null )
        {
            // but do not change the rights for the home folder.
            Permissions targetPermissions = target.getFeature( DriveEntry.PERMISSIONS );
            // copy the folder and file permissions.
            copyPermission( source, targetPermissions, true );
            copyPermission( source, targetPermissions, false );
        }
    }

    private void copyPermission( DriveEntry source, Permissions targetPermissions, boolean isFolderPermission )
    {
        Permissions sourcePermissions = source.getFeature( DriveEntry.PERMISSIONS );

        // Copies one permission set, chosen by isFolderPermission, from the source to the target.
        targetPermissions.setPermissions( isFolderPermission, sourcePermissions.getPermissions( isFolderPermission ) );
    }

    /**
     * Create a list of conflicts. In the first step we check, if the target found and support a content / folder element. For both we
     * create a conflict. For copy operations, we create an alreadyExists - conflict for the same path. In case of an already in the map
     * existing resolution it will add no more conflicts.
     * 
     * @param items a list of items
     * @param target the target drive entry
     * @param conflictMap a map of known and already set conflicts. All entries in this list will be ignored as possible conflict and
     *            will be added directly to the return list.
     * @param isCopy if true, the conflict will not be generated for the same path.
     * @return a list of conflicts
     */
    private List<SingleEntryConflict> findConflicts( List<DriveEntry> items, @Nullable DriveEntry target,
                                                     Map<String, SingleEntryConflict> conflictMap, boolean isCopy )
    {
        ArrayList<SingleEntryConflict> conflicts = new ArrayList<>();

        // Nothing to move or copy means no conflicts.
        if( items.isEmpty() )
        {
            return conflicts;
        }

        // A missing target gives a single targetNotFound conflict with an empty ID.
        if( target == null )
        {
            conflicts.add( new SingleEntryConflict( "", CONFLICT.targetNotFound ) );
            return conflicts;
        }
        // check if the target is a content entry
        if( target.hasFeature( DriveEntry.CONTENT ) )
        {
            // For a file target, every already known resolution is also placed in the result.
            // Several items onto one file each get a format conflict; a single item is compared
            // with the file itself through checkConflict.
            conflicts.addAll( conflictMap.values() );
            if( items.size() > 1 )
            {
                for( DriveEntry item : items )
                {
                    conflicts.add( new SingleEntryConflict( item.getID(), CONFLICT.format ) );
                }
                return conflicts;
            }
            SingleEntryConflict checkConflict = checkConflict( items.get( 0 ), target, conflictMap );
            if( checkConflict != null )
            {
                conflicts.add( checkConflict );
            }
            return conflicts;
        }

        // follow the tree to check for each entry, whether the path exists
        Stack<EntryPair> todo = new Stack<>();// source target
        // The stack only ever holds these initial pairs, since nothing is pushed inside the loop;
        // so each item is compared only with the direct children of the target.
        for( DriveEntry item : items )
        {
            todo.add( new EntryPair( item, target ) );
        }
        while( !todo.isEmpty() )
        {
            EntryPair pair = todo.pop();
            DriveEntry source = pair.getSource();

            // A target without the EDITOR permission gives writeProtected, unless conflictMap
            // already holds that conflict's existing-entry ID; the target's children are then not
            // examined for this item.
            if( !getPermissionChecker().hasPermission( pair.getTarget().getID(), false, "EDITOR" ) )
            {
                addConflict( conflicts, new SingleEntryConflict( source.getID(), pair.getTarget().getID(), CONFLICT.writeProtected ), conflictMap );
                continue;
            }
            // For a move into the item's own subtree, a samepath conflict is added unless the
            // target already has a resolution.
            if( !isCopy && isSameTree( source, pair.getTarget() ) )
            {
                // validate whether the move operation is not taking place within one path.
                if( conflictMap.containsKey( pair.getTarget().getID() ) && conflictMap.get( pair.getTarget().getID() ).getResolution() != null )
                {
                    // gloabl resolution exist, we do not need to add a conflict
                    continue;
                }
                conflicts.add(
                    new SingleEntryConflict( source.getID(), pair.getTarget().getID(), CONFLICT.samepath ) );
            }
            Folder folder = pair.getTarget().getFeature( DriveEntry.FOLDER );
            List<DriveEntry> children = folder.getChildren();
            // Each same-named child without a known resolution is classified by checkConflict.
            for( DriveEntry child : children )
            {
                // we have one with same name
                // second check if we don't have a global conflict
                if( source.getName().equals( child.getName() )
                    && ( !conflictMap.containsKey( child.getID() ) || conflictMap.get( child.getID() ).getResolution() == null ) )
                {
                    SingleEntryConflict checkConflict = checkConflict( source, child, conflictMap );
                    if( checkConflict != null )
                    {
                        conflicts.add( checkConflict );
                    }
                    else if( source.hasFeature( DriveEntry.FOLDER ) )
                    {
                        // the content of a folder with the same name is not checked further
                    }
                }
            }
        }
        return conflicts;
    }

    private void addConflict( ArrayList<SingleEntryConflict> conflicts, SingleEntryConflict singleEntryConflict,
                              Map<String, SingleEntryConflict> conflictMap )
    {
        // Conflicts whose existing-entry ID already has a proposal in conflictMap are dropped.
        if( !conflictMap.containsKey( singleEntryConflict.getExistingEntryID() ) )
        {
            conflicts.add( singleEntryConflict );
        }
    }

    @Nullable
    private SingleEntryConflict checkConflict( DriveEntry source, DriveEntry child, Map<String, SingleEntryConflict> conflictMap )
    {
        // A proposal for either ID suppresses the conflict. Same-named files give writeProtected
        // when the existing file may not be edited, and alreadyExists otherwise; two folders give
        // alreadyExistsFolder; a file against a folder of the same name gives format.
        if( !conflictMap.containsKey( source.getID() ) && !conflictMap.containsKey( child.getID() ) )
        {
            if( source.getName().equals( child.getName() ) )
            {
                if( source.hasFeature( DriveEntry.CONTENT ) && child.hasFeature( DriveEntry.CONTENT ) )
                {
                    if( !getPermissionChecker().hasPermission( child.getID(), false, "EDITOR" ) )
                    {
                        return new SingleEntryConflict( child.getID(), source.getID(), CONFLICT.writeProtected );
                    }
                    return DriveOperationConflictException.createAlreadyExistConflict( child.getID(), source.getID(),
                        child.getName(), child.getPath(), false );
                }
                if( source.hasFeature( DriveEntry.FOLDER ) && child.hasFeature( DriveEntry.FOLDER ) )
                {
                    return new SingleEntryConflict( child.getID(), source.getID(), CONFLICT.alreadyExistsFolder );
                }

                // we found one with same name, but different type.
                return new SingleEntryConflict( child.getID(), source.getID(), CONFLICT.format );
            }
        }
        return null;
    }

    /**
     * Pairs an entry to be moved or copied with the folder it should go into, for the conflict
     * scan in findConflicts.
     */
    private class EntryPair
    {

        private final DriveEntry source;

        private final DriveEntry target;

        /**
         * create
         * 
         * @param source a child element from the old folder
         * @param target the new target parent folder
         */
        public EntryPair( DriveEntry source, DriveEntry target )
        {
            this.source = source;
            this.target = target;
        }

        /**
         * @return the source
         */
        public DriveEntry getSource()
        {
            return source;
        }

        /**
         * @return the target
         */
        public DriveEntry getTarget()
        {
            return target;
        }
    }

    private Map<String, SingleEntryConflict> toConflictMap( List<SingleEntryConflict> proposedResolutions )
    {
        // Proposals without a resolution are ignored, and a null list gives an empty map. Each
        // resolution is stored under both IDs it carries, so lookups by the moved entry or by the
        // existing target entry find it; a later proposal for the same ID replaces an earlier one.
        Map<String, SingleEntryConflict> conflictMap = new HashMap<>();
        if( proposedResolutions != null )
        {
            for( SingleEntryConflict conflict : proposedResolutions )
            {
                if( conflict.getResolution() != null )
                {
                    // add the item and target id to the map
                    if( conflict.getReplacementEntryID() != null )
                    {
                        conflictMap.put( conflict.getReplacementEntryID(), conflict );
                    }
                    if( conflict.getExistingEntryID() != null )
                    {
                        conflictMap.put( conflict.getExistingEntryID(), conflict );
                    }
                }
            }
        }
        return conflictMap;
    }

    /**
     * Preform a simple search. This method filter the results with the current user and the given permissions in the drive.
     * 
     * @param query the query
     * @return a list with all visible ids in the search result
     */
    private Set<String> searchVisibleIDs( SearchCommand query )
    {
        // Without a search engine the result is empty, which makes searchByPath return null.
        if( getSearchEngine() == null )
        {
            return new HashSet<>();
        }
        // Raw hits are filtered down to IDs on which the caller has at least the VIEWER
        // permission.
        Set<String> result = getSearchEngine().getSearchEngine().simpleSearch( query );
        Set<String> permittedIDs = new HashSet<>();
        for( String id : result )
        {
            if( getPermissionChecker().hasPermission( id, false, "VIEWER" ) )
            {
                permittedIDs.add( id );
            }
        }
        return permittedIDs;
    }

    /**
     * This method perform a search for all visible entries (min viewer)
     * 
     * @param request the search request
     * @return result
     */
    @Override
    public SearchResult<String> search( SearchCommand request )
    {
        // Hits the caller may view are kept. For any other hit, the entry is resolved under a
        // privileged scope, and hits that cannot be resolved are dropped.
        SearchResult<String> ids = getSearchEngine().getSearchEngine().search( request );
        List<SearchResultEntry<String>> result = new ArrayList<>();
        for( SearchResultEntry<String> e : ids.getEntries() )
        {
            if( getPermissionChecker().hasPermission( e.getId(), false, "VIEWER" ) )
            {
                result.add( e );
            }
            else
            {
                String path = "";
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                    DriveEntry entry = resolveID( e.getId() );
                    if( entry == null )
                    {
                        continue;
                    }
                    path = entry.getPath();
                }
                // A hidden hit is offered through the first persistence link the caller may view
                // whose target root path is a prefix of the hit's path, with the link ID merged in
                // front of the hit ID; hits covered by no such link are dropped.
                PersistenceEntry open = Persistence.getRecoveryEnabledInstance().resolve( "/drive/link/" );
                for( PersistenceEntry en : open.getChildren() )
                {
                    String link = en.getName();
                    if( getPermissionChecker().hasPermission( link, false, "VIEWER" ) )
                    {
                        // get external search result
                        LinkDriveEntry2 linked = new LinkDriveEntry2( link, this );
                        try (UserAccountScope scope = UserAccountScope.createPrivileged())
                        {
                            if( path.startsWith( linked.getDescription().resolve( null ).getPath() ) )
                            {
                                // add the linking ID
                                result.add( new SearchResultEntry<String>()
                                {

                                    @Override
                                    public String getId()
                                    {
                                        return DriveIDUtils.mergeID( linked.getID(), e.getId() );
                                    }

                                    @Override
                                    public String getFirstResultLine()
                                    {
                                        return e.getFirstResultLine();
                                    }

                                    @Override
                                    public String getSecondResultLine()
                                    {
                                        return e.getSecondResultLine();
                                    }

                                    @Override
                                    public Set<String> getMatchedFields()
                                    {
                                        return e.getMatchedFields();
                                    }

                                    @Override
                                    public void setDisplayName( @Nullable Comparable value )
                                    {

                                        e.setDisplayName( value );
                                    }

                                    @Override
                                    public void setFieldsInculdeInDisplayName( List<String> includedFields )
                                    {

                                        e.setFieldsInculdeInDisplayName( includedFields );
                                    }

                                    @Override
                                    public void setFieldKeyForSecondResultLine( String fieldKeyForSecondResultLine )
                                    {
                                        e.setFieldKeyForSecondResultLine( fieldKeyForSecondResultLine );
                                    }

                                    @Override
                                    public void setResultLinesFactory( ResultLineFactory resultLinesFactory )
                                    {

                                        e.setResultLinesFactory( resultLinesFactory );
                                    }

                                    @Override
                                    public void setCacheEntry( Map<String, Object> cacheEntry )
                                    {

                                        e.setCacheEntry( cacheEntry );
                                    }

                                    @Override
                                    public int compareTo( Object o )
                                    {
                                        // Ordering delegates to the original hit's compareTo.
                                        return compareEntry( (SearchResultEntry<String>)o );
                                    }

                                    public int compareEntry( SearchResultEntry<String> other )
                                    {
                                        return e.compareTo( other );
                                    }
                                } );
                            }
                            else
                            {
                                continue;
                            }
                        }

                        // Reached only after a match, so each hidden hit is added through at most
                        // one link.
                        break;
                    }
                }
            }
        }

        // The partial-result flag of the raw search is kept.
        return new SearchResult<>( result, ids.isPartialResult() );
    }

    @Override
    public DriveEntry createShareEntry( DriveEntry linkSource, int permission )
    {
        return null;
    }

    @Override
    public List<DriveEntry> getShareLinks()
    {
        return null;
    }

    /**
     * Resolve the given path or ID and create all missing folders of the path.
     * 
     * @param path the path or ID
     * @return the existing or created entry
     * @throws DriveOperationConflictException if a folder can not be created
     */
    @Nonnull
    private DriveEntry ensureFolder( String path ) throws DriveOperationConflictException
    {
        // An entry found through resolve, with its license and permission checks, is returned as
        // it is.
        DriveEntry entry = resolve( path );
        if( entry != null )
        {
            return entry;
        }
        // Otherwise the path is built from the drive root: empty elements are skipped, an existing
        // child folder of the same name is entered, and a missing one is created. A file of the
        // same name does not count as a match, so createChild is asked for a folder with that
        // name.
        DriveEntry current = getRoot();
        String[] pathelements = DriveUtils.splitPath( path );
        for( int i = 0; i < pathelements.length; i++ )
        {
            String element = pathelements[i];
            if( !element.isEmpty() && current.hasFeature( Folder.class ) )
            {
                Folder folder = current.getFeature( Folder.class );
                boolean found = false;
                for( DriveEntry child : folder.getChildren() )
                {
                    if( child.getName().equals( element ) && child.hasFeature( Folder.class ) )
                    {
                        current = child;
                        found = true;
                        break;
                    }
                }
                if( !found )
                {
                    current = current.getFeature( Folder.class ).createChild( element );
                }
            }
        }
        return current;
    }

    @Override
    public DriveEntry createFolder( String parentPathOrID, String name ) throws DriveOperationConflictException
    {
        // The parent path is created as needed before the folder is added to it.
        return ensureFolder( parentPathOrID ).getFeature( Folder.class ).createChild( name );
    }

    @Override
    public DriveEntry createFile( String parentPathOrID, DataEntry dataEntry ) throws DriveOperationConflictException
    {
        // Missing parent folders are created before the file is added from the data entry.
        return ensureFolder( parentPathOrID ).getFeature( Folder.class ).createChild( dataEntry );
    }

    /**
     * Virtual, in-memory entry used as the parent of all mount roots: its path and name are empty,
     * its ID is MountID, it has no parent, and Folder is its only feature.
     */
    class MountRootEntry implements DriveEntry
    {

        /**
         * Feature types reported by hasFeature; getFeature likewise answers only for Folder.
         */
        private static final List<Class<? extends DriveFeature>> supportedFeatures;

        static
        {
            supportedFeatures = new ArrayList<>();
            supportedFeatures.add( Folder.class );
        }

        @Nonnull
        @Override
        public String getPath()
        {
            return "";
        }

        @Nonnull
        @Override
        public String getName()
        {
            return "";
        }

        @Nonnull
        @Override
        public String getID()
        {

            return "MountID";
        }

        @Override
        public long getLastModified() throws DriveIOException
        {
            return 0;
        }

        @Override
        public boolean exists()
        {
            return true;
        }

        @Override
        public boolean hasFeature( Class<? extends DriveFeature> type ) throws DriveIOException
        {
            return supportedFeatures.contains( type );
        }

        @Override
        @Nullable
        public <T extends DriveFeature> T getFeature( Class<T> type ) throws DriveIOException
        {
            if( type == Folder.class )
            {
                return (T)new Folder()
                {

                    @Nonnull
                    @Override
                    public List<DriveEntry> getChildren()
                    {
                        // The list is rebuilt on every call from the mount descriptions of the
                        // current user, and is empty when there is no current user.
                        // Persistence-provider mounts with a blank name are left out.
                        List<DriveEntry> result = new ArrayList<>();
                        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                        if( currentUserAccount != null )
                        {
                            Collection<MountDescription> descs = MountManager.getInstance().getMountDescriptions( currentUserAccount.getID() );
                            for( MountDescription desc : descs )
                            {
                                if( "PERSISTENCE_PROVIDER".equals( desc.getProvider() ) && desc.getName().isBlank() )
                                {
                                    // ignore persistence provider with empty name
                                }
                                else
                                {
                                    result.add( desc.getRoot() );
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    public boolean hasChildren()
                    {
                        // Builds the full child list just to answer.
                        return !getChildren().isEmpty();
                    }

                    @Override
                    public DriveEntry createChild( @Nonnull String name ) throws DriveOperationConflictException
                    {
                        // Children cannot be created below the mount root; both createChild
                        // variants throw.
                        throw new IllegalArgumentException( "This entry is only for interal usage" );
                    }

                    @Override
                    public DriveEntry createChild( @Nonnull DataEntry index ) throws DriveOperationConflictException
                    {
                        throw new IllegalArgumentException( "This entry is only for interal usage" );
                    }
                };
            }
            return null;
        }

        @Nullable
        @Override
        public DriveEntry getParent()
        {
            return null;
        }

        @Override
        public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
        {
        // can not be deleted
        }

        @Nonnull
        @Override
        public String getExtensionName()
        {

            return "";
        }
    };

    /**
     * Cache observer which updates the metadata and entry caches. It is registered first and handles the events synchronously, so
     * that the caches are up to date before the other observers are notified.
     * 
     * @see DriveObserver#synchronizedEvent()
     */
    class CacheObserver implements DriveObserver
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid()
        {
            // Returns true unconditionally, so dispatchEvent never skips this observer.
            return true;
        }

        /**
         * return true, in order to handle cache removing syncron with the event.
         * 
         * @see com.inet.drive.api.DriveObserver#synchronizedEvent()
         */
        @Override
        public boolean synchronizedEvent()
        {
            return true;
        }

        @Override
        public <T> void changed( EventType<T> eventType, T data )
        {
            // Metadata changes update the metadata cache: a null new value removes the cached
            // value, and any other value replaces it.
            if( eventType == EventType.MODIFIED )
            {
                EventType.MetaDataChange c = (EventType.MetaDataChange)data;
                if( c.getNewValue() == null )
                {
                    String cacheEntry = DriveUtils.getCacheEntry( c.getID(), c.getMetaKey().getKey() );
                    getMetaDataCache().remove( cacheEntry );
                }
                else
                {
                    String cacheEntry = DriveUtils.getCacheEntry( c.getID(), c.getMetaKey().getKey() );
                    getMetaDataCache().put( cacheEntry, c.getNewValue() );
                }
            }
            else if( eventType == EventType.REMOVED )
            {
                // A removal clears the cached value of every registered meta key for the ID and
                // drops the entry cache key equal to that ID; other event types leave both caches
                // alone.
                String path = ( (EventType.RemoveEvent)data ).getId();
                for( MetaKey key : MetaKeyRegistry.getAllMetaKeys() )
                {
                    String cacheEntry = DriveUtils.getCacheEntry( path, key.getKey() );
                    getMetaDataCache().remove( cacheEntry );
                }
                entryCache.remove( path );
            }
        }
    }

    /**
     * Wraps the caller's optional progress listener and forwards calls to it when one is given; it
     * also remembers which IDs take part in the operation and which have been started.
     */
    static class OperationTracker implements OperationProgressListener
    {

        /**
         * May be null; each forwarding method checks it first.
         */
        private OperationProgressListener listener;

        /**
         * the IDs of all entries which take part in the operation
         */
        private HashSet<String> operatedIDs = new HashSet<>();

        /**
         * IDs reported through startOperationFor, plus the differing origin IDs recorded by
         * trackEntry.
         */
        private HashSet<String> startedIDs = new HashSet<>();

        public OperationTracker( OperationProgressListener listener )
        {
            this.listener = listener;
        }

        /**
         * @return the operatedIDs
         */
        public HashSet<String> getOperatedIDs()
        {
            return operatedIDs;
        }

        @Override
        public void operateElements( HashSet<String> operatedIDs )
        {
            if( listener != null )
            {
                listener.operateElements( operatedIDs );
            }
            // Keeps the given set itself, not a copy.
            this.operatedIDs = operatedIDs;
        }

        @Override
        public void startOperationFor( @Nonnull String id )
        {
            if( listener != null )
            {
                listener.startOperationFor( id );
            }
            startedIDs.add( id );
        }

        /**
         * start tracking the given item.
         * 
         * @param item the item which is tracked now
         */
        public void trackEntry( @Nonnull DriveEntry item )
        {
            // The item's own ID is reported to the listener; when the origin ID differs from it,
            // the origin ID is only recorded locally.
            startOperationFor( item.getID() );
            String id = DriveIDUtils.getOriginID( item );
            if( !item.getID().equals( id ) )
            {
                startedIDs.add( id );
            }
        }

        @Nullable
        @Override
        public UploadListener getUploadListener()
        {
            if( listener != null )
            {
                return listener.getUploadListener();
            }
            // Null without a listener; DataEntry.setListener and setInputStream then receive null.
            return null;
        }
    }

    @Override
    public synchronized void addObserver( DriveObserver observer )
    {
        // Duplicates, judged by equals, are ignored, so an observer is not listed twice.
        if( observers.contains( observer ) )
        {
            return;
        }
        List<DriveObserver> newList = new ArrayList<>( observers );
        newList.add( observer );
        observers = Collections.unmodifiableList( newList );
    }

    @Override
    public synchronized void removeObserver( DriveObserver observer )
    {
        // An observer that is not registered is ignored.
        if( !observers.contains( observer ) )
        {
            return;
        }
        List<DriveObserver> newList = new ArrayList<>( observers );
        newList.remove( observer );
        observers = Collections.unmodifiableList( newList );
    }

    /**
     * Send the notification to all observers and also the cloud observer
     */
    @Override
    public <T> void notifyObservers( EventType<T> eventType, T data )
    {
        // Local observers run first; then the event is broadcast through persistence tagged with
        // this instance's ID, so this node drops it when it arrives back.
        dispatchEvent( eventType, data );
        Persistence.getRecoveryEnabledInstance().sendEvent( new PersistenceCloudEvent( persistenceID, eventType, data ) );
    }

    @Override
    public <T> void notifyObservers( EventType<T> eventType, T data, MountDescription mountDescription )
    {
    }

    /**
     * Send the event to all local observers without the cloud observer
     * 
     * @param <T> the event parameter
     * @param eventType the type of event
     * @param data the parameter data
     */
    public <T> void dispatchEvent( EventType<T> eventType, T data )
    {
        // Entries are logged by their ID, other data by its string form.
        if( DrivePlugin.LOGGER.isDebug() )
        {
            if( data instanceof DriveEntry )
            {
                DrivePlugin.LOGGER.debug( "Event Received: " + eventType + "\tdata: " + ( (DriveEntry)data ).getID() );
            }
            else
            {
                DrivePlugin.LOGGER.debug( "Event Received: " + eventType + "\tdata: " + data );
            }
        }
        // Observers are visited in list order. Synchronous observers run on the calling thread, so
        // an exception from one reaches the caller and the rest are not notified. Asynchronous
        // ones run on the common fork-join pool under a privileged user scope, and their failures
        // are only logged.
        for( DriveObserver observer : observers )
        {
            if( !observer.isValid() )
            {
                continue;
            }
            if( observer.synchronizedEvent() )
            {
                observer.changed( eventType, data );
            }
            else
            {
                // async mode
                pendingEvents.incrementAndGet();
                ForkJoinPool.commonPool().execute( () -> {
                    try (UserAccountScope scope = UserAccountScope.createPrivileged())
                    {
                        observer.changed( eventType, data );
                    }
                    catch( Throwable t )
                    {
                        DrivePlugin.LOGGER.error( "An event occured an error: ", t );
                    }
                    finally
                    {
                        pendingEvents.decrementAndGet();
                    }
                } );
            }
        }
    }

    /**
     * Notify all local observers except the search engine. This does not contain the cloud observer. This is used for the events of
     * other cluster nodes.
     * 
     * @param <T> the event parameter
     * @param eventType the type of event
     * @param data the parameter data
     */
    public <T> void notifyLocalObservers( EventType<T> eventType, T data )
    {
        // All remaining observers run synchronously on the calling thread. The search engine is
        // excluded, and getSearchEngine may create one here if none was set.
        for( DriveObserver observer : observers )
        {
            if( !observer.isValid() )
            {
                continue;
            }
            if( observer == getSearchEngine() )
            {
                // no event on search engine
                continue;
            }
            observer.changed( eventType, data );
        }
    }

    /**
     * Handle an event of another cluster node. Events sent by this instance are ignored.
     * 
     * @param event the received event
     */
    public void handleCloudEvent( @Nonnull PersistenceCloudEvent event )
    {
        // Events carrying this instance's ID were already dispatched locally by notifyObservers
        // and are dropped.
        if( !persistenceID.equals( event.getPersistenceID() ) )
        {
            // Handling is passed to ThreadPool.DEFAULT.startSubThread with a session of the
            // privileged account.
            ThreadPool.DEFAULT.startSubThread( () -> {
                // Modify, remove and refresh events are rebuilt from the event's fields; every
                // other type carries an entry, which is obtained here.
                if( EventType.MODIFIED == event.getEventType() )
                {
                    notifyLocalObservers( event.getEventType(),
                        new EventType.MetaDataChange( event.getEntryID(), event.getMetakey() ) );
                }
                else if( event.getEventType() == EventType.REMOVED )
                {
                    // change / remove cache
                    notifyLocalObservers( EventType.REMOVED, new EventType.RemoveEvent( event.getEntryID(), event.getName() ) );
                }
                else if( event.getEventType() == EventType.REFRESH )
                {
                    notifyLocalObservers( EventType.REFRESH, GUID.valueOf( event.getEntryID() ) );
                }
                else
                {
                    DriveEntry entry = null;
                    // IDs with the m_ prefix become lazy entries built from the event's ID, parent
                    // ID and folder flag, without any lookup.
                    if( event.getEntryID().startsWith( "m_" ) )
                    {
                        // lazy entry
                        entry = new LazyDriveEntry( event.getEntryID(), event.getParentID(), event.isFolder() );
                    }
                    else
                    {
                        // The entry may not be visible yet, so the lookup is polled every 10 ms.
                        // The budget starts at 500 and drops by 10 per sleep, and the last sleep
                        // happens at 0; after 51 sleeps, roughly half a second, the event is
                        // dropped without notifying anyone.
                        entry = loadEntry( event.getEntryID() );
                        int i = 5 * 100;
                        while( entry == null )
                        {
                            if( i < 0 )
                            {
                                // after about half a second, we stop waiting for the entry.
                                return;
                            }
                            // the entry may not be visible yet, wait for it.
                            try
                            {
                                Thread.sleep( 10 );
                            }
                            catch( InterruptedException e )
                            {
                                // An interrupt is turned into a RuntimeException, which ends this
                                // handling.
                                throw new RuntimeException( e );
                            }
                            entry = loadEntry( event.getEntryID() );
                            i -= 10;
                        }

                    }
                    notifyLocalObservers( event.getEventType(), entry );
                }
            }, new BaseRunnableSession( UserManager.PRIVILEGED_ACCOUNT_ID ) );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.persistence.PersistenceListener#eventReceived(java.lang.Object)
     */
    public void eventReceived( @Nonnull Object eventObj )
    {
        // The listener is expected to deliver only PersistenceCloudEvent objects; the cast fails
        // for anything else.
        PersistenceCloudEvent event = (PersistenceCloudEvent)eventObj;
        handleCloudEvent( event );
    }
}
