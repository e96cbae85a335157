package com.inet.drive.server.google;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.oauth.PrefixedDriveEntry;
import com.inet.id.GUID;
import com.inet.thread.ThreadUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Drive provider for oauth requests that supports the google drive rest api.
 */
public class GoogleDriveProvider extends OauthMountProvider<DriveEntry> {

    /**
     * The id of this extension.
     */
    public static final String EXTENSION_NAME = "google";

    /**
     * Both maps are shared by all mounts. Keys start with the mount prefix added by EntryCache.
     */
    private MemoryStoreMap<String, GoogleDriveEntry> entriesById = new MemoryStoreMap<>(600, true);
    private MemoryStoreMap<String, GoogleDriveEntry> entriesByPath = new MemoryStoreMap<>(600, true);

    /**
     * Create new google drive extension
     */
    public GoogleDriveProvider() {
        super(EXTENSION_NAME, "https://www.googleapis.com");
    }

    @Override
    public @Nonnull String getScopes() {
        return "https://www.googleapis.com/auth/drive";
    }
    
    @Override
    public DriveEntry resolve(@Nullable DriveEntry parent, @Nonnull MountDescription mountDescription, @Nonnull String firstPathOrID, @Nonnull String secondPathOrID) {
        getConnectionProvider();
        GoogleDriveEntry rootEntry = null;
        // A blank or "/" first part means there is no prefix root; the second part is then
        // resolved on its own.
        if(!"/".equals(firstPathOrID) && firstPathOrID!=null&&!firstPathOrID.isBlank()) {
            rootEntry = resolveEntry(mountDescription, firstPathOrID);
            if(rootEntry== null) {
                return null;
            }
        }

        GoogleDriveEntry secondEntry;
        // An absolute second part is resolved below the root entry's path, e.g. root /a/ and /b/c
        // become /a/b/c.
        if(secondPathOrID.startsWith("/") && rootEntry != null) {
            if(secondPathOrID.equals("/")) {
                secondEntry = rootEntry;
            } else {
                String pathString = rootEntry.getPath();
                if(pathString.endsWith("/")) {
                    pathString = pathString.substring(0, pathString.length() - 1);
                }
                secondEntry = resolveEntry(mountDescription, pathString + secondPathOrID);
            }
        } else {
            secondEntry = resolveEntry(mountDescription, secondPathOrID);
        }
        if(secondEntry == null) {
            return null;
        }

        return new PrefixedDriveEntry(rootEntry != null ? rootEntry.getPath() : null, rootEntry != null ? rootEntry.getID() : null, parent,
                secondEntry, getExtensionName());
    }

    @Override
    public void clearCache(@Nonnull MountDescription mountDescription) {
        // Clears the entries of every mount, not only the given one.
        entriesById.clear();
        entriesByPath.clear();
    }

    /**
     * A cache class for prefixed entries that matches the mount description
     */
    public class EntryCache {

        private MountDescription mountDescription;
        private String keyPrefix;

        /**
         * Create a new cache prefix with a mount description. This cache prefix is only valid for this mount id.
         * @param mountDescription the mount description containing the id and user
         */
        public EntryCache(@Nonnull MountDescription mountDescription) {
            this.mountDescription = mountDescription;
            // The prefix keeps ids and paths of different mounts apart in the shared maps. For
            // example, mount id X gives keys like X_/docs/.
            keyPrefix = mountDescription.getID().toString() + "_";
        }

        /**
         * Get the drive entry for the given id or path
         * @param idOrPath id or path of the file
         * @return the entry for this path or id.
         */
        public @Nullable GoogleDriveEntry lookup(@Nonnull String idOrPath) {
            // Ids and paths share one key form; the id map is tried first.
            String key = keyPrefix + idOrPath;
            GoogleDriveEntry cachedEntry = entriesById.get(key);
            if(cachedEntry == null) {
                cachedEntry = entriesByPath.get(key);
                if(cachedEntry != null) {
                    // also access the entry in the other map
                    entriesById.get(keyPrefix + cachedEntry.getID());
                }
            } else {
                // Only accessed for the side effect on the other map; the result is ignored.
                entriesByPath.get(keyPrefix + cachedEntry.getPath());
            }
            return cachedEntry;
        }

        /**
         * Put a new entry into a cache
         * @param entry the entry to add
         */
        public void put(@Nonnull GoogleDriveEntry entry) {
            // Reading the path can resolve and cache the parents first.
            String id = entry.getID();
            String path = entry.getPath();
            GoogleDriveEntry previous = entriesById.put(keyPrefix + id, entry);
            entriesByPath.put(keyPrefix + path, entry);
            // A replaced id mapping is only logged; the new entry wins.
            if(previous != null && DrivePlugin.LOGGER.isDebug()) {
                DrivePlugin.LOGGER.debug("GDrive: Invalid cache entry replacement for " + entry.getID() + "; " + entry.getPath());
            }
            // Folder paths are also stored without the trailing slash, e.g. /docs/ also under
            // /docs. "/" itself is stored once.
            if(path.endsWith("/") && path.length() > 1) {
                entriesByPath.put(keyPrefix + path.substring(0, path.length() - 1), entry);
            }
        }

