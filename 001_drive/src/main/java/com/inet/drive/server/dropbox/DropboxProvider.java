package com.inet.drive.server.dropbox;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.oauth.RelativeDriveEntry;
import com.inet.thread.ThreadUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mount provider for Dropbox.
 */
public class DropboxProvider extends OauthMountProvider<DriveEntry> {


    /**
     * Shared by all mounts of this provider. Every key starts with the mount id prefix built in
     * EntryCache.
     */
    private MemoryStoreMap<String, DriveEntry> entriesById = new MemoryStoreMap<String, DriveEntry>(600, true);

    private MemoryStoreMap<String, DriveEntry> entriesByPath = new MemoryStoreMap<String, DriveEntry>(600, true);


    /**
     * Creates a DropboxProvider
     */
    public DropboxProvider() {
        super("dropbox", "https://api.dropboxapi.com/");
    }

    @Override
    public String getBaseUrl() {
        return "https://api.dropboxapi.com/";
    }

    @Override
    @Nonnull
    public String getScopes() {
        // The value is a space-separated list of Dropbox permission scopes.
        return "files.metadata.write files.metadata.read files.content.write files.content.read file_requests.write file_requests.read";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public DriveEntry resolve(@Nullable DriveEntry entry, MountDescription mountDescription, @Nonnull String id, @Nonnull String relativePath) {
        super.getConnectionProvider();
        // An id of "/" means there is no base entry, and the relative path is then resolved on its
        // own.
        DriveEntry resolved = "/".equals(id) ? null : findEntry(mountDescription, id);
        if(resolved == null && !"/".equals(id) && relativePath.startsWith("/")) {
            return null;
        }
        DriveEntry child;
        if(relativePath.startsWith("/") && resolved != null) {
            if(relativePath.equals("/")) {
                child = resolved;
            } else {
                String path = resolved.getPath();
                if(path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                // The base path loses its trailing slash before the relative path is appended:
                // "/a/" + "/b.txt" gives "/a/b.txt".
                path += relativePath;
                child = findEntry(mountDescription, path);
            }
        } else {
            child = findEntry(mountDescription, relativePath);
        }
        // Null when the target cannot be found or loaded.
        return child == null ? null : new RelativeDriveEntry(resolved != null ? resolved.getPath() : null, resolved != null ? resolved.getID() : null, entry, child);
    }

    /**
     * Finds the entry for this path. First, this method checks the cache, if the entry has already been wrapped.
     *
     * @param mountDescription of the mount
     * @param pathOrId of the target
     * @return the entry
     */
    private DriveEntry findEntry(@Nonnull MountDescription mountDescription, @Nonnull String pathOrId) {
        // Locking on the key string means two lookups of the same id or path create only one
        // entry, and the second finds it cached. An id and a path of the same entry are different
        // keys and are not serialized.
        try(var lock = ThreadUtils.getSemaphore(pathOrId)) {
            synchronized(lock) {
                // Only a view over the provider's maps, so creating one per call is cheap.
                var cache = new EntryCache(mountDescription);
                DriveEntry entry = cache.findCached(pathOrId);
                if(entry != null) {
                    return entry;
                }
                DropboxEntry resolved;
                var config = mountDescription.getOAuthConfig(this);
                try {
                    resolved = new DropboxEntry(config, pathOrId, cache);
                } catch(Exception e) {
                    if(e instanceof RuntimeException) {
                        DrivePlugin.LOGGER.error(e);
                    }else {
                        DrivePlugin.LOGGER.debug(e);
                    }
                    return null;
                }
                return resolved;
            }
        }
    }


    /**
     * Entry cache operations for a specific mount.
     */
    public class EntryCache {
        private MountDescription description;

        private String keyPrefix;

        /**
         * Cache for this mount
         * @param description of this mount
         */
        public EntryCache(@Nonnull MountDescription description) {
            this.description = description;
            // Keeps the mounts apart in the shared maps: mount id 7 and path "/a" give the key
            // "7_/a".
            keyPrefix = description.getID().toString() + "_";
        }

        /**
         * Looks in the caches for an already wrapped DriveEntry for this path
         * @param pathOrID of the entry
         * @return the cached entry
         */
        @Nullable
        public DriveEntry findCached(@Nonnull String pathOrID) {
            String key = keyPrefix + pathOrID;
            // Ids and paths are looked up with the same string, first in the id map and then in
            // the path map.
            DriveEntry entry = entriesById.get(key);
            if(entry == null) {
                entry = entriesByPath.get(key);
                if(entry != null) {
                    entriesById.get(keyPrefix + entry.getID());
                }
            } else {
                entriesByPath.get(keyPrefix +entry.getPath());
            }
            return entry;
        }

        /**
         * Call to add entries to the internal cache
         * @param dropboxEntry the entry to cache
         */
        public void cacheEntry(@Nonnull DropboxEntry dropboxEntry) {
            String id = dropboxEntry.getID();
            String path = dropboxEntry.getPath();
            // Replacing an existing id mapping is only logged. The new instance wins.
            DriveEntry invalidEntry = entriesById.put(keyPrefix + id, dropboxEntry);
            entriesByPath.put(keyPrefix + path, dropboxEntry);
            if(invalidEntry != null && DrivePlugin.LOGGER.isDebug()) {
                DrivePlugin.LOGGER.debug("Dropbox: Invalid cache entry replacement for " + dropboxEntry.getID() + "; " + dropboxEntry.getPath());
            }
            // Folders are also cached under the path without the trailing slash, so "/a/" is found
            // as "/a" too. The root "/" is excluded.
            if(path.endsWith("/") && path.length() > 1) {
                entriesByPath.put(keyPrefix + path.substring(0, path.length() - 1), dropboxEntry);
            }
        }

        /**
         * Removes the path from the cache to enforce a new lookup by dropbox on next resolve
         *
         * @param path to evict
         */
        public void evictPath(String path) {
            // Only the path keys are dropped, with and without a trailing slash, and the id mapping stays.
            entriesByPath.remove(keyPrefix + path);
            if(path.endsWith("/") && path.length() > 1) {
                entriesByPath.remove(keyPrefix + path.substring(0, path.length() - 1));
            } else if(!path.endsWith("/")) {
                entriesByPath.remove(keyPrefix + path + "/");
            }
        }


        /**
         * Clears all possible caches of this entry for all id and all paths
         *
         * @param dropboxEntry to evict
         */
        public void evictEntry(@Nonnull DropboxEntry dropboxEntry) {
            String key = keyPrefix + dropboxEntry.getID();
            String pathKey = keyPrefix + dropboxEntry.getPath();
            // The two-argument remove deletes a key only while it still maps to this instance, so
            // a newer entry under the same key survives.
            entriesById.remove(key, dropboxEntry);
            entriesByPath.remove(pathKey, dropboxEntry);
            if(pathKey.endsWith("/") && pathKey.length() > 1) {
                entriesByPath.remove(pathKey.substring(0, pathKey.length() - 1), dropboxEntry);
            }
        }

        /**
         * Resolves a dropbox entry of this mount by path or id.
         * @param pathOrId of the entry
         * @return the entry or null
         */
        @Nullable
        public DriveEntry resolve(@Nonnull String pathOrId) {
            return findEntry(description, pathOrId);
        }

    }

    @Override
    public void clearCache(MountDescription mountDescription) { //NOSONAR
        // NOOP for dropbox
    }

}
