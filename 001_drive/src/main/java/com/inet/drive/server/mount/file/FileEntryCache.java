package com.inet.drive.server.mount.file;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountUtils;
import com.inet.id.GUID;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Cache for the file mount entries.
 */
public class FileEntryCache
{

    /**
     * The key wraps the mount id. equals and hashCode depend only on mountId, so two keys for the
     * same mount compare equal.
     */
    private static class LockKey
    {
        private final GUID mountId;

        /**
         * Get the lock key for the given guid.
         *
         * @param guid requiring a lock.
         * @return the corresponding lock key.
         */
        public static LockKey of( @Nonnull GUID guid )
        {
            return new LockKey(guid);
        }

        private LockKey( @Nonnull GUID guid )
        {
            mountId = guid;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mountId);
        }

        @Override
        public boolean equals( @Nullable Object obj )
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            LockKey other = (LockKey)obj;
            return Objects.equals(mountId, other.mountId);
        }
    }

    /**
     * Cache entry for a relative directory entry.
     */
    public static class CachedEntry
    {
        @Nonnull
        private File rootDir;

        @Nonnull
        private File file;

        @Nonnull
        private List<@Nonnull String> childNames;

        private long syncTime;

        @Nonnull
        private FileEntryCache cache;

        /**
         * @param file file of the entry
         * @param childNames names of the children
         * @param rootDir root directory
         * @param cache cache containing the entry
         */
        public CachedEntry( @Nonnull File file, @Nullable List<@Nonnull String> childNames, @Nonnull File rootDir,
                            @Nonnull FileEntryCache cache )
        {
            this.file = file;
            this.rootDir = rootDir;
            this.cache = cache;
            // A child list passed in cannot be changed afterwards. A null list becomes an empty
            // list.
            this.childNames = childNames != null ? Collections.unmodifiableList(childNames) : Collections.emptyList();
            // The sync time is the moment the entry was created.
            this.syncTime = System.currentTimeMillis();
        }

        /**
         * @return file of the entry
         */
        @Nonnull
        public File getFile()
        {
            return file;
        }

        /**
         * Set the name of the child entries
         *
         * @param children the child entries
         */
        public void setChildNames( @Nonnull List<@Nonnull DriveEntry> children )
        {
            this.childNames = children.stream().map( child -> child.getName() ).collect(Collectors.toCollection(() -> new ArrayList<>()));
        }

        /**
         * @return root directory of the drive
         */
        @Nonnull
        public File getRootDir()
        {
            return rootDir;
        }

        /**
         * @return cache containing the entry
         */
        @Nonnull
        public FileEntryCache getCache()
        {
            return cache;
        }

        /**
         * @return when this entry was synced
         */
        public long getSyncTime()
        {
            return syncTime;
        }

        /**
         * Get the stable id for the given file.
         *
         * @param file some file
         * @return stable id of the file.
         */
        @Nonnull
        public String getFileId( @Nonnull File file )
        {
            String id = getRelativePath(file);
            if (id.startsWith("/"))
            {
                id = id.substring(1);
            }
            return MountUtils.getIDForPath(id);
        }

        /**
         * @param file file
         * @return path relative to the mount root.
         */
        @Nonnull
        public String getRelativePath( File file )
        {
            // Example: root "/data/mnt" and file "/data/mnt/a/b.txt" give "/a/b.txt". The root
            // itself gives "/". Backslashes become "/", so paths look the same on every platform.
            Path rootDir = getRootDir().toPath();
            Path file_ = file.toPath();
            if (file_.startsWith(rootDir))
            {
                String path = rootDir.relativize(file_).toString().replace('\\', '/');
                if (!path.startsWith("/"))
                {
                    path = "/" + path;
                }
                return path;
            }
            else
            {
                // Files outside the root are rejected rather than given a path that escapes the
                // mount.
                throw new IllegalStateException("File " + file.getName() + " is not locaed in the mount directory structure");
            }
        }

    }

    @Nonnull
    private final MemoryStoreMap<@Nonnull String, CachedEntry> cache =
        new MemoryStoreMap<>(600, true);

    /**
     * Id of the mount, used as key for the server lock.
     */
    @Nonnull
    private final GUID mountId;

    @Nonnull
    private File rootDir;

     /**
     * Get the server lock for the mount with the given id.
     *
     * @param mountId id of the mount
     * @return the server lock
     */
    public static ServerLock getLock( @Nonnull GUID mountId )
    {
        return ThreadUtils.getLock(LockKey.of(mountId));
    }

    /**
     * Create the cache for the given mount.
     *
     * @param mountDescription description of the mount
     * @throws IllegalStateException if no root path is configured for the mount.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    public FileEntryCache( @Nonnull MountDescription mountDescription )
    {
        this.mountId = mountDescription.getID();
        // The provider config must contain a "root" entry. Without it the mount cannot be used at
        // all.
        String root = (String)mountDescription.getProviderConfig().get("root");
        if (root == null)
        {
            throw new IllegalStateException("Mount " + mountDescription.getName()
                                                       + " cannot be used since to target path is set.");
        }
        rootDir = new File(root);
    }

    /**
     * Get entry for given path.
     *
     * @param ePath entry path relative to the mount root.
     * @return the entry
     */
    @Nonnull
    public CachedEntry getEntry( @Nonnull String ePath )
    {
        // The path is normalized first, so "/a/" and "/a" share one cache key.
        ePath = normalizePath(ePath);
        // The lookup and the insert run under the per-mount lock, so concurrent callers for one
        // mount do not both create and put an entry.
        try (ServerLock mountLock = getLock(mountId))
        {
            CachedEntry cached = cache.get(ePath);
            if (cached == null)
            {
                cached = createEntry(ePath);
                cache.put(ePath, cached);
            }
            return cached;
        }
    }

    /**
     * Create a new entry for the path. Do not consult, do not update cache
     *
     * @param ePath entry path relative to the mount root.
     * @return new entry
     */
    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    public CachedEntry createEntry( @Nonnull String ePath )
    {
        ePath = normalizePath(ePath);
        File entryFile = new File(rootDir, ePath);
        return new CachedEntry(entryFile, null, rootDir, this);
    }

    /**
     * Invalidate an entry and all entries below it
     *
     * @param ePath entry path relative to the mount root.
     */
    public void invalidate( @Nonnull String ePath )
    {
        // "/" is the root, so everything is cleared. This check comes before normalizing, because
        // normalizePath leaves "/" unchanged.
        if (ePath.equals("/"))
        {
            clear();
            return;
        }
        ePath = normalizePath(ePath);
        try (ServerLock mountLock = getLock(mountId))
        {
            cache.remove(ePath);
            // The "/" suffix keeps "/ab" when "/a" is invalidated, while "/a/x" is removed.
            String parentPath = ePath + "/";
            Set<@Nonnull String> keys = cache.keySet();
            if (keys != null)
            {
                // Entries are removed from a copy of the key set so that the iteration is not
                // affected by the removals.
                Set<String> keyCopy = new HashSet<>(keys);
                for (String key : keyCopy)
                {
                    if (key.startsWith(parentPath))
                    {
                        cache.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Clear the cache
     */
    public void clear()
    {
        try (ServerLock mountLock = getLock(mountId))
        {
            cache.clear();
        }
    }

    /**
     * Remove a trailing slash unless the path is only a slash.
     *
     * @param ePath some path.
     * @return normalized path.
     */
    @Nonnull
    public static String normalizePath( @Nonnull String ePath )
    {
        // Only one trailing slash is removed. Example: "/a/" becomes "/a", "/a//" becomes "/a/",
        // and "/" is kept.
        if (ePath.length() > 1 && ePath.endsWith("/"))
        {
            ePath = ePath.substring(0, ePath.length() - 1);
        }
        return ePath;
    }

}
