/*
 * Resolves drive paths and IDs to entries, runs copy and move with conflict detection and
 * user-chosen resolutions, filters search hits by permission, and spreads change events to
 * observers on this and other instances. resolve(String) checks the license and drive permission,
 * then sends "/"-prefixed input to resolvePath and anything else to resolveEntry; both end in
 * resolveRelative, which walks folder children one segment at a time. move and copy turn the
 * caller's resolutions into a conflict map, pre-check, then recurse through moveEntry or copyEntry
 * with one OperationTracker that limits work to a pre-collected ID set and gathers event log
 * entries. notifyObservers runs observers locally and sends a PersistenceCloudEvent;
 * handleCloudEvent replays events from other instances through dispatchRemote, while the
 * synchronous CacheInvalidationObserver keeps the meta-data cache and the entry cache in step with
 * MODIFIED and REMOVED events.
 */
package com.inet.drive.server;

import static com.inet.drive.api.DriveObserver.EventType.MODIFIED;
import static com.inet.drive.api.DriveObserver.EventType.MOVE;
import static com.inet.drive.api.DriveObserver.EventType.REFRESH;
import static com.inet.drive.api.DriveObserver.EventType.REMOVED;
import static com.inet.drive.api.DriveObserver.EventType.SHARE;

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
import com.inet.drive.api.DriveObserver.EventType.MetaDataChange;
import com.inet.drive.api.DriveObserver.EventType.MoveEvent;
import com.inet.drive.api.DriveObserver.EventType.RemoveEvent;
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
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.drive.server.eventlog.OperationEntryForEventLog;
import com.inet.drive.server.linked.LinkedDriveEntry;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.server.persistence.PersistentDriveEntry;
import com.inet.drive.server.search.DriveSearchIndex;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.server.search.ReindexListener;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.server.sharing.SharedWithMeRoot;
import com.inet.drive.server.sharing.SharingMountProvider;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.error.ErrorCode;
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
 * Serves as the drive and as a persistence listener; eventReceived casts each incoming event to
 * PersistenceCloudEvent and passes it to handleCloudEvent.
 */
public class ServerDrive implements Drive, PersistenceListener<PersistenceCloudEvent>
{

    /**
     * Synthetic parent whose Folder children are the current user's mount roots; resolvePath tries
     * it last, and getRoots lists its children under MOUNTS.
     */
    private final DriveEntry mountsEntry = new MountRootEntry();

    /**
     * Built on first use by getRoot under double-checked locking; reset sets it back to null so
     * the next access checks persistence and wraps the root again.
     */
    private PersistentDriveEntry rootEntry;

    /**
     * Registered as an observer in the constructor and replaced in reset; every read, view and
     * edit check in resolution, conflict checking and search goes through it.
     */
    @Nonnull
    private PersistencePermissionChecker permissionChecker;

    /**
     * Copy-on-write list: addObserver and removeObserver build a new unmodifiable list under the
     * instance lock and swap it in, so the dispatch loops iterate a fixed snapshot without
     * locking. Synchronous observers always come before asynchronous ones.
     */
    private List<DriveObserver> observers = Collections.unmodifiableList(new ArrayList<>());

    /**
     * Created on demand by getSearchObserver; dispatchRemote leaves it out, so remote events never
     * reach the index.
     */
    private DriveSearchIndex searchObserver;

    /**
     * Attached to the search engine of the current index; setSearchObserver detaches it from the
     * old engine before attaching it to the new one.
     */
    private final ReindexListener searchResultListener = new ReindexListener();

    /**
     * Meta-data values keyed by DriveUtils.getCacheEntry(id, key); CacheInvalidationObserver
     * stores a value on MODIFIED and drops every registered key of an ID on REMOVED.
     */
    private MemoryStoreMap<String, Object> cache = new MemoryStoreMap<>(30000, true);

    /**
     * Keeps built entry objects so repeated lookups reuse them; filled by resolveStoredEntry, the
     * link branch of resolveEntry, createFolder and createFile, and cleared for an ID on REMOVED.
     */
    private MemoryStoreMap<String, DriveEntry> entryCache = new MemoryStoreMap<>(30000, true);

    /**
     * Stamped into each outgoing PersistenceCloudEvent so handleCloudEvent can drop events this
     * instance sent itself; reset draws a new one.
     */
    private GUID instanceID = GUID.generateNew();

    // total number of pending events
    private final AtomicInteger pendingEvents = new AtomicInteger();

    /**
     * Reset the server drive into an initial state. Warning this will lose all observers that have been already
     * registered.
     */
    public void reset()
    {
        // Clearing the root makes getRoot test persistence again and build a fresh root wrapper on
        // the next lookup.
        rootEntry = null;
        // Fresh caches drop every cached meta-data value and entry object built before the reset.
        cache = new MemoryStoreMap<>(30000, true);
        entryCache = new MemoryStoreMap<>(30000, true);
        // The old checker is removed before the new one is built so it stops receiving events;
        // addObserver ignores duplicates, so re-adding an observer that is already registered has
        // no effect.
        removeObserver(permissionChecker);
        permissionChecker = new PersistencePermissionChecker(this);
        // Events stamped with the previous ID that arrive after this line no longer match and are
        // handled as remote events by handleCloudEvent.
        instanceID = GUID.generateNew();
        // The old permission checker is replaced by the new one; the other observers stay
        // registered, and the search index (created on demand) and the share manager are added if missing.
        addObserver(getSearchObserver());
        addObserver(permissionChecker);
        addObserver(ShareManager.getInstance());
    }

    @Override
    public @Nonnull PermissionChecker getPermissionChecker()
    {
        return permissionChecker;
    }

    public MemoryStoreMap<String, Object> getCache()
    {
        return cache;
    }

    /**
     * The search observer and the share manager are not added here; getSearchObserver registers
     * the default index on first use, and reset adds both.
     */
    public ServerDrive()
    {
        // Created before any observer is added because the checker itself is one of the observers.
        permissionChecker = new PersistencePermissionChecker(this);
        // CacheInvalidationObserver reports synchronizedEvent true, so addObserver puts it in the
        // synchronous block and it runs on the dispatching thread before any asynchronous
        // observer.
        addObserver(new CacheInvalidationObserver());
        addObserver(permissionChecker);
    }

    /**
     * Set a new search index observer that handle reindexes.
     *
     * @param searchObserver the search index observer
     */
    public void setSearchObserver(@Nonnull DriveSearchIndex searchObserver)
    {
        // On replacement the old index stops getting drive events and the shared listener leaves
        // its engine, so the listener is attached to one engine at a time.
        if (this.searchObserver != null)
        {
            removeObserver(this.searchObserver);
            this.searchObserver.getSearchEngine().removeSearchResultListener(searchResultListener);
        }
        // The new index is attached to the engine first, then registered as an observer.
        this.searchObserver = searchObserver;
        this.searchObserver.getSearchEngine().addSearchResultListener(searchResultListener);
        addObserver(this.searchObserver);
    }

    /**
     * Get the search index observer or create the default observer.
     *
     * @return the search observer that handle reindexes. Never null.
     */
    public @Nonnull DriveSearchIndex getSearchObserver()
    {
        // The first call registers DriveSearchIndex.getInstance(); search, searchVisibleIDs and
        // dispatchRemote call this method, so any of them can trigger that registration.
        if (searchObserver == null)
        {
            setSearchObserver(DriveSearchIndex.getInstance());
        }
        return searchObserver;
    }