        /**
         * Remove any entry with either the id or path from the caches 
         * @param entry the entry to remove
         */
        public void remove(@Nonnull GoogleDriveEntry entry) {
            // Both keys come from the entry's current id and path, so this must run before the
            // resource is cleared.
            String removeKey = keyPrefix + entry.getID();
            String removePathKey = keyPrefix + entry.getPath();
            entriesById.remove(removeKey);
            entriesByPath.remove(removePathKey);
            if(removePathKey.endsWith("/") && removePathKey.length() > 1) {
                // for folders
                entriesByPath.remove(removePathKey.substring(0, removePathKey.length() - 1));
            }
        }
        
        /**
         * Find the google drive entry for the given id or path, resolving it if it is not cached
         * @param idOrPath the id or path of the entry
         * @return the entry or <code>null</code>
         */
        public @Nullable GoogleDriveEntry findEntry(@Nonnull String idOrPath) {
            // A cache miss here triggers a server request for the same mount.
            return resolveEntry(mountDescription, idOrPath);
        }
        
        public GUID getUserId() {
            return mountDescription.getUserID();
        }
        
    }

    /**
     * Try to get the drive entry for the given mount description and a given id or path.
     * @param mountDescription the path for this mount description and user.
     * @param idOrPath the id of the entry, or the path
     * @return the entry or <code>null</code>
     */
    private @Nullable GoogleDriveEntry resolveEntry(@Nonnull MountDescription mountDescription, @Nonnull String idOrPath) {
        // Requests are serialized per idOrPath string. The lookup runs inside the lock, so a
        // waiting thread finds what the first one cached.
        try(ThreadUtils.Semaphore requestSync = ThreadUtils.getSemaphore(idOrPath)) {
            // make a sync for the same entry, do not execute the same request in parallel
            synchronized (requestSync) {
                // Recreated per call; it carries only the key prefix for this mount.
                EntryCache cache = new EntryCache(mountDescription);
                GoogleDriveEntry entry = cache.lookup(idOrPath);
                if(entry != null) {
                    return entry;
                }
                // Anything containing "/" except the root itself is treated as a path. "/" and
                // plain ids go to a direct request, where "/" becomes the root alias.
                if(idOrPath.contains("/") && idOrPath.length() > 1) {
                    // if this is a path, resolve recursive
                    entry = resolveByPath(mountDescription, idOrPath);
                    return entry;
                } else {
                    OauthHttpClient sslConfig = mountDescription.getOAuthConfig(this);
                    try {
                        entry = new GoogleDriveEntry(sslConfig, idOrPath, cache);
                        return entry;
                    } catch(IllegalArgumentException e) {
                        throw e;
                    } catch(Exception ex) {
                        // log and return null
                        if(ex instanceof RuntimeException) {

                            DrivePlugin.LOGGER.error(ex);
                        } else {
                            DrivePlugin.LOGGER.debug(ex);
                        }

                    }
                }
            }
        }
        return null;
    }

    /**
     * Recursively resolve a path against the mount description.
     * @param mountDescription the mount description
     * @param path the path to resolve
     * @return the drive entry
     */
    private GoogleDriveEntry resolveByPath(@Nonnull MountDescription mountDescription, @Nonnull String path) {
        // try to access from root
        DriveEntry root = resolveEntry(mountDescription, "/");
        // The path is walked from the root with one child listing per segment. The first missing
        // or non-folder segment gives null.
        if(root == null) {
            return null;
        } else {
            for(String current : DriveUtils.splitPath(path)) {
                if(!root.hasFeature(Folder.class)) {
                    return null;
                }
                boolean found = false;
                for(DriveEntry entry : root.getFeature(Folder.class).getChildren()) {
                    // Names are compared case-sensitively; if names are duplicated, the first
                    // child listed wins.
                    if(entry.getName().equals(current)) {
                        root = entry;
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    return null;
                }
            }
            return (GoogleDriveEntry)root;
        }
    }
    
    /**
     * Escape an id by replacing each . with a _.
     * @param id an id with a . that should be exchanged with a _
     * @return the escaped id
     */
    public static final @Nonnull String escapeId(@Nonnull String id) {
        // For example, a.b becomes a_b; an id without a dot is returned unchanged.
        if(id.indexOf('.') >= 0) {
            return id.replace('.', '_');
        }
        return id;
    }
    
    /**
     * Revert a required escaping of an id
     * @param id the id that should be used as a result
     * @return the id from google drive
     */
    public static final @Nonnull String unescapeId(@Nonnull String id) {
        // Every underscore becomes a dot, e.g. a_b becomes a.b.
        if(id.indexOf('_') >= 0) {
            return id.replace('_', '.');
        }
        return id;
    }

}
