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
 * Handles caching of nodes
 */
public class FileMount
{
    /**
     * Keys are normalized relative paths such as "/dir/sub". All access goes through the per-mount
     * lock.
     */
    @Nonnull
    private final MemoryStoreMap<@Nonnull String, MountNode> cache = new MemoryStoreMap<>(600, true);

    @Nonnull
    private final GUID mountId;

    @Nonnull
    private File rootDir;

    /**
     * @param cacheID the ID of the thing that is cached
     * @return a lock for the cache
     */
    public static ServerLock getLock(@Nonnull GUID cacheID) {
        // Keyed by the mount GUID, so every FileMount for the same mount shares one lock. The
        // LockKey wrapper keeps it distinct from locks keyed by the bare GUID.
        return ThreadUtils.getLock(FileMount.LockKey.of(cacheID));
    }

    /**
     * @param mountDescription the description of the mount
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    public FileMount(@Nonnull MountDescription mountDescription) {
        this.mountId = mountDescription.getID();
        // The "root" provider setting is required; without it the mount cannot be constructed.
        String targetPath = (String)mountDescription.getProviderConfig().get("root");
        if (targetPath != null) {
            rootDir = new File(targetPath);
        } else {
            throw new IllegalStateException("Mount " + mountDescription.getName()
                    + " cannot be used since to target path is set.");
        }
    }

    /**
     * Get a node of the mount
     *
     * @param path the relative path of the node. In case of a local directory this is the sub-path of the root directory
     * @return the mount node
     */
    public @Nonnull MountNode getNode(@Nonnull String path) {
        // Normalizing first makes "/a/" and "/a" share one cache entry.
        path = normalizePath(path);
        /*
         * we have to synchronize here in case somebody want to store something in the cache
         */
        try (ServerLock lock = getLock(mountId)) {
            // Lookup and insert happen under one lock, so concurrent callers for the same path get
            // the same node.
            MountNode node = cache.get(path);
            if (node == null) {
                node = createNode(path);
                cache.put(path, node);
            }
            return node;
        }
    }

    /**
     * Create a node directly
     *
     * @param path the relative path of the node. In case of a local directory this is the sub-path of the root directory
     * @return the created mount node. This node is not stored in the cache
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    public @Nonnull MountNode createNode(@Nonnull String path) {
        // Bypasses the cache. Callers that want the node cached must use getNode.
        path = normalizePath(path);
        File file = new File(rootDir, path);
        return new MountNode(file, null, rootDir, this);
    }

    /**
     * Remove a node from the cache
     *
     * @param path the relative path of the node. In case of a local directory this is the sub-path of the root directory
     */
    public void removeNode(@Nonnull String path) {
        // Every key lies below "/", so removing the root clears the whole cache.
        if (path.equals("/")) {
            // root was modified, clear the whole cache
            clearCache();
            return;
        }
        path = normalizePath(path);
        /*
         * we have to synchronize here in case somebody want to store something in the cache
         */
        try (ServerLock lock = getLock(mountId)) {
            cache.remove(path);
            // The trailing slash makes "/a" remove "/a/b" but not "/ab".
            String startPath = path + "/";
            Set<String> cachedNames = cache.keySet();
            if (cachedNames != null) {
                // The keys are copied first so entries can be removed while looping.
                Set<String> cachedNamesClone = new HashSet<>(cachedNames);
                for (String cachedName : cachedNamesClone) {
                    if (cachedName.startsWith(startPath)) {
                        cache.remove(cachedName);
                    }
                }
            }
        }
    }

    /**
     * Clear all cached nodes
     */
    public void clearCache() {
        try (ServerLock lock = getLock(mountId)) {
            cache.clear();
        }
    }

    /**
     * @param path to be normalized
     * @return the path without a trailing '/'
     */
    public static @Nonnull String normalizePath(@Nonnull String path) {
        // "/a/b/" becomes "/a/b" and "/" stays "/". Only one slash is removed, so "/a//" becomes
        // "/a/".
        if (path.length() > 1 && path.endsWith("/")) {
            // remove trailing slash
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * A node of the nodes that are managed by a FileMount
     */
    public static class MountNode
    {
        /**
         * Node of one file or directory below the mount root. syncTime records when the node was
         * created.
         */
        @Nonnull
        private File mountRoot;

        @Nonnull
        private File file;

        @Nonnull
        private List<@Nonnull String> children;

        private long syncTime;

        @Nonnull
        private FileMount mount;

        /**
         * @param file the file of the node. This can be the root of the mount or a sub-path
         * @param children the children of this node (optional)
         * @param mountRoot the root of the mount
         * @param mount the mount this node belongs to
         */
        public MountNode(@Nonnull File file, @Nullable List<@Nonnull String> children, @Nonnull File mountRoot,
                         @Nonnull FileMount mount) {
            this.file = file;
            this.mountRoot = mountRoot;
            this.mount = mount;
            // Children passed here are wrapped read-only; setChildren later replaces them with a
            // mutable list.
            if (children != null) {
                this.children = Collections.unmodifiableList(children);
            } else {
                this.children = Collections.emptyList();
            }
            syncTime = System.currentTimeMillis();
        }

        /**
         * @return the file for this node
         */
        public @Nonnull File getFile() {
            return file;
        }

        /**
         * @param children that belong to this file
         */
        public void setChildren(@Nonnull List<@Nonnull DriveEntry> children) {
            // Only the child names are kept, not the entries.
            this.children = children.stream().map(entry -> entry.getName()).collect(Collectors.toCollection(ArrayList::new));
        }

        /**
         * @return the root file of the mount
         */
        public @Nonnull File getMountRoot() {
            return mountRoot;
        }

        /**
         * @return the mount this node belongs to
         */
        public @Nonnull FileMount getMount() {
            return mount;
        }

        /**
         * @return the time in system milliseconds since 1970 when this node was created
         */
        public long getSyncTime() {
            return syncTime;
        }

        /**
         * @param f the file
         * @return the ID for the file f in this path
         */
        public @Nonnull String getIdForFile(@Nonnull File f) {
            String path = getRelativePath(f);
            // Same stripping as FileEntry.getID, so both produce the same ID for one path.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            return MountUtils.getIDForPath(path);
        }

        /**
         * @param file a file inside the mount directory structure
         * @return the relative path of the file
         */
        public @Nonnull String getRelativePath(File file) {
            Path root = getMountRoot().toPath();
            Path f = file.toPath();
            // Path.startsWith compares whole name elements, so "/mnt/ab" is not inside root
            // "/mnt/a". With that root, "/mnt/a/x/y" gives "/x/y" and the root itself gives "/".
            // Backslashes are turned into slashes.
            if (f.startsWith(root)) {
                String relPath = root.relativize(f).toString().replace('\\', '/');
                if (!relPath.startsWith("/")) {
                    relPath = "/" + relPath;
                }
                return relPath;
            } else {
                // Files outside the mount root are never mapped to a path.
                throw new IllegalStateException("File " + file.getName()
                        + " is not locaed in the mount directory structure");
            }
        }
    }

    private static class LockKey
    {
        private final GUID guid;

        public static LockKey of(@Nonnull GUID guid) {
            return new LockKey(guid);
        }

        private LockKey(@Nonnull GUID guid) {
            this.guid = guid;
        }

        /**
         * Equality and hash depend on the GUID alone, so two keys for the same mount select the
         * same lock.
         */
        @Override
        public int hashCode() {
            return Objects.hash(guid);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LockKey other = (LockKey)obj;
            return Objects.equals(guid, other.guid);
        }
    }
}