    private DriveEntry getRoot()
    {
        // The lock is taken only while the root is unset. If the root is missing in
        // persistence (DrivePersistenceUtils.getDriveRootPath()), it is created before it is wrapped.
        if (rootEntry == null)
        {
            // The inner null check under the lock stops two threads that both saw null from each
            // building a root.
            synchronized (this)
            {
                // When the stored root at DrivePersistenceUtils.getDriveRootPath() is missing, it
                // is created before the wrapper is made, so the wrapper always points at an
                // existing entry.
                if (rootEntry == null)
                {
                    // check root exists for PersistanceDrive
                    if (!Persistence.getRecoveryEnabledInstance().resolve( DrivePersistenceUtils.getDriveRootPath() ).exists())
                    {
                        // force the creation of root
                        PersistentDriveEntry.createRoot(this);
                    }
                    // "Drive" is the same ID that resolve and resolveEntry map straight to this
                    // root.
                    rootEntry = new PersistentDriveEntry("Drive", this);
                }
            }
        }
        return rootEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable DriveEntry resolve(@Nullable String pathOrID)
    {
        // The license check sits before the try, so its AccessForbiddenException reaches the
        // caller instead of being turned into null by the catch below.
        if( !DriveUtils.hasValidLicense() )
        {
            throw new AccessForbiddenException( DrivePlugin.MSG_SERVER.getMsg( "drive.invalid.license" ) );
        }
        // Every other failure inside this block is logged and returns null, so callers cannot tell
        // a missing entry from an error.
        try
        {
            // Without the drive permission every lookup gives null, including the root.
            if (!SystemPermissionChecker.checkAccess(DrivePermission.DRIVE_PERMISSION))
            {
                return null;
            }
            // Null, blank, "/" (also with surrounding spaces, as it is trimmed) and "Drive" all
            // return the root; for example " / " resolves to the root.
            if (pathOrID == null || pathOrID.isBlank())
            {
                return getRoot();
            }
            if (pathOrID.trim().equals("/") || pathOrID.equals("Drive"))
            {
                return getRoot();
            }

            long start = System.currentTimeMillis();
            DriveEntry resolve;
            // A leading slash selects path lookup, e.g. "/docs/a.txt"; anything else is handled as
            // an ID, an ID with path or a mount or shared ID.
            if (pathOrID.startsWith("/"))
            {
                resolve = resolvePath(pathOrID);
            }
            else
            {
                resolve = resolveEntry(pathOrID);
            }
            // Only logs a warning when a lookup takes longer than 500 ms; the result is returned
            // either way.
            long time = System.currentTimeMillis() - start;
            if (time > 500)
            {
                DrivePlugin.LOGGER.warn("Resolving the entry with " + pathOrID + " takes too long. " + time);
            }

            return resolve;
        }
        catch (Throwable t)
        {
            // Provider errors, bad IDs and runtime exceptions all become null here.
            DrivePlugin.LOGGER.warn("Error while resolving entry for = " + pathOrID, t);
            return null;
        }
    }

    @Override
    public @Nullable DriveEntry resolve(@Nullable Path path)
    {
        // A null path gives null rather than the root, unlike a null string in resolve(String).
        if (path == null)
        {
            return null;
        }
        // Backslashes become forward slashes and a leading slash is added, so a relative
        // Windows-style path docs\a.txt is looked up as /docs/a.txt through the path branch.
        String pathString = path.toString();
        pathString = pathString.replace('\\', "/".charAt(0));
        if (!pathString.startsWith("/"))
        {
            pathString = "/" + pathString;
        }
        return resolve(pathString);
    }

    @Override
    public @Nonnull Map<ROOT_TYPES, List<DriveEntry>> getRoots()
    {
        // The DRIVE root is always listed; SHARED and MOUNTS are added only when they have
        // something to show.
        Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = new HashMap<>();
        roots.put(ROOT_TYPES.DRIVE, List.of(getRoot()));

        // check if the SharedWithMe root is visible
        DriveEntry sharedWithMeRoot = resolve("SharedWithMe");
        // SHARED is listed when the shared root has children or the current user has any hidden
        // share IDs; resolveEntry uses the same test for "SharedWithMe", so both must change
        // together.
        if (sharedWithMeRoot != null)
        {
            Folder folder = sharedWithMeRoot.getFeature(DriveEntry.FOLDER);
            GUID userID = UserManager.getInstance().getCurrentUserAccountID();
            if ((folder != null && folder.hasChildren()) || (userID != null && !ShareManager.getInstance().getHiddenShareIds(userID).isEmpty()))
            {
                roots.put(ROOT_TYPES.SHARED, List.of(sharedWithMeRoot));
            }
        }

        // check if mounts are available
        Folder mountsFolder = mountsEntry.getFeature(Folder.class);
        // hasChildren builds the full child list, so mount descriptions are read twice here;
        // MOUNTS holds the mount roots themselves, not the synthetic parent.
        if (mountsFolder != null && mountsFolder.hasChildren())
        {
            roots.put(ROOT_TYPES.MOUNTS, mountsFolder.getChildren());
        }
        return roots;
    }

    // Mount or path has a "/" at the beginning
    public DriveEntry resolvePath(String pathOrID)
    {
        // The drive tree is tried first; only when it finds nothing are the shared tree and then
        // the mounts tried.
        DriveEntry result = resolveRelative(getRoot(), pathOrID);
        // For the shared tree the shared root's path is cut off and the rest is resolved relative
        // to the shared root.
        if (result == null && pathOrID.startsWith(SharedWithMeRoot.INSTANCE.getPath()))
        {
            result = resolveRelative(SharedWithMeRoot.INSTANCE, pathOrID.substring(SharedWithMeRoot.INSTANCE.getPath().length()));
        }
        if (result == null)
        {
            // mountsEntry has an empty path and extension, so the segment walk in resolveRelative
            // matches its children, the mount roots, by mount root ID; "/<mountRootID>/sub" thus
            // reaches the mount branch.
            result = resolveRelative(mountsEntry, pathOrID);
        }
        return result;
    }

    // resolve a path or ID relative to the given entry
    public DriveEntry resolveRelative(DriveEntry startingEntry, String pathOrID)
    {
        // A blank remainder returns the start entry, which is how recursive calls end once every
        // segment has been used.
        if (pathOrID.isBlank())
        {
            return startingEntry;
        }

        // check is id or a path to an entry in a mount
        if (DriveIDUtils.isID(pathOrID))
        {
            // An ID is accepted only when the resolved entry's path starts with the start entry's
            // path; otherwise the input falls through and is treated as a path.
            DriveEntry resolve = resolve(pathOrID);
            if (resolve != null)
            {
                if (resolve.getPath().startsWith(startingEntry.getPath()))
                {
                    return resolve;
                }
            }
        }

        // Mount?
        if ("MountRoot".equals(startingEntry.getExtensionName()))
        {
            // A MountRoot start entry hands the whole remainder to its mount description, with "/"
            // as the base.
            Mount mountFeature = startingEntry.getFeature(DriveEntry.MOUNT);
            if (mountFeature != null)
            {
                // forward to the mount source file service
                MountDescription desc = mountFeature.getDescription();
                // A hit is wrapped in LinkedDriveEntry only when it exists; a missing hit falls
                // through to the later steps.
                DriveEntry linkedResolve = desc.resolve(startingEntry, "/", pathOrID);
                if (linkedResolve != null && linkedResolve.exists())
                {
                    return new LinkedDriveEntry(startingEntry, desc, this, "/", linkedResolve.getPath());
                }
            }
        }

        // search?
        if (startingEntry == getRoot())
        {
            // Search is tried only when starting at the drive root, and resolveBySearch returns an
            // entry only for one visible hit whose path equals the input.
            DriveEntry res = resolveBySearch(pathOrID);
            if (res != null)
            {
                return res;
            }
        }

        // first segment contains linkedEntry?
        if (startingEntry instanceof LinkDriveEntry)
        {
            // A link entry resolves its own subtree, so the segment walk below never runs for it.
            return ((LinkDriveEntry)startingEntry).resolve(pathOrID);
        }

        // iterate over the parts
        String[] segments = DriveUtils.splitPath(pathOrID);
        // When splitPath gives an empty last segment, only folders may match the final name; this
        // flag is what stops a file from matching in that case.
        boolean lastSegmentEmpty = segments[segments.length - 1].isEmpty();
        DriveEntry entry = startingEntry;
        // If the start entry is not a folder, the loop is skipped and the start entry is returned
        // whatever the segments are.
        if (entry.hasFeature(Folder.class))
        {
            for (int i = 0; i < segments.length; i++)
            {
                String segment = segments[i];
                boolean match = false;

                Folder folder = entry.getFeature(Folder.class);
                if (folder == null)
                {
                    DrivePlugin.LOGGER.warn("No Folder for ID. " + entry.getID() + " (" + entry.getPath() + ")");
                    return null;
                }

                // iterate over folder entries
                for (DriveEntry en : folder.getChildren())
                {
                    // A child matches when its name equals the segment and it is a folder, or it
                    // is the final segment and the path does not end with an empty segment; so
                    // "/a.txt/b" fails at "a.txt".
                    if (en != null && segment.equals(en.getName())
                        && (en.hasFeature(Folder.class) || (!lastSegmentEmpty && i == segments.length - 1)))
                    {
                        entry = en;
                        // A link entry takes over the remaining segments; joinPath returns them
                        // without a leading slash, so "/" is prepended, and with none left the
                        // link itself is the result.
                        if (entry instanceof LinkDriveEntry)
                        {
                            String path = joinPath(segments, i + 1);
                            return path.isEmpty() ? (LinkDriveEntry)entry : ((LinkDriveEntry)entry).resolve("/" + path);
                        }
                        // continue with the next segment inside this entry
                        match = true;
                        break;
                    }
                    else if (en != null && en.getExtensionName().equals("MountRoot")
                        && segment.equals(DriveIDUtils.getMountRootID(en.getID())))
                    {
                        // resolve mount
                        entry = en;
                        // Mount roots are matched by the mount root ID taken from their entry ID,
                        // not by display name; any remaining path is resolved relative to the
                        // mount root, which reaches the MountRoot branch above.
                        String path = joinPath(segments, i + 1);
                        if (!path.isEmpty())
                        {
                            return resolveRelative(entry, "/" + path);
                        }
                        match = true;
                        break;
                    }
                }
                // A segment without a match ends the lookup with null; no partial result is
                // returned.
                if (!match)
                {
                    // no match found, we return null
                    return null;
                }
            }
        }
        return entry;
    }

    private static @Nonnull String joinPath(@Nonnull String[] segments, int fromSegment)
    {
        // Joins the segments from fromSegment onward with "/": ["a","b","c"] from 1 gives "b/c",
        // and from 3 gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = fromSegment; i < segments.length; i++)
        {
            if (sb.length() > 0)
            {
                sb.append("/");
            }
            sb.append(segments[i]);
        }
        return sb.toString();
    }

    /**
     * Resolve an entry via the search engine
     *
     * @param pathOrID the path or ID of the entry
     * @return the entry
     */
    private @Nullable DriveEntry resolveBySearch(String pathOrID)
    {
        // The search command is built from the input before normalizing; the leading slash is
        // added only for the path comparison below.
        SearchCommand cmd = DriveUtils.getSearchCommand(pathOrID);
        if (!pathOrID.startsWith("/"))
        {
            // all paths starting with a "/"
            pathOrID = "/" + pathOrID;
        }
        // Hits are already limited to VIEWER access; zero or several hits give null, so an
        // ambiguous name never resolves by search.
        Set<String> searchResult = searchVisibleIDs(cmd);
        if (searchResult.size() == 1)
        {
            for (String id : searchResult)
            {
                DriveEntry resolve = resolveEntry(id);
                // The hit must also allow READ_ACCESS and its path must equal the requested path
                // exactly, so a same-named entry elsewhere is not returned.
                if (resolve != null && getPermissionChecker().hasPermission(id, false, Permissions.READ_ACCESS) && pathOrID.equals(resolve.getPath()))
                {
                    return resolve;
                }
                DrivePlugin.LOGGER.debug("Search returned the following ID '" + id + "', which could not be resolved.");
            }
        }
        return null;
    }

    // id, mount id or id with path
    public DriveEntry resolveEntry(String pathOrID)
    {
        // Tries in order: the root and SharedWithMe aliases, ID with path, shared root IDs, mount
        // root IDs, plain stored IDs, and multi-part IDs that point into a link.
        if (pathOrID.equals("Drive"))
        {
            return getRoot();
        }
        if (pathOrID.equals("SharedWithMe"))
        {
            Folder folder = SharedWithMeRoot.INSTANCE.getFeature(DriveEntry.FOLDER);
            GUID userID = UserManager.getInstance().getCurrentUserAccountID();
            if ((folder != null && folder.hasChildren()) || (userID != null && !ShareManager.getInstance().getHiddenShareIds(userID).isEmpty()))
            {
                return SharedWithMeRoot.INSTANCE;
            }
            return null;
        }

        // -- linked entry --
        if (DriveIDUtils.isIDWithPath(pathOrID))
        {
            // The ID part is resolved on its own, recursively, and the path part is then resolved
            // relative to that entry; a missing ID part gives null.
            String mountID = DriveIDUtils.extractID(pathOrID);
            String path = DriveIDUtils.extractPath(pathOrID);
            DriveEntry mountEntry = resolveEntry(mountID);
            if (mountEntry != null)
            {
                return resolveRelative(mountEntry, path);
            }
            return null;
        }

        // -- shared with me entry --
        if (DriveIDUtils.getSharedRootID(pathOrID) != null)
        {
            // Shared child IDs carry an "s_" prefix followed by the name taken from the input; a
            // provider ID in the input selects a sub-entry through the sharing mount description.
            String mountName = DriveIDUtils.getSharedRootID(pathOrID);
            Folder folder = SharedWithMeRoot.INSTANCE.getFeature(DriveEntry.FOLDER);
            if (mountName != null && folder != null)
            {
                for (DriveEntry share : folder.getChildren())
                {
                    // If no child matches, this branch does not return and the input continues to
                    // the mount and ID checks below.
                    if (share.getID().equals("s_" + mountName))
                    {
                        String path = DriveIDUtils.getProviderID(pathOrID);
                        if (path == null)
                        {
                            return share;
                        }

                        // resolve mount
                        return SharingMountProvider.DESCRIPTION.resolve(share, "s_" + mountName, path);
                    }
                }
            }
        }

        // -- mount --
        if (DriveIDUtils.getMountRootID(pathOrID) != null)
        {
            // A known mount root is returned only to its owner or a privileged account; anyone
            // else gets null even though the description exists.
            String mountRootID = DriveIDUtils.getMountRootID(pathOrID);
            MountDescription desc = MountManager.getInstance().getMountDescription(GUID.valueOf(mountRootID));
            if (desc != null)
            {

                // check if our own mount?
                GUID rootUserID = UserManager.getInstance().getCurrentUserAccountID();
                // Ownership is decided by comparing the description's user ID with the current
                // account ID.
                if (PersistencePermissionChecker.isPrivilegedAccount(UserManager.getInstance().getCurrentUserAccount())
                    || desc.getUserID().equals(rootUserID))
                {
                    DriveEntry rootEntry = desc.getRoot();

                    // A provider ID selects an entry inside the mount, wrapped in LinkedDriveEntry
                    // with base "/"; without one the mount root itself is returned.
                    String path = DriveIDUtils.getProviderID(pathOrID);
                    if (path != null)
                    {
                        // forward to the mount source file service
                        return new LinkedDriveEntry(rootEntry, desc, this, "/", path);
                    }
                    return rootEntry;
                }
            }
            return null;
        }

        // search for entry by ID
        if (pathOrID.startsWith("/"))
        {
            // A path that reached this point is not looked up as an ID.
            return null;
        }

        // Multi-part IDs go on to the link handling below; a plain ID goes to resolveStoredEntry
        // only when its storage entry exists and it has more than three characters, otherwise it
        // also goes on below; anything else is null.
        if (DriveIDUtils.hasMoreIDs(pathOrID))
        {
            // ok
        }
        else if (DriveIDUtils.isID(pathOrID))
        {
            // Existence is tested under /drive/ with the ID turned into a storage path by
            // DrivePersistenceUtils.toStoragePath.
            if (Persistence.getRecoveryEnabledInstance().resolve("/drive/" + DrivePersistenceUtils.toStoragePath(pathOrID)).exists())
            {
                // IDs of three characters or fewer are never served from storage here, even when
                // present.
                if (pathOrID.length() > 3)
                {
                    return resolveStoredEntry(pathOrID);
                }
            }
        }
        else
        {
            return null;
        }
        // sub-entry in mount
        // first ID is a file in mount id
        @Nonnull
        String[] ids = DriveIDUtils.splittID(pathOrID);
        // The first ID names the link and the rest are merged into one sub-entry ID; for ids [p,
        // x, y] the sub ID is mergeID(x, y), and for [p] it stays null.
        @Nonnull
        String parentID = ids[0];
        // Without a mount base ID the first part does not name a link, so the lookup ends with
        // null.
        String baseID = DriveIDUtils.getMountBaseID(parentID);
        if (baseID == null)
        {
            return null;
        }
        // remaining IDs are sub-entries in that file
        String subEntryID = null;
        for (int i = 1; i < ids.length; i++)
        {
            if (subEntryID == null)
            {
                subEntryID = ids[i];
            }
            else
            {
                subEntryID = DriveIDUtils.mergeID(subEntryID, ids[i]);
            }
        }
        // The link must exist under /drive/link/ with the base ID, and the user needs READ_ACCESS
        // on the base ID.
        if (Persistence.getRecoveryEnabledInstance().resolve("/drive/link/" + baseID).exists())
        {
            if (!permissionChecker.hasPermission(baseID, false, Permissions.READ_ACCESS))
            {
                return null;
            }
            // The cache is keyed by the full input, and only a bare link without sub ID is served
            // from it or stored in it; sub-entries are resolved anew each time.
            DriveEntry linkDriveEntry = entryCache.get(pathOrID);
            if (linkDriveEntry != null && subEntryID == null)
            {
                return linkDriveEntry;
            }
            // A sub ID is resolved through a freshly built link entry, whether or not a cached one
            // exists.
            linkDriveEntry = new LinkDriveEntry(parentID, this);
            if (subEntryID == null)
            {
                entryCache.put(pathOrID, linkDriveEntry);
                return linkDriveEntry;
            }
            return ((LinkDriveEntry)linkDriveEntry).resolve(subEntryID);
        }
        // perhaps is deleted already
        return null;
    }

    public @Nullable DriveEntry resolveStoredEntry(@Nonnull String id)
    {
        // Permission is checked before the cache, so a cached entry is never returned to a user
        // without read access.
        if (!permissionChecker.hasPermission(id, false, Permissions.READ_ACCESS))
        {
            return null;
        }
        // A hit here skips the persistence existence test, so a cached entry stays until REMOVED
        // clears it.
        DriveEntry driveEntry = entryCache.get(id);
        if (driveEntry != null)
        {
            return driveEntry;
        }
        // Only existing storage entries are wrapped and cached; a missing one is not cached, so a
        // later creation becomes visible.
        PersistenceEntry persistenceLinkEntry = DrivePersistenceUtils.getDriveEntry(id);
        if (persistenceLinkEntry.exists())
        {
            driveEntry = new PersistentDriveEntry(id, this);
            entryCache.put(id, driveEntry);
            return driveEntry;
        }
        // perhaps is deleted already
        return null;
    }

    @Override
    public @Nullable DriveEntry move(@Nonnull DriveEntry source, @Nonnull DriveEntry newParent,
                                     @Nullable List<SingleEntryConflict> conflictResolutions, boolean checkOnly,
                                     @Nullable OperationProgressListener progress)
        throws DriveOperationConflictException {
        // Wraps the list form; returns the first moved entry, or null when nothing was moved, for
        // example when the source was skipped.
        List<DriveEntry> move = move(List.of(source), newParent, conflictResolutions, checkOnly, progress);
        return move != null && !move.isEmpty() ? move.get(0) : null;
    }

    @Override
    public @Nullable List<DriveEntry> move(@Nonnull List<DriveEntry> sources, @Nonnull DriveEntry newParent,
                                           List<SingleEntryConflict> conflictResolutions, boolean checkOnly,
                                           OperationProgressListener progress)
        throws DriveOperationConflictException {
        try
        {
            // Marks a move for the whole call; the finally clears it, and finishMove and the copy
            // fallback in moveEntry may clear it earlier.
            DriveUtils.startOperation(DriveUtils.OperationType.MOVE);
            // Resolutions are stored under both the existing and the replacement ID, and conflicts
            // without a resolution are dropped.
            Map<String, SingleEntryConflict> conflictMap = toConflictMap(conflictResolutions);
            // Duplicate sources and sources resolved with skip or skipAll are removed before
            // anything is checked.
            sources = removeSkippedEntries(sources, conflictMap);
            // The pre-checks run only when checkOnly is false; with checkOnly true the move loop
            // below runs without them.
            if (!checkOnly)
            {
                // Conflicts found before any change are thrown with the flag false; conflicts
                // collected while moving are thrown after the loop with the flag true.
                List<SingleEntryConflict> conflicts = checkConflicts(sources, newParent, conflictMap, false);
                if (!conflicts.isEmpty())
                {
                    throw new DriveOperationConflictException(false, conflicts);
                }
                for (DriveEntry source : sources)
                {
                    // samepath is raised when the target lies at or below the source;
                    // protectedChild is raised when some persistence descendant lacks EDITOR
                    // access.
                    if (isSamePathScope(source, newParent))
                    {
                        throw DriveOperationConflictException.createSingleConflictException(false,
                            new SingleEntryConflict(source.getID(), CONFLICT.samepath));
                    }
                    // canEditSubelements lists the whole subtree, so this step scales with the
                    // size of each source.
                    if (!canEditSubelements(source))
                    {
                        throw DriveOperationConflictException.createSingleConflictException(false,
                            new SingleEntryConflict(source.getID(), CONFLICT.protectedChild));
                    }
                }
            }
            List<DriveEntry> result = new ArrayList<>();
            List<SingleEntryConflict> conflicts = new ArrayList<>();
            // The tracker holds the IDs of all sources and their subelements; copyEntry skips
            // anything outside that set.
            OperationTracker tracker = createTracker(sources, progress);
            for (DriveEntry source : sources)
            {
                DriveEntry movedSource = moveEntry(source, newParent, conflictMap, conflicts, tracker, true);
                if (movedSource != null)
                {
                    result.add(movedSource);
                }
            }
            // Entries moved before a conflict stay moved; the exception only reports the conflicts
            // collected.
            if (!conflicts.isEmpty())
            {
                throw new DriveOperationConflictException(true, conflicts);
            }
            // Gives null rather than an empty list when nothing was moved.
            return !result.isEmpty() ? result : null;
        }
        finally
        {
            DriveUtils.startOperation(null);
        }
    }

    private @Nullable DriveEntry moveEntry(@Nonnull DriveEntry source, @Nonnull DriveEntry newParent,
                                          Map<String, SingleEntryConflict> conflictMap,
                                          List<SingleEntryConflict> conflicts,
                                          @Nonnull OperationTracker tracker,
                                          boolean finishOperations)
    {
        // Only skip is handled here; skipAll sources were already removed by removeSkippedEntries.
        SingleEntryConflict conflict = conflictMap.get(source.getID());
        if (conflict != null && conflict.getResolution() == RESOLUTION.skip)
        {
            // skip this entry
            return null;
        }

        // Reports the start to the progress listener once per ID, and marks the origin ID as
        // started too.
        tracker.startEntry(source);

        String targetName = newParent.getPath();
        DriveEntry entry = null;
        try
        {
            // Joins parent path and name with one slash: "/a" or "/a/" plus "b.txt" gives
            // "/a/b.txt".
            String newPath = targetName + (!targetName.endsWith("/") ? "/" : "") + source.getName();
            // The lookup runs as the current user, so an entry the user cannot see comes back null
            // here.
            DriveEntry existing = resolve(newPath);
            if (existing == null)
            {
                // A privileged lookup finds entries hidden from the user; a hidden target gives a
                // writeProtected conflict instead of being replaced.
                try (UserAccountScope p = UserAccountScope.createPrivileged())
                {
                    existing = resolvePath(newPath);
                }
                if (existing != null)
                {
                    conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.writeProtected));
                    return null;
                }
            }
            // No target exists, so the source can be moved in place or copied and deleted.
            if (existing == null)
            {
                // persistence move, the file not exist in target
                if (isPersistenceMove(source, newParent))
                {
                    // move to target as same entry ID
                    MoveEvent moveEvent = createMoveEvent(source, newParent);
                    // The move event is built before persistence changes so it holds the old
                    // parent ID and home folder; observers are notified after the move.
                    tracker.recordMove(source.getPath(), newParent.getPath(), null);
                    // The cast holds because isPersistenceMove required a PersistentDriveEntry
                    // parent; the entry keeps its ID.
                    DrivePersistenceUtils.moveEntry(source, (PersistentDriveEntry)newParent);
                    notifyObservers(EventType.MOVE, moveEvent);
                    return finishMove(source, tracker, finishOperations);
                }

                // if it cannot be moved, copy it to the target and delete the source
                DriveUtils.startOperation(null);
                // An entry that cannot change parent in place is copied and then the source is
                // deleted, unless the copy failed or recorded conflicts. A failed delete is only
                // logged, so both source and copy can remain.
                int conflictCount = conflicts.size();
                entry = copyEntry(source, newParent, conflictMap, conflicts, tracker);
                // A null copy or any new conflict returns at once and leaves the source in place.
                if (entry == null || conflicts.size() != conflictCount)
                {
                    return entry;
                }
                try
                {
                    // after successful move it's safe to delete the source
                    source.delete(tracker);
                }
                catch (Throwable e)
                {
                    DrivePlugin.LOGGER.warn("Error after move operation for delete the source entry " + e);
                }
                return entry;
            }
            else
            {
                // destination already exists
                if (conflict == null)
                {
                    // Without a chosen resolution the clash is reported with the target's ID,
                    // name, path and folder flag so the caller can retry with a resolution.
                    conflicts.add(DriveOperationConflictException.createAlreadyExistConflict(existing.getID(), source.getID(),
                        existing.getName(), existing.getPath(), existing.hasFeature(Folder.class)));
                    return null;
                }
                // Rename on a persistence move keeps the entry and its ID: the NAME meta data is
                // set to a free name and the entry is moved in place.
                if (conflict.getResolution() == RESOLUTION.rename && isPersistenceMove(source, newParent))
                {
                    // move with different name
                    String name = ResolveRenameHandler.getRenameName(source.getName(), newParent);
                    // The move is recorded here with rename and again inside moveWithRename with a
                    // null resolution.
                    tracker.recordMove(source.getPath(), newParent.getPath() + name, RESOLUTION.rename);
                    MoveEvent moveEvent = createMoveEvent(source, newParent);
                    // A null result means moveWithRename found no meta data and recorded a
                    // conflict; observers are still notified.
                    entry = moveWithRename(source, newParent, conflicts, name, tracker, finishOperations);
                    notifyObservers(EventType.MOVE, moveEvent);
                    return finishMove(entry, tracker, finishOperations);
                }
                else
                {
                    // Folders are merged. With rename, a sibling folder with a free name is
                    // created; otherwise the existing folder is reused. Each child inherits the
                    // parent's resolution and is moved with finishOperations false, and the source
                    // folder is deleted only after all its children were moved without a conflict.
                    if (source.hasFeature(DriveEntry.FOLDER))
                    {
                        // The merge target is either a new sibling with a free name or the
                        // existing folder.
                        DriveEntry target;
                        // getRenameName picks a name not taken in newParent, and the new folder is
                        // created there.
                        if (conflict.getResolution() == RESOLUTION.rename)
                        {
                            target = newParent;
                            String name = ResolveRenameHandler.getRenameName(source.getName(), target);
                            tracker.recordMove(source.getPath(), target.getPath() + name, RESOLUTION.rename);
                            Folder folder = target.getFeature(Folder.class);
                            if (folder == null)
                            {
                                addExceptionConflict(source, conflicts, "Move + Rename operation. Parent has no Folder feature, an other process deleted the files/folders ?");
                                return null;
                            }
                            // A parent without a Folder feature was reported as a conflict just
                            // above, so createChild runs only on a real folder.
                            target = folder.createChild(name);
                        }
                        else
                        {
                            target = existing;
                            tracker.recordMove(source.getPath(), target.getPath(), RESOLUTION.overwrite);
                        }
                        // The source's read and write sets replace those of the merge target.
                        copyPermissions(source, target);
                        Folder existingFolder = source.getFeature(Folder.class);
                        if (existingFolder == null)
                        {
                            addExceptionConflict(source, conflicts, "The entry that has Folder feature, didn't return the folder");
                            return null;
                        }
                        int conflictCount = conflicts.size();
                        for (DriveEntry child : existingFolder.getChildren())
                        {
                            // Each child inherits the folder's resolution, so clashes inside
                            // resolve the same way without asking; an overwrite on a folder
                            // overwrites each same-named file inside it.
                            conflictMap.put(child.getID(), new SingleEntryConflict(child.getID(), conflict.getResolution()));
                            moveEntry(child, target, conflictMap, conflicts, tracker, false);
                        }
                        // With finishOperations false (nested calls) nothing is logged; only the
                        // top-level call writes the Move event log.
                        entry = finishMove(target, tracker, finishOperations);

                        // after successful move it's safe to delete the source
                        if (conflicts.size() == conflictCount)
                        {
                            // Any child conflict leaves the source folder in place with its
                            // remaining children.
                            source.delete(tracker);
                        }
                        return entry;
                    }
                    // A file clashing with an existing target is either written as a new file
                    // under a free name or written over the existing content; the source is
                    // deleted after either.
                    Content existingContent = source.getFeature(DriveEntry.CONTENT);
                    if (existingContent != null)
                    {
                        // The stream is closed when the block ends, after the target has consumed
                        // it.
                        try (InputStream in = existingContent.getInputStream())
                        {
                            if (in != null)
                            {
                                // Rename creates a new file beside the existing one; the existing
                                // entry is not changed.
                                if (conflict.getResolution() == RESOLUTION.rename)
                                {
                                    String name = ResolveRenameHandler.getRenameName(source.getName(), newParent);
                                    DataEntry entryData = new DataEntry(name, in);
                                    entryData.setListener(tracker.getUploadListener());
                                    entry = createFile(targetName, entryData);
                                }
                                else
                                {
                                    // Overwrite keeps the existing entry and its ID and only
                                    // replaces its content.
                                    tracker.recordMove(source.getPath(), targetName, conflict.getResolution());
                                    // runFeature applies the change only when the existing entry
                                    // has a Content feature.
                                    existing.runFeature(DriveEntry.CONTENT, c -> c.setInputStream(in, tracker.getUploadListener()));
                                    entry = existing;
                                }
                                entry = finishMove(entry, tracker, finishOperations);

                                // after successful move it's safe to delete the source
                                source.delete(null);
                                return entry;
                            }
                            else
                            {
                                addExceptionConflict(source, conflicts, "The moved file was deleted");
                                return null;
                            }
                        }
                    }
                }
                // Reached for a non-folder without a Content feature, or a rename that is not a
                // persistence move of a non-folder without content; both are reported as format
                // conflicts.
                conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.format));
            }
        }
        catch (Throwable e)
        {
            // Every failure is turned into a conflict by type, so one broken entry does not stop
            // the rest of the batch.
            addErrorConflict(e, source, conflicts);
        }
        return entry;
    }

    private boolean isPersistenceMove(DriveEntry source, DriveEntry target)
    {
        // Only persistent or link entries moved into a persistent parent are moved in place and
        // keep their ID; every other pair is copied and then deleted.
        return (source instanceof PersistentDriveEntry || source instanceof LinkDriveEntry) && target instanceof PersistentDriveEntry;
    }

    private @Nonnull MoveEvent createMoveEvent(@Nonnull DriveEntry source, @Nonnull DriveEntry target)
    {
        // The old parent ID comes from the PARENT_ID meta data, falling back to getParent; it is
        // null for an entry without a parent.
        String oldParentID = source.getMetaData(MetaData.PARENT_ID);
        if (oldParentID == null)
        {
            DriveEntry oldParent = source.getParent();
            oldParentID = oldParent != null ? oldParent.getID() : null;
        }
        // Both home folder GUIDs are included and may be null when an entry is outside any home
        // folder.
        GUID sourceHome = source.getMetaData(MetaData.HOMEFOLDER);
        GUID targetHome = target.getMetaData(MetaData.HOMEFOLDER);
        return new MoveEvent(source.getID(), oldParentID, target.getID(), sourceHome, targetHome);
    }

    private DriveEntry finishMove(DriveEntry entry, OperationTracker tracker, boolean finishOperation)
    {
        // Only the top-level call writes the Move log with all entries gathered so far and clears
        // the operation type; nested calls pass false, so the log is written once.
        if (finishOperation)
        {
            DriveEventType.Move.logEntry(entry, tracker.getEventLogEntries());
            DriveUtils.startOperation(null);
        }
        return entry;
    }

    private DriveEntry moveWithRename(DriveEntry source, DriveEntry target,
                                      List<SingleEntryConflict> conflicts,
                                      String name, OperationTracker tracker, boolean finishOperations)
        throws DriveOperationConflictException
    {
        // Records the move with a null resolution before checking meta data, so the entry is in
        // the log even when the rename then fails.
        tracker.recordMove(source.getPath(), target.getPath() + name, null);
        MetaData metaData = source.getFeature(DriveEntry.META_DATA);
        if (metaData == null)
        {
            addExceptionConflict(source, conflicts, "Move + Rename operation. Metadata not found, an other process deleted the files/folders ?");
            return null;
        }
        // The rename happens before the move, so the entry arrives under its new name.
        metaData.setMetaData(MetaData.NAME, name);
        // The cast relies on callers having passed isPersistenceMove.
        DrivePersistenceUtils.moveEntry(source, (PersistentDriveEntry)target);
        return source;
    }

    @Override
    public @Nullable DriveEntry copy(@Nonnull DriveEntry source, @Nonnull DriveEntry targetParent,
                                     List<SingleEntryConflict> conflictResolutions, boolean checkOnly,
                                     @Nullable OperationProgressListener progress) throws DriveOperationConflictException
    {
        // Wraps the list form and returns the first copy, or null when nothing was copied.
        List<DriveEntry> copy = copy(List.of(source), targetParent, conflictResolutions, checkOnly, progress);
        return copy != null && !copy.isEmpty() ? copy.get(0) : null;
    }

    @Override
    public @Nullable List<DriveEntry> copy(@Nonnull List<DriveEntry> sources,
                                           @Nonnull DriveEntry targetParent,
                                           List<SingleEntryConflict> conflictResolutions,
                                           boolean checkOnly,
                                           OperationProgressListener progress)
            throws DriveOperationConflictException {
        try
        {
            // Works like move, but the pre-check uses isCopy true, there are no samepath or
            // protectedChild checks, and no source is deleted.
            DriveUtils.startOperation(DriveUtils.OperationType.COPY);
            Map<String, SingleEntryConflict> conflictMap = toConflictMap(conflictResolutions);
            sources = removeSkippedEntries(sources, conflictMap);
            if (!checkOnly)
            {
                // Runs only when checkOnly is false; isCopy true lets a copy land in its own
                // folder as a duplicate.
                List<SingleEntryConflict> conflicts = checkConflicts(sources, targetParent, conflictMap, true);
                if (!conflicts.isEmpty())
                {
                    throw new DriveOperationConflictException(false, conflicts);
                }
            }

            // Built only after the checks, so the listener learns the element set only when
            // copying starts.
            OperationTracker tracker = createTracker(sources, progress);
            List<DriveEntry> result = new ArrayList<>();
            List<SingleEntryConflict> conflicts = new ArrayList<>();
            for (DriveEntry source : sources)
            {
                // Entries copied before a later conflict stay copied; the conflicts are thrown
                // after the loop.
                DriveEntry movedSource = copyEntry(source, targetParent, conflictMap, conflicts, tracker);
                if (movedSource != null)
                {
                    // The whole set of entries gathered so far is passed with each copied
                    // top-level entry, so with several sources the later log calls also hold
                    // earlier entries.
                    result.add(movedSource);
                    // log successful copy to event log
                    DriveEventType.Copy.logEntry(movedSource, tracker.getEventLogEntries());
                }
            }
            if (!conflicts.isEmpty())
            {
                throw new DriveOperationConflictException(true, conflicts);
            }
            // Null rather than an empty list when nothing was copied.
            return result.isEmpty() ? null : result;
        }
        finally
        {
            DriveUtils.startOperation(null);
        }
    }

    private @Nonnull OperationTracker createTracker(List<DriveEntry> sources, OperationProgressListener progress)
    {
        // create a list of IDs that should be processed
        HashSet<String> operatedIDs = new HashSet<>();
        // The caller's listener is wrapped only while subelements are collected; the tracker below
        // gets the unwrapped listener.
        final OperationProgressListener orgProgress = progress;
        // One-element array so the anonymous listener can update the running maximum.
        final int[] elementCount = {0};
        if (orgProgress != null)
        {
            progress = new OperationProgressListener()
            {
                @Override
                public void collectElements(int max, long size, @Nonnull String currentElement)
                {
                    // Reported maxima never go down: calls with 5, 3 and 8 are passed on as 5, 5
                    // and 8.
                    elementCount[0] = Math.max(elementCount[0], max);
                    orgProgress.collectElements(elementCount[0], size, currentElement);
                }

                @Override
                public void operateElements(@Nonnull HashSet<String> elementIDs)
                {
                    orgProgress.operateElements(elementIDs);
                }

                @Override
                public void startOperationFor(@Nonnull String key)
                {
                    orgProgress.startOperationFor(key);
                }

                @Override
                public @Nullable UploadListener getUploadListener()
                {
                    return orgProgress.getUploadListener();
                }
            };
        }
        // The operated set is the union of each source and all its subelements; with a null
        // listener, progress stays null during collection.
        for (DriveEntry entry : sources)
        {
            operatedIDs.addAll(DriveUtils.getAllSubelements(entry, this, progress).getAllEntries());
        }
        // update tracker for operation progress listeners
        OperationTracker tracker = new OperationTracker(orgProgress);
        // Stores the set in the tracker and passes it to the caller's listener, when one is given.
        tracker.operateElements(operatedIDs);
        return tracker;
    }

    private @Nullable DriveEntry copyEntry(@Nonnull DriveEntry source, @Nonnull DriveEntry targetParent,
                                          Map<String, SingleEntryConflict> conflictMap,
                                          List<SingleEntryConflict> conflicts,
                                          @Nonnull OperationTracker tracker)
    {
        // An entry missing from the pre-collected set is skipped; when a folder is copied into its
        // own subtree, the new folder is not in that set, so it is not copied again.
        if (!isOperatingEntry(tracker, source))
        {
            DrivePlugin.LOGGER.debug("Skip because not an operating entry = " + source.getPath() + "\t" + "should operate " + isOperatingEntry(tracker,
                source));
            return null;
        }
        // skip only; skipAll sources were removed before the copy started.
        SingleEntryConflict conflict = conflictMap.get(source.getID());
        if (conflict != null && conflict.getResolution() == RESOLUTION.skip)
        {
            // skip this entry because of the user decision
            DrivePlugin.LOGGER.debug("Skip because of user decision entry = " + source.getPath());
            return null;
        }

        // Reports the start once per ID and marks the origin ID as started.
        tracker.startEntry(source);

        String target = targetParent.getPath();
        DriveEntry targetChild = null;
        try
        {
            // Same one-slash join as in moveEntry: "/a" plus "b.txt" gives "/a/b.txt".
            String newPath = target + (!target.endsWith("/") ? "/" : "") + source.getName();
            DriveEntry existing = null;
            try
            {
                // Looked up as the current user; a target the user cannot see returns null here.
                existing = resolve(newPath);
                // The privileged lookup for hidden targets is skipped inside home folders, so
                // there a hidden name is treated as free.
                if (existing == null && targetParent.getMetaData(MetaData.HOMEFOLDER) == null)
                {
                    // A target the user cannot see but a privileged account can gives
                    // writeProtected and copies nothing.
                    try (UserAccountScope p = UserAccountScope.createPrivileged())
                    {
                        existing = resolvePath(newPath);
                    }
                    if (existing != null)
                    {
                        conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.writeProtected));
                        return null;
                    }
                }
            }
            catch (MountManager.MountOperationException e)
            {
                // A mount error while looking up the target is treated as "no target", and copying
                // goes on.
                DrivePlugin.LOGGER.debug("Skip because target didn't exist = " + source.getPath());
            }
            catch (Throwable e)
            {
                // Other lookup failures go to ErrorCode.throwAny and end up in the outer catch as
                // a conflict for this entry.
                ErrorCode.throwAny(e);
            }
            // Marks a newly created target, so the content overwrite branch below runs only for
            // targets that already existed.
            boolean created = false;
            // A target that resolves but no longer exists is created anew.
            if (existing == null || !existing.exists())
            {
                // create the entry in the target
                targetChild = createCopyTarget(source, target, tracker);
                // A null result from createCopyTarget leaves existing unchanged, so an existing
                // but stale target is still used below.
                if (targetChild != null)
                {
                    created = true;
                    existing = targetChild;
                    // record move operation for this entry
                    targetChild = existing;
                    // The fresh copy is recorded with no resolution.
                    tracker.recordMove(source.getPath(), targetChild.getPath(), null);
                }
            }
            // From here existing is either the new copy or the target that was already there.
            if (existing != null)
            {
                // copy metaData and ACL
                if (source.hasFeature(DriveEntry.FOLDER) && !"LINKED_ROOT".equals(existing.getExtensionName()))
                {
                    // A LINKED_ROOT target is not entered; the linked root is returned as the
                    // result.
                    DriveEntry target2;

                    // Rename creates a sibling with a free name next to the existing folder and
                    // copies into it; without a parent the existing folder is used.
                    if (conflict != null && conflict.getResolution() == RESOLUTION.rename)
                    {
                        //rename
                        DriveEntry parent = existing.getParent();
                        if (parent != null)
                        {
                            // The free name is picked among the existing folder's siblings.
                            String name = ResolveRenameHandler.getRenameName(source.getName(), parent);
                            Folder folder = parent.getFeature(Folder.class);
                            if (folder == null)
                            {
                                addExceptionConflict(source, conflicts, "No parent found, deleted during drive operation ?");
                                return null;
                            }
                            // The renamed folder is created empty; children are copied into it by
                            // the loop below.
                            target2 = folder.createChild(name);
                            tracker.recordMove(source.getPath(), target2.getPath(), conflict.getResolution());
                        }
                        else
                        {
                            // No parent, so the rename cannot create a sibling and the contents
                            // merge into the existing folder.
                            target2 = existing;
                        }
                    }
                    else
                    {
                        target2 = existing;
                    }
                    // Read and write sets of the source replace those of the target folder.
                    copyPermissions(source, target2);

                    // A source folder that vanished while copying ends this entry with an
                    // exception conflict.
                    Folder sourceFolder = source.getFeature(DriveEntry.FOLDER);
                    if (sourceFolder == null)
                    {
                        addExceptionConflict(source, conflicts, "No folder feature found, deleted during drive operation ?");
                        return null;
                    }
                    // Children are copied one at a time; conflicts they raise go into the shared
                    // list and do not stop their siblings.
                    for (DriveEntry child : sourceFolder.getChildren())
                    {
                        if (!isOperatingEntry(tracker, source))
                        {
                            continue;
                        }
                        // Marks each child as started before its own copyEntry call, which marks
                        // it again; the tracker forwards it only once.
                        tracker.startEntry(child);
                        // Without a conflict or with rename, children copy with their own
                        // resolutions; otherwise the parent's resolution, such as overwrite, is
                        // stored for each child ID so same-named files inside are handled the same
                        // way.
                        if (conflict == null || conflict.getResolution() == RESOLUTION.rename)
                        {
                            // no new conflict, conflict exist only in the parent directory
                            copyEntry(child, target2, conflictMap, conflicts, tracker);
                        }
                        else
                        {
                            // propagate conflict type
                            conflictMap.put(child.getID(), new SingleEntryConflict(child.getID(), (conflictMap.get(source.getID()).getResolution())));
                            // The stored resolution makes a same-named file in the target be
                            // overwritten instead of raising a new conflict.
                            copyEntry(child, target2, conflictMap, conflicts, tracker);
                        }
                    }

                    // The result is the folder the children went into: the new sibling on rename,
                    // otherwise the existing or new folder.
                    targetChild = target2;
                }
                else if (source.hasFeature(DriveEntry.CONTENT) && !created)
                {
                    // if a file then try to copy content
                    SingleEntryConflict c = conflictMap.get(source.getID());
                    // An existing file with no resolution gives an already-exists conflict and
                    // copies nothing.
                    if (c == null)
                    {
                        conflicts.add(DriveOperationConflictException.createAlreadyExistConflict(existing.getID(), source.getID(),
                            existing.getName(), existing.getPath(), existing.hasFeature(Folder.class)));
                        return null;
                    }
                    Content sourceContent = source.getFeature(DriveEntry.CONTENT);
                    if (sourceContent == null)
                    {
                        addExceptionConflict(source, conflicts, "No content feature found, deleted during drive operation ?");
                        return null;
                    }
                    // Rename writes a new file under a free name into targetParent and leaves the
                    // existing file unchanged.
                    if (c.getResolution() == RESOLUTION.rename)
                    {
                        // The free name is picked in targetParent, the parent of the clash.
                        String name = ResolveRenameHandler.getRenameName(source.getName(), targetParent);
                        try (InputStream in = sourceContent.getInputStream())
                        {
                            if (in == null)
                            {
                                addExceptionConflict(source, conflicts, "No content stream found, deleted during drive operation ?");
                                return null;
                            }
                            DataEntry entryData = new DataEntry(name, in);
                            entryData.setListener(tracker.getUploadListener());
                            // createFile reaches the folder by path and caches the new entry.
                            targetChild = createFile(target, entryData);
                            if (targetChild != null)
                            {
                                tracker.recordMove(source.getPath(), targetChild.getPath(), c.getResolution());
                            }
                        }
                    }
                    else
                    {
                        // When the existing entry is the source itself (same ID) its content is
                        // not rewritten; the entry is logged as skipSameFile.
                        if (!existing.getID().equals(source.getID()))
                        {
                            // else copy stream
                            Content targetContent = existing.getFeature(DriveEntry.CONTENT);
                            if (targetContent == null)
                            {
                                addExceptionConflict(source, conflicts, "No target content feature found, deleted during drive operation ?");
                                return null;
                            }
                            try (InputStream in = sourceContent.getInputStream())
                            {
                                if (in != null)
                                {
                                    targetContent.setInputStream(in, tracker.getUploadListener());
                                    tracker.recordMove(source.getPath(), existing.getPath(), c.getResolution());
                                }
                            }
                        }
                        else
                        {
                            // Copying an entry onto itself is still returned as the result, with
                            // nothing written.
                            tracker.recordMove(source.getPath(), existing.getPath(),
                                    RESOLUTION.skipSameFile);
                        }

                        // Overwrite and same-file cases both return the existing entry.
                        targetChild = existing;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures anywhere in this entry become conflicts; a new target created before the
            // failure stays.
            addErrorConflict(e, source, conflicts);
        }
        // Reached with null after a caught failure or when nothing could be created; early returns
        // above do not log here.
        if (targetChild == null)
        {
            DrivePlugin.LOGGER.warn("Unexpected operated entry = " + source.getPath());
        }
        return targetChild;
    }

    private void addExceptionConflict(@Nonnull DriveEntry source, @Nonnull List<SingleEntryConflict> conflicts, @Nonnull String message)
    {
        // Conflicts of type exception carry a free-text message for the caller.
        conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.exception, message));
    }

    private void addErrorConflict(Throwable e, DriveEntry source, List<SingleEntryConflict> conflicts)
    {
        // A conflict exception adds its own conflicts unchanged, so nested conflicts reach the
        // top-level result.
        if (e instanceof DriveOperationConflictException)
        {
            conflicts.addAll(((DriveOperationConflictException)e).getConflicts());
        }
        else if (e instanceof AccessDeniedException)
        {
            // Access denial maps to writeProtected, the same type used for hidden targets.
            conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.writeProtected));
        }
        else if (e instanceof LockException)
        {
            // Lock failures map to locked.
            conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.locked));
        }
        else
        {
            // Any other failure becomes an exception conflict with its message, and it is logged
            // as an error.
            conflicts.add(new SingleEntryConflict(source.getID(), CONFLICT.exception, e.getMessage()));
            DrivePlugin.LOGGER.error("Exception during copy process: " + e);
        }
    }

    private boolean isOperatingEntry(@Nonnull OperationTracker tracker, DriveEntry source)
    {
        // Tests the ID against the set collected before the operation started.
        return tracker.getOperatedIDs().contains(source.getID());
    }

    private @Nullable DriveEntry createCopyTarget(DriveEntry source, String target, @Nonnull OperationTracker tracker) throws IOException
    {
        DriveEntry targetChild = null;
        // A LINKED_ROOT source becomes a link in the target folder when that folder supports
        // links, otherwise a plain folder of the same name.
        if ("LINKED_ROOT".equals(source.getExtensionName()))
        {
            // getOrCreateFolder creates any missing folders along the target path.
            LinkFeature link = getOrCreateFolder(target).getFeature(DriveEntry.LINK);
            if (link == null)
            {
                targetChild = createFolder(target, source.getName());
            }
            else
            {
                // The link points at the source entry itself, so the linked content is not copied.
                targetChild = link.createLink(source.getName(), source);
            }
        }
        else if (source.hasFeature(DriveEntry.FOLDER))
        {
            // create folder in new path
            targetChild = createFolder(target, source.getName());
        }
        else if (source.hasFeature(DriveEntry.CONTENT))
        {
            // create file in new path
            Content sourceContent = source.getFeature(DriveEntry.CONTENT);
            if (sourceContent != null)
            {
                // A missing stream leaves the result null; the stream is closed after createFile
                // has read it.
                try (InputStream in = sourceContent.getInputStream())
                {
                    if (in != null)
                    {
                        DataEntry entryData = new DataEntry(source.getName(), in);
                        entryData.setListener(tracker.getUploadListener());
                        targetChild = createFile(target, entryData);
                    }
                }
            }
        }
        else
        {
            // An entry that is neither link root, folder nor file is logged and gives null.
            DrivePlugin.LOGGER.error("Entry has an invalid type for the copy operation. Extensionname = " + source.getExtensionName());
        }
        return targetChild;
    }

    /**
     * Copy "read" and "write" settings from the source. If source or target has no metaData and ACL then nothing will
     * be copied. Mounts do not have ACL's, so if source or target is a mount then nothing will be copied. Nothing is
     * copied into a home folder either.
     *
     * @param source the source entry
     * @param target the target entry
     */
    private void copyPermissions(DriveEntry source, DriveEntry target)
    {
        // no MetaData or ACL support?
        if (target.getFeature(MetaData.class) == null || target.getFeature(DriveEntry.PERMISSIONS) == null || source.getFeature(DriveEntry.PERMISSIONS) == null
            || target.getFeature(DriveEntry.MOUNT) != null || source.getFeature(DriveEntry.MOUNT) != null || target.getMetaData(MetaData.HOMEFOLDER) != null)
        {
            return;
        }

        // The write set is copied first, then the read set; each replaces the target's set of that
        // kind.
        Permissions permission = target.getFeature(DriveEntry.PERMISSIONS);
        if (permission != null)
        {
            // true selects the write set, false below selects the read set.
            copyPermissionSet(source, permission, true);
            copyPermissionSet(source, permission, false);
        }
    }

    private void copyPermissionSet(DriveEntry source, Permissions targetPermissions, boolean write)
    {
        Permissions sourcePermissions = source.getFeature(DriveEntry.PERMISSIONS);
        if (sourcePermissions != null)
        {
            // Does nothing when the source has no Permissions feature.
            targetPermissions.setPermissions(write, sourcePermissions.getPermissions(write));
        }
    }

    /**
     * Check if the copy or move operation will produce some conflicts.
     *
     * @param targetEntries list with entries that should by copied into the targetParent folder
     * @param targetParent the parent folder
     * @param conflictMap the map of already known conflicts
     * @param isCopy true if copy process will be executed. Copy can move to the same folder and create a duplicate.
     * @return a list with new conflicts
     */
    private List<SingleEntryConflict> checkConflicts(List<DriveEntry> targetEntries,
                                                     @Nullable DriveEntry targetParent,
                                                     Map<String, SingleEntryConflict> conflictMap, boolean isCopy)
    {
        ArrayList<SingleEntryConflict> conflicts = new ArrayList<SingleEntryConflict>();

        // An empty source list has nothing to clash, so no conflicts are reported, not even a
        // missing target.
        if (targetEntries.isEmpty())
        {
            // no entries that should be processed
            return conflicts;
        }

        // A null target gives targetNotFound with an empty entry ID.
        if (targetParent == null)
        {
            conflicts.add(new SingleEntryConflict("", CONFLICT.targetNotFound));
            return conflicts;
        }

        // A file as target: the result starts with all known resolved conflicts, then only a
        // single file onto a file is allowed.
        if (targetParent.hasFeature(DriveEntry.CONTENT))
        {
            // add current conflicts to
            conflicts.addAll(conflictMap.values());

            // More than one source onto a file gives a format conflict for each source; two files
            // dropped on a file give two.
            if (targetEntries.size() > 1)
            {
                // only single changes for files possible
                for (DriveEntry entry : targetEntries)
                {
                    conflicts.add(new SingleEntryConflict(entry.getID(), CONFLICT.format));
                }
                return conflicts;
            }

            DriveEntry targetEntry = targetEntries.get(0);
            SingleEntryConflict conflict;
            // A folder or other non-file onto a file is a format conflict; a file onto a file goes
            // to findConflict.
            if (!targetEntry.hasFeature(DriveEntry.CONTENT))
            {
                conflict = new SingleEntryConflict(targetParent.getID(), targetEntry.getID(), CONFLICT.format);
            }
            else
            {
                // findConflict here compares the source with the target file itself, by name.
                conflict = findConflict(targetEntry, targetParent, conflictMap);
            }
            if (conflict != null)
            {
                conflicts.add(conflict);
            }
            return conflicts;
        }

        // Each source is paired with the target parent; no pairs are pushed later, so only the
        // top-level sources are compared with the target's children.
        Stack<EntryTargetPair> stack = new Stack<>();
        for (DriveEntry entry : targetEntries)
        {
            stack.add(new EntryTargetPair(entry, targetParent));
        }

        // Conflicts from all pairs are gathered; nothing stops at the first one.
        while (!stack.isEmpty())
        {
            EntryTargetPair pair = stack.pop();
            DriveEntry entry = pair.getEntry();
            // EDITOR on the target is required; the writeProtected conflict is left out when the
            // map already holds a resolution under its existing-entry ID.
            if (!getPermissionChecker().hasPermission(pair.getTarget().getID(), false, "EDITOR"))
            {
                // is not allowed to write in the target
                addConflictIfNew(conflicts, new SingleEntryConflict(entry.getID(), pair.getTarget().getID(),
                        CONFLICT.writeProtected), conflictMap);
                continue;
            }
            // check for move to the same folder
            if (!isCopy && isSamePathScope(entry, pair.getTarget()))
            {
                // move occur on same location
                if (conflictMap.containsKey(pair.getTarget().getID()) && conflictMap.get(pair.getTarget().getID()).getResolution() != null)
                {
                    // A resolution stored for the target ID removes the samepath conflict.
                    continue;
                }
                conflicts.add(new SingleEntryConflict(entry.getID(), pair.getTarget().getID(), CONFLICT.samepath));
            }
            // A target without a Folder feature has no children to clash with.
            Folder folder = pair.getTarget().getFeature(DriveEntry.FOLDER);
            if (folder != null)
            {
                for (DriveEntry target : folder.getChildren())
                {
                    // check each entry if added to the push list
                    if (entry.getName().equals(target.getName()))
                    {
                        // A same-named child that already has a resolution is not reported again.
                        if (conflictMap.containsKey(target.getID()) && conflictMap.get(target.getID()).getResolution() != null)
                        {
                            continue;
                        }
                        // findConflict classifies the clash as already-exists, writeProtected,
                        // folder clash or format.
                        SingleEntryConflict conflict = findConflict(entry, target, conflictMap);
                        if (conflict != null)
                        {
                            conflicts.add(conflict);
                        }
                    }
                }
            }
        }
        return conflicts;
    }

    private void addConflictIfNew(ArrayList<SingleEntryConflict> conflicts, SingleEntryConflict conflict,
    		Map<String, SingleEntryConflict> conflictMap) {
        // Adds the conflict only when no resolution is stored under its existing-entry ID.
        if (!conflictMap.containsKey(conflict.getExistingEntryID())) {
            conflicts.add(conflict);
        }
    }

    private @Nullable SingleEntryConflict findConflict(DriveEntry sourceEntry, DriveEntry targetEntry, Map<String, SingleEntryConflict> conflictMap)
    {
        // Either ID in the map means the user already answered this pair, so no new conflict is
        // raised.
        if (conflictMap.containsKey(sourceEntry.getID()) || conflictMap.containsKey(targetEntry.getID()))
        {
            // check if target or source is included in the known conflicts
            return null;
        }
        // Different names never clash; this method only compares the two entries given.
        if (sourceEntry.getName().equals(targetEntry.getName()))
        {
            // check if can be the same entry
            if (sourceEntry.hasFeature(DriveEntry.CONTENT) && targetEntry.hasFeature(DriveEntry.CONTENT))
            {
                // File onto file: already-exists when the user may edit the target, otherwise
                // writeProtected.
                if (getPermissionChecker().hasPermission(targetEntry.getID(), false, "EDITOR"))
                {
                    return DriveOperationConflictException.createAlreadyExistConflict(targetEntry.getID(), sourceEntry.getID(),
                        targetEntry.getName(), targetEntry.getPath(), false);
                }
                return new SingleEntryConflict(targetEntry.getID(), sourceEntry.getID(), CONFLICT.writeProtected);
            }
            // Folder onto folder gives alreadyExistsFolder.
            if (sourceEntry.hasFeature(DriveEntry.FOLDER) && targetEntry.hasFeature(DriveEntry.FOLDER))
            {
                return new SingleEntryConflict(targetEntry.getID(), sourceEntry.getID(), CONFLICT.alreadyExistsFolder);
            }
            // File onto folder or folder onto file gives format.
            return new SingleEntryConflict(targetEntry.getID(), sourceEntry.getID(), CONFLICT.format);
        }
        return null;
    }

    private Map<String, SingleEntryConflict> toConflictMap(List<SingleEntryConflict> conflicts)
    {
        // Null input gives an empty map.
        Map<String, SingleEntryConflict> map = new HashMap<>();
        if (conflicts != null)
        {
            for (DriveOperationConflictException.SingleEntryConflict conflict : conflicts)
            {
                // Conflicts without a chosen resolution are dropped, so they do not count as
                // answered.
                if( conflict.getResolution() != null)
                {
                    if( conflict.getReplacementEntryID() != null )
                    {
                        // Stored under both IDs: a rename of existing X by Y is found by source ID
                        // Y in moveEntry and copyEntry, and by target ID X in checkConflicts and
                        // findConflict.
                        map.put( conflict.getReplacementEntryID(), conflict );
                    }
                    if( conflict.getExistingEntryID() != null )
                    {
                        map.put( conflict.getExistingEntryID(), conflict );
                    }
                }
            }
        }
        return map;
    }

    private boolean isSamePathScope(DriveEntry source, DriveEntry newParent)
    {
        // True when both entries share a provider and the source path is a prefix of, or equal to,
        // the new parent's path, i.e. the move would go into the source itself or below it.
        DriveEntry s = unwrapMount(source);
        DriveEntry t = unwrapMount(newParent);
        return isSameProvider(source, newParent) && s != null && t != null && isPathPrefix(newParent.getPath(), s.getPath());
    }

    private DriveEntry unwrapMount(DriveEntry entry)
    {
        // Link entries keep their own path, so they are not unwrapped.
        if (entry instanceof LinkDriveEntry)
        {
            return entry; // path is the ID
        }
        // Non-mount entries are returned as they are.
        Mount m = entry.getFeature(DriveEntry.MOUNT);
        if (m == null)
        {
            return entry;
        }
        // Walks down to the innermost nested mount.
        while (m.getChild() != null)
        {
            m = m.getChild();
        }
        // Resolves the innermost mount's origin ID through its description; the result may be
        // null, which makes isSamePathScope false.
        return m.getDescription().resolve(null, "/", m.getOriginID());
    }

    private boolean isSameProvider(DriveEntry source, DriveEntry newParent)
    {
        // Either side may lack a Mount feature, which is handled case by case below.
        Mount sm = source.getFeature(DriveEntry.MOUNT);
        Mount tm = newParent.getFeature(DriveEntry.MOUNT);
        if (sm == null || tm == null)
        {
            //Maybe move between local and remote
            if ((sm != null && "PERSISTENCE_PROVIDER".equals(sm.getProviderKey()))
                || (tm != null && "PERSISTENCE_PROVIDER".equals(tm.getProviderKey())))
            {
                return true;
            }
        }
        // When only one side is mounted, a PERSISTENCE_PROVIDER mount counts as the same provider
        // as the local drive.
        if (sm != null && tm != null)
        {
            // Two PERSISTENCE_PROVIDER mounts always count as the same provider, even with
            // different descriptions.
            if (sm.getProviderKey().equals(tm.getProviderKey()))
            {
                if ("PERSISTENCE_PROVIDER".equals(sm.getProviderKey()))
                {
                    return true;
                }
            }
            // Other mounts match only when their description IDs are equal.
            return sm.getDescription().getID().equals(tm.getDescription().getID());
        }
        // Two unmounted entries count as the same provider.
        return sm == null && tm == null;
    }

    /**
     * This method checks if the target path contains the parent path.
     *
     * @param parent the parent with no additional whitespaces
     * @param child the possible child path with no additional whitespaces
     * @return true if parent is a prefix of the child entry, otherwise false
     */
    private boolean isPathPrefix(String parent, String child)
    {
        // Compares segment by segment over the parent's length: with parent segments a,b,c and
        // child segments a,b the child runs out at c and the result is true; a mismatch such as b
        // against x gives false.
        String[] parentSegments = DriveUtils.splitPath(parent);
        String[] childSegments = DriveUtils.splitPath(child);
        for (int i = 0; i < parentSegments.length; i++)
        {
            String a = childSegments.length > i ? childSegments[i] : null;
            String b = parentSegments[i];
            // A missing or blank child segment ends the comparison with true.
            if (a == null || a.isBlank())
            {
                return true;
            }
            else if (!a.equals(b))
            {
                return false;
            }
        }
        // if the parent has the same length as the child it is also a path prefix
        // e.g. /a/b/c and /a/b/c
        return parentSegments.length == childSegments.length;
    }

    /**
     * Check if a persistence entry and all its subelements can be edited by the current user account. Entries of
     * other extensions are always accepted.
     *
     * @param source the source entry
     * @return true if the complete subpath can be modified by the current user account
     */
    private boolean canEditSubelements(DriveEntry source)
    {
        // Only persistence entries are checked; entries of other extensions pass without looking
        // at their subtree.
        if ("PERSISTENCE_PROVIDER".equals(source.getExtensionName()) || "Persistence".equals(source.getExtensionName()))
        {
            // check if the current user has a the access to all subelements
            for (String id : DriveUtils.getAllSubelements(source, this).getAllEntries())
            {
                // One descendant without EDITOR access blocks the whole move with protectedChild.
                if (!getPermissionChecker().hasPermission(id, false, "EDITOR"))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private List<DriveEntry> removeSkippedEntries(@Nonnull List<DriveEntry> sources,
                                                  Map<String, SingleEntryConflict> conflictMap) {
        // Works on a copy so the loop can iterate the original while removing items.
        List<DriveEntry> adjustedList = new ArrayList<>(sources);
        Set<String> visitedIDs = new HashSet<>();
        // check also if file is already in list
        for (DriveEntry source : sources) {
            SingleEntryConflict conflict = conflictMap.get(source.getID());
            // A repeated ID is removed; remove drops the first equal element, so [A, B, A] with no
            // resolutions gives [B, A].
            if (visitedIDs.contains(source.getID()) || (conflict != null &&
                    (conflict.getResolution() == RESOLUTION.skip ||
                     conflict.getResolution() == RESOLUTION.skipAll))) {
                adjustedList.remove(source);
            }
            visitedIDs.add(source.getID());
        }

        return adjustedList;
    }

    @Override
    public @Nonnull SearchResult<String> search(@Nonnull SearchCommand cmd)
    {
        // Hits the user may view are kept as they are; other hits are kept only when some viewable
        // link covers them.
        SearchResult<String> search = getSearchObserver().getSearchEngine().search(cmd);
        List<SearchResultEntry<String>> newResults = new ArrayList<>();
        for (SearchResultEntry<String> entry : search.getEntries())
        {
            // VIEWER is the level needed to show a hit.
            if (getPermissionChecker().hasPermission(entry.getId(), false, "VIEWER"))
            {
                newResults.add(entry);
            }
            else
            {
                // there could be a linked link access?
                String fullPath;
                // The hit is resolved with privileges only to learn its path; the scope closes
                // before the link checks.
                try (UserAccountScope p = UserAccountScope.createPrivileged())
                {
                    // get original path
                    DriveEntry resolve = resolveEntry(entry.getId());
                    // Hits that no longer resolve are dropped.
                    if (resolve == null)
                    {
                        continue;
                    }
                    fullPath = resolve.getPath();
                }

                // resolve all links on the root folder
                PersistenceEntry linkRoot = Persistence.getRecoveryEnabledInstance().resolve("/drive/link/");
                // Every link under /drive/link/ is scanned for each hit without direct access.
                search_connection: for (PersistenceEntry access : linkRoot.getChildren())
                {
                    String linkID = access.getName();
                    // Only links the user may view are considered.
                    if (getPermissionChecker().hasPermission(linkID, false, "VIEWER"))
                    {
                        // ok we check the path
                        LinkDriveEntry accessEntry = new LinkDriveEntry(linkID, this);
                        // The link target is resolved with privileges, since its content may be
                        // hidden from the user.
                        try (UserAccountScope p = UserAccountScope.createPrivileged())
                        {
                            // A link whose target does not resolve, or whose target path is not a
                            // prefix of the hit's path, is skipped.
                            DriveEntry linked = accessEntry.getDescription().resolve(null);
                            if (linked == null || !fullPath.startsWith(linked.getPath()))
                            {
                                continue;
                            }
                        }
                        // The wrapper passes every call to the original hit except getId.
                        newResults.add(new SearchResultEntry<String>()
                        {

                            @Override
                            public @Nonnull Set<String> getMatchedFields()
                            {
                                return entry.getMatchedFields();
                            }

                            @Override
                            public void setDisplayName(@Nullable Comparable value)
                            {
                                entry.setDisplayName(value);
                            }

                            @Override
                            public void setFieldsInculdeInDisplayName(List<String> includedFields)
                            {
                                entry.setFieldsInculdeInDisplayName(includedFields);
                            }

                            @Override
                            public void setFieldKeyForSecondResultLine(String fieldForSecondResultLine)
                            {
                                entry.setFieldKeyForSecondResultLine(fieldForSecondResultLine);
                            }

                            @Override
                            public void setResultLinesFactory(ResultLineFactory factory)
                            {
                                entry.setResultLinesFactory(factory);
                            }

                            @Override
                            public @Nullable String getSecondResultLine()
                            {
                                return entry.getSecondResultLine();
                            }

                            @Override
                            public @Nonnull String getFirstResultLine()
                            {
                                return entry.getFirstResultLine();
                            }

                            @Override
                            public @Nonnull String getId()
                            {
                                // The ID joins the link ID and the hit ID, so resolveEntry takes
                                // it through the multi-ID link branch and opens the hit through
                                // the link.
                                return DriveIDUtils.mergeID(accessEntry.getID(), entry.getId());
                            }

                            @Override
                            public void setCacheEntry(Map<String, Object> cacheEntry)
                            {
                                entry.setCacheEntry(cacheEntry);
                            }

                            @Override
                            public int compareTo(Object o)
                            {
                                // Compares by passing the other entry to the original hit's
                                // compareTo; the cast assumes the other object is a
                                // SearchResultEntry.
                                return compareWith((SearchResultEntry<String>)o);
                            }

                            public int compareWith(SearchResultEntry<String> otherEntry)
                            {
                                return entry.compareTo(otherEntry);
                            }
                        });
                        // Only the first covering link is used, so a hit appears at most once.
                        break search_connection;
                    }
                }
            }
        }
        // The partial-result flag of the engine's result is kept.
        return new SearchResult<>(newResults, search.isPartialResult());
    }

    private Set<String> searchVisibleIDs(@Nonnull SearchCommand cmd)
    {
        // simpleSearch returns only IDs; each is then filtered by VIEWER access.
        Set<String> searchResult = getSearchObserver().getSearchEngine().simpleSearch(cmd);
        Set<String> results = new HashSet<>();
        for (String id : searchResult)
        {
            // IDs the user may not view are dropped, so resolveBySearch never sees them.
            if (getPermissionChecker().hasPermission(id, false, "VIEWER"))
            {
                results.add(id);
            }
        }
        return results;
    }

    private @Nonnull DriveEntry getOrCreateFolder(String path) throws DriveOperationConflictException
    {
        // An existing entry is returned whatever its type; createFolder and createFile then get
        // null when it is not a folder.
        DriveEntry exist = resolve(path);
        if (exist != null)
        {
            return exist;
        }

        // Otherwise the path is walked from the drive root, creating each missing folder.
        DriveEntry root = getRoot();
        String[] folders = DriveUtils.splitPath(path);
        for (String folderName : folders)
        {
            // Empty segments are skipped, and the walk stops changing once the current entry is
            // not a folder.
            if (!folderName.isEmpty() && root.hasFeature(Folder.class))
            {
                // check the current root for the folder
                boolean match = false;
                Folder folder = root.getFeature(Folder.class);
                if (folder != null)
                {
                    for (DriveEntry entry : folder.getChildren())
                    {
                        if (entry.getName().equals(folderName) && entry.hasFeature(Folder.class))
                        {
                            // continue with the next segment inside this folder
                            root = entry;
                            match = true;
                            break;
                        }
                    }
                }
                // A segment without a matching child folder is created in the current folder, so
                // "/a/b" with only a present creates b inside a.
                if (!match)
                {
                    // create folder
                    if (folder != null)
                    {
                        // createChild can throw DriveOperationConflictException, which reaches the
                        // caller.
                        root = folder.createChild(folderName);
                    }
                }
            }
        }
        return root;
    }

    @Override
    public DriveEntry createFolder(@Nonnull String path, @Nonnull String name) throws DriveOperationConflictException
    {
        // The whole parent path is created first when it is missing.
        Folder folder = getOrCreateFolder(path).getFeature(Folder.class);
        if (folder != null)
        {
            DriveEntry newEntry = folder.createChild(name);
            // The new entry is cached so a lookup by its ID right after creation skips
            // persistence.
            entryCache.put(newEntry.getID(), newEntry);
            return newEntry;
        }
        return null;
    }

    @Override
    public DriveEntry createFile(@Nonnull String path, @Nonnull DataEntry entryData) throws DriveOperationConflictException
    {
        // Null when the path names an entry without a Folder feature, such as a file.
        Folder folder = getOrCreateFolder(path).getFeature(Folder.class);
        if (folder != null)
        {
            DriveEntry dataEntry = folder.createChild(entryData);
            entryCache.put(dataEntry.getID(), dataEntry);
            return dataEntry;
        }
        return null;
    }

    @Override
    public synchronized void addObserver(@Nonnull DriveObserver observer)
    {
        // Adding an observer twice is ignored.
        if (observers.contains(observer))
        {
            return;
        }
        // The list is rebuilt as: existing synchronous, new synchronous, existing asynchronous,
        // new asynchronous; adding S2 to [S1, A1] gives [S1, S2, A1], and adding A2 gives [S1, A1,
        // A2].
        ArrayList<DriveObserver> newList = new ArrayList<>();
        for (DriveObserver item : observers)
        {
            if (item.synchronizedEvent())
            {
                newList.add(item);
            }
        }
        // A new synchronous observer runs after the synchronous ones already present.
        if (observer.synchronizedEvent())
        {
            newList.add(observer);
        }
        for (DriveObserver item : observers)
        {
            if (!item.synchronizedEvent())
            {
                newList.add(item);
            }
        }
        if (!observer.synchronizedEvent())
        {
            newList.add(observer);
        }
        // Swapping in a new list leaves dispatch loops that are already running on their old
        // snapshot.
        observers = Collections.unmodifiableList(newList);
    }

    @Override
    public synchronized void removeObserver(@Nonnull DriveObserver observer)
    {
        if (!observers.contains(observer))
        {
            return;
        }
        // Copied, changed and swapped in, so running dispatch loops keep their snapshot.
        List<DriveObserver> newObserver = new ArrayList<>(observers);
        newObserver.remove(observer);
        observers = Collections.unmodifiableList(newObserver);
    }

    @Override
    public <T> void notifyObservers(@Nonnull EventType<T> eventType, @Nonnull T object)
    {
        // Local observers get the event before it is sent; this instance later drops its own event
        // because the instance ID matches.
        dispatchLocal(eventType, object);
        // Sent with the current instance ID so other instances can tell it came from elsewhere.
        Persistence.getRecoveryEnabledInstance().sendEvent(new PersistenceCloudEvent(instanceID, eventType, object));
    }

    public <T> void dispatchLocal(EventType<T> eventType, T object)
    {
        // count the events in progress
        pendingEvents.incrementAndGet();
        // The whole dispatch and each asynchronous task add one to pendingEvents; with one
        // synchronous and two asynchronous observers it rises to 3, drops to 2 when this method
        // ends, and reaches 0 when both tasks finish.
        if (DrivePlugin.LOGGER.isDebug())
        {
            if (object instanceof DriveEntry)
            {
                DrivePlugin.LOGGER.debug("Event Received: " + eventType + "\tdata: " + ((DriveEntry)object).getID());
            }
            else
            {
                DrivePlugin.LOGGER.debug("Event Received: " + eventType + "\tdata: " + object);
            }
        }
        // Iterates the snapshot taken at the start of the loop.
        for (DriveObserver observer : observers)
        {
            if (!observer.isValid())
            {
                // skip invalid observers
                continue;
            }
            // Synchronous observers run on the caller's thread in list order, and their exceptions
            // reach the caller.
            if (observer.synchronizedEvent())
            {
                // tell the observers in the registration order
                observer.changed(eventType, object);
            }
            else
            {
                // Counted before the task is queued, so the count never shows zero while a task is
                // waiting.
                pendingEvents.incrementAndGet();
                // Asynchronous observers run on the common pool under a privileged scope; their
                // exceptions are only logged.
                ForkJoinPool.commonPool().execute(() -> {
                    try (UserAccountScope p = UserAccountScope.createPrivileged())
                    {
                        // internal caller do not require further permission checks
                        observer.changed(eventType, object);
                    }
                    catch (Throwable e)
                    {
                        DrivePlugin.LOGGER.error("An event occured an error: ", e);
                    }
                    finally
                    {
                        pendingEvents.decrementAndGet();
                    }
                });
            }

        }

        // Ends the count for this call; queued tasks still hold their own counts.
        pendingEvents.decrementAndGet();
    }

    public <T> void dispatchRemote(EventType<T> eventType, T object)
    {
        // Runs on the calling thread and calls changedRemote rather than changed.
        for (DriveObserver observer : observers)
        {
            if (!observer.isValid())
            {
                // skip invalid observers
                continue;
            }
            // getSearchObserver may register the default index here if none exists yet.
            if (observer != getSearchObserver())
            {
                // the search observer is not informed about remote events
                observer.changedRemote(eventType, object);
            }
        }
    }

    public void handleCloudEvent(@Nonnull PersistenceCloudEvent cloudEvent)
    {
        // Events from this instance are dropped, since dispatchLocal already ran them.
        if (!instanceID.equals(cloudEvent.getPersistenceID()))
        {
            // if it is this instance itself we have earlier fired the local events
            ThreadPool.DEFAULT.startSubThread(() -> {

                // Each event type is dispatched with its own payload: meta-data change, move,
                // remove or share event, a GUID for REFRESH, or a resolved entry for the rest.
                if (EventType.MODIFIED == cloudEvent.getEventType())
                {
                    dispatchRemote(EventType.MODIFIED, cloudEvent.getMetaDataChangeEvent());
                }
                else
                {
                    // A raw EventType is used so the remaining types can all go through one
                    // dispatchRemote call.
                    EventType eventType = cloudEvent.getEventType();
                    if (eventType == MOVE)
                    {
                        dispatchRemote(MOVE, cloudEvent.getMoveEvent());
                    }
                    else if (eventType == REMOVED)
                    {
                        dispatchRemote(REMOVED, cloudEvent.getRemoveEvent());
                    }
                    else if (eventType == REFRESH)
                    {
                        // The entry ID of a REFRESH event is turned into a GUID.
                        dispatchRemote(REFRESH, new GUID(cloudEvent.getEntryID()));
                    }
                    else if (eventType == SHARE)
                    {
                        // A share event without payload is only logged at debug level and not
                        // dispatched.
                        if (cloudEvent.getShareEvent() == null)
                        {
                            DrivePlugin.LOGGER.debug("Cloud Share event was null");
                        }
                        else
                        {
                            dispatchRemote(SHARE, cloudEvent.getShareEvent());
                        }
                    }
                    else
                    {
                        DriveEntry entry;
                        // IDs starting with "m_" are not looked up; a LazyDriveEntry is built from
                        // the event's ID, parent ID and folder flag.
                        if (cloudEvent.getEntryID().startsWith("m_"))
                        {
                            entry = new com.inet.drive.api.mount.LazyDriveEntry(cloudEvent.getEntryID(), cloudEvent.getParentID(), cloudEvent.isFolder());
                        }
                        else
                        {
                            // The entry may not be written yet when the event arrives, so lookup
                            // is retried.
                            entry = resolveStoredEntry(cloudEvent.getEntryID());
                            // The count goes 500, 490, ... down to -10 with a 10 ms sleep between
                            // tries: 52 lookups over about 510 ms, after which the event is
                            // dropped without a log.
                            int count = 500;
                            while (entry == null)
                            {
                                if( count < 0 )
                                {
                                    return; // entry could not be resolved, give up
                                }
                                try
                                {
                                    Thread.sleep(10);
                                }
                                catch (InterruptedException e)
                                {
                                    // An interrupt ends this task with a RuntimeException.
                                    throw new RuntimeException(e);
                                }
                                entry = resolveStoredEntry(cloudEvent.getEntryID());
                                count -= 10;
                            }
                        }
                        // Sent with the entry object, not its ID.
                        dispatchRemote(eventType, entry);
                    }
                }

            }, new BaseRunnableSession(UserManager.PRIVILEGED_ACCOUNT_ID));
        }
    }

    @Override
    public void eventReceived(@Nonnull Object event)
    {
        // The cast assumes only PersistenceCloudEvent objects are delivered to this listener.
        handleCloudEvent((PersistenceCloudEvent)event);
    }

    private static class EntryTargetPair
    {
        /**
         * Pair of a source and the folder it is checked against on the conflict-check stack.
         */
        private final DriveEntry entry;

        private final DriveEntry target;

        public EntryTargetPair(DriveEntry entry, DriveEntry target)
        {
            this.entry = entry;
            this.target = target;
        }

        public DriveEntry getEntry()
        {
            return entry;
        }

        public DriveEntry getTarget()
        {
            return target;

        }
    }

    /** this observer keeps the meta data cache and the entry cache up to date */
    class CacheInvalidationObserver implements DriveObserver{

        @Override
        public boolean isValid()
        {
            // Never reports invalid, so dispatch never skips it.
            return true;
        }

        @Override
        public boolean synchronizedEvent()
        {
            // Synchronous, so both caches are updated on the dispatching thread before
            // notifyObservers returns and before any asynchronous observer runs.
            return true;
        }

        @Override
        public <T> void changed(@Nonnull EventType<T> eventType, @Nonnull T object)
        {
            // Only MODIFIED and REMOVED touch the caches; other event types are ignored.
            if (eventType == MODIFIED)
            {
                MetaDataChange mdc = (MetaDataChange)object;
                // A null new value removes the cached value; any other value is stored under the
                // same cache key.
                if (mdc.getNewValue() == null)
                {
                    getCache().remove(DriveUtils.getCacheEntry(mdc.getID(), mdc.getMetaKey().getKey()));
                }
                else
                {
                    getCache().put(DriveUtils.getCacheEntry(mdc.getID(), mdc.getMetaKey().getKey()), mdc.getNewValue());
                }
            }
            else if (eventType == REMOVED)
            {
                // Removes the cached value of every registered meta key for the ID, then the entry
                // object.
                String removedID = ((RemoveEvent)object).getId();
                for (MetaKey key : MetaKeyRegistry.getAllMetaKeys())
                {
                    getCache().remove(DriveUtils.getCacheEntry(removedID, key.getKey()));
                }
                // Only the exact ID is removed; link entries cached under a longer input string
                // stay.
                entryCache.remove(removedID);
            }
        }

    }

    /**
     * A simple class to store the state of an operation
     * <p>
     * It only tracks content, a listener and operatedIDs at the moment.
     */
    static class OperationTracker implements OperationProgressListener
    {
        /**
         * May be null; every forwarding method checks for it.
         */
        private final OperationProgressListener delegate;

        /**
         * Replaced, not merged, by operateElements.
         */
        private HashSet<String> operatedIDs = new HashSet<>();

        /**
         * IDs already reported, so the listener hears about each ID once.
         */
        private final HashSet<String> startedIDs = new HashSet<>();

        /**
         * A set, so adding an equal entry twice keeps one.
         */
        private final HashSet<OperationEntryForEventLog> eventLogEntries = new HashSet<>();

        /**
         * Create a new tracker to store all required states during the move/copy operation
         *
         * @param delegate to receive changes
         */
        public OperationTracker(OperationProgressListener delegate)
        {
            this.delegate = delegate;
        }

        public HashSet<String> getOperatedIDs()
        {
            return operatedIDs;
        }

        @Override
        public void collectElements(int max, long size, @Nonnull String currentElement)
        {
            if (delegate != null)
            {
                delegate.collectElements(max, size, currentElement);
            }
        }

        @Override
        public void operateElements(@Nonnull HashSet<String> elementIDs)
        {
            if (delegate != null)
            {
                delegate.operateElements(elementIDs);
            }
            // Keeps the very set passed in, so later changes to that set are visible here.
            operatedIDs = elementIDs;
        }

        @Override
        public void startOperationFor(@Nonnull String id)
        {
            if (delegate != null)
            {
                // Repeated starts for one ID are not forwarded.
                if (!startedIDs.contains(id))
                {
                    delegate.startOperationFor(id);
                }
            }
            // Recorded even without a listener, so duplicate starts are still tracked.
            startedIDs.add(id);
        }

        /**
         * Update the process state.
         *
         * @param entry of type DriveEntry
         */
        public void startEntry(@Nonnull DriveEntry entry)
        {
            // Reports the entry's own ID first.
            startOperationFor(entry.getID());
            // The origin ID is marked as started without being forwarded, so a later start with
            // that ID is not reported.
            String origin = DriveIDUtils.getOriginID(entry);
            if (!entry.getID().equals(origin))
            {
                startedIDs.add(origin);
            }
        }

        @Override
        public @Nullable UploadListener getUploadListener()
        {
            if (delegate != null)
            {
                return delegate.getUploadListener();
            }
            return null;
        }

        public void recordMove(String fromPath, String toPath, @Nullable RESOLUTION conflictResolution)
        {
            // Entries are only collected here; the event log is written by finishMove for moves
            // and by copy for copies.
            eventLogEntries.add(new OperationEntryForEventLog(fromPath, toPath, conflictResolution));
        }

        public HashSet<OperationEntryForEventLog> getEventLogEntries()
        {
            return eventLogEntries;
        }
    }

    /**
     * A root item of all available mounts.
     *
     */
    static class MountRootEntry implements DriveEntry
    {
        /**
         * Folder is the only feature, so hasFeature is true only for Folder.class.
         */
        private final static List<Class<? extends DriveFeature>> FEATURES = new ArrayList<>();
        static {
            FEATURES.add(Folder.class);
        }

        @Override
        public @Nonnull String getPath()
        {
            // The empty path means every path starts with it, so resolveRelative accepts any
            // resolved ID under this entry.
            return "";
        }

        @Override
        public @Nonnull String getName()
        {
            return "";
        }

        @Override
        public @Nonnull String getID()
        {
            // Fixed ID.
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
            // Always reports existing.
            return true;
        }

        @Override
        public boolean hasFeature(@Nonnull Class<? extends DriveFeature> feature) throws DriveIOException
        {
            return FEATURES.contains(feature);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends DriveFeature> @Nullable T getFeature(@Nonnull Class<T> feature) throws DriveIOException
        {
            // A new Folder object is built for each call; any other feature gives null.
            if (feature == Folder.class)
            {
                return (T) new Folder()
                {
                    @Override
                    public @Nonnull List<DriveEntry> getChildren()
                    {
                        // The list is built fresh on every call.
                        List<DriveEntry> entries = new ArrayList<>();
                        // Without the mount permission the list is empty, so getRoots leaves out
                        // MOUNTS and path lookups find no mounts.
                        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_MOUNT_PERMISSION ))
                        {
                            return entries;
                        }
                        // With no current account the list is empty.
                        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
                        if (userAccount != null)
                        {
                            for (MountDescription m : MountManager.getInstance().getMountDescriptions(userAccount.getID()))
                            {
                                // PERSISTENCE_PROVIDER and sharing mounts with a blank name are
                                // left out.
                                if (("PERSISTENCE_PROVIDER".equals(m.getProvider()) || "sharing".equals(m.getProvider())) && m.getName().isBlank())
                                {
                                    continue;
                                }
                                entries.add(m.getRoot());
                            }
                        }
                        return entries;
                    }

                    @Override
                    public boolean hasChildren()
                    {
                        // Builds the full child list just to test for emptiness.
                        return !getChildren().isEmpty();
                    }

                    @Override
                    public @Nonnull DriveEntry createChild(@Nonnull String name)
                        throws DriveOperationConflictException
                    {
                        // Children cannot be created here; createFolder and createFile never
                        // target this entry because getOrCreateFolder starts at the drive root.
                        throw new IllegalArgumentException("This entry is only for interal usage");
                    }

                    @Override
                    public @Nonnull DriveEntry createChild(@Nonnull DataEntry entryData)
                        throws DriveOperationConflictException
                    {
                        throw new IllegalArgumentException("This entry is only for interal usage");
                    }
                };
            }
            // Any feature other than Folder is unavailable.
            return null;
        }

        @Override
        public @Nullable DriveEntry getParent()
        {
            // Top of its own tree, with no parent.
            return null;
        }

        /**
         * Deleting does nothing.
         */
        @Override
        public void delete(@Nullable OperationProgressListener progress) throws DriveOperationConflictException
        {
        }

        @Override
        public @Nonnull String getExtensionName()
        {
            // The empty extension keeps resolveRelative's MountRoot branch from matching this
            // entry; its children are reached by the segment walk instead.
            return "";
        }

    }

}
