/*
 * Represents one file or directory of a file mount as a drive entry by wrapping a MountNode
 * together with a rootPath prefix that is hidden from clients. The client path is the node's
 * mount-relative path with that prefix removed, and the ID is derived from that path and kept
 * until a rename. Features are checked against the current file type on every call: metadata,
 * synchronization and capabilities are always present, Folder only for a directory, and Content
 * and RandomAccess only for a plain file. Rename and delete change the disk first and only then
 * evict the affected nodes from the mount's cache.
 */
package com.inet.drive.server.mount.file;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.OperationProgressListener;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.DriveFeature;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.api.mount.MountUtils;
import com.inet.drive.server.mount.file.FileMount.MountNode;
import com.inet.lib.util.IOFunctions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link DriveEntry} implementation for file based entries
 */
public class FileEntry implements DriveEntry
{
    /**
     * Current backend node. It is replaced by rename, so it must not be treated as fixed.
     */
    @Nonnull
    private MountNode node;

    /**
     * Created once in the constructor with the initial node and returned for every MetaData
     * request.
     */
    private FileMetaData metaData;

    /**
     * Lazily computed ID cache; null means getID must derive it again from the path.
     */
    private String id;

    /**
     * Prefix stripped from relative paths before they are shown to clients.
     */
    @Nonnull
    private String rootPath;

    /**
     * @param node the mount node
     * @param rootPath the path in the mount that should be hidden. Internally the absolute path is used, but this last
     *            rootPath parts should be hidden to the clients
     */
    public FileEntry(@Nonnull MountNode node, @Nonnull String rootPath) {
        this.node = node;
        this.rootPath = rootPath;
        // The metadata object receives this entry so that name writes come back here through
        // rename.
        this.metaData = new FileMetaData(this, node);
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "file";
    }

    @Override
    public @Nonnull String getName() {
        // The name is read from the file object itself, so after a rename it follows the new node.
        return node.getFile().getName();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    void rename(@Nullable String newName) throws DriveOperationConflictException {
        // Rejects names that are empty or would leave the parent directory: null, blank, ".",
        // "..", or anything containing "/". For example "a/b" is refused with an invalidName
        // conflict.
        if (newName == null || newName.isBlank() || newName.equals(".") || newName.equals("..")
            || newName.contains("/")) {
            String errorMessage = DrivePlugin.MSG_SERVER.getMsg("drive.entry.notallowedname", newName);
            throw DriveOperationConflictException.createSingleConflictException(false,
                                                                                new SingleEntryConflict(null, getID(),
                                                                                                        CONFLICT.invalidName,
                                                                                                        errorMessage));
        }
        // The mount root itself cannot be renamed. Paths are compared as Path objects, and this
        // case throws IllegalArgumentException rather than a conflict.
        if (node.getFile().toPath().equals(node.getMountRoot().toPath())) {
            throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.cannotchangename",
                                                                             node.getFile().getName(), newName));
        }
        // The target lies in the same parent directory, so a rename never moves the entry.
        File newFile = new File(node.getFile().getParentFile(), newName);
        // An existing target is reported with both IDs (the target's and this entry's), and the
        // conflict kind depends on whether the target is a file or a folder.
        if (newFile.exists()) {
            String id = node.getIdForFile(newFile);
            CONFLICT conflict = newFile.isFile() ? CONFLICT.alreadyExists : CONFLICT.alreadyExistsFolder;
            throw DriveOperationConflictException.createSingleConflictException(false,
                                                                                new SingleEntryConflict(id, getID(),
                                                                                                        conflict));
        }
        File file = node.getFile();
        // A false result from renameTo gives no reason, and it is reported as writeProtected.
        if (!file.renameTo(newFile)) {
            throw DriveOperationConflictException.createSingleConflictException(false,
                                                                                new SingleEntryConflict(getID(), null,
                                                                                                        CONFLICT.writeProtected));
        }
        // The old File object still denotes the old path, so its relative path removes the stale
        // node and all cached descendants. The replacement comes from createNode and is not put
        // into the cache.
        String relativePath = node.getRelativePath(file);
        node.getMount().removeNode(relativePath);
        String newRelativePath = node.getRelativePath(newFile);
        // Clearing the cached ID makes the next getID derive it from the new path.
        id = null;
        node = node.getMount().createNode(newRelativePath);
    }

    @Override
    public @Nonnull String getPath() {
        String relativePath = node.getRelativePath(node.getFile());
        // Example: with rootPath "/docs", the relative path "/docs/a.txt" becomes "/a.txt". Paths
        // without the prefix are returned unchanged.
        if (relativePath.startsWith(rootPath)) {
            return relativePath.substring(rootPath.length());
        }
        return relativePath;
    }

    @Override
    public @Nonnull String getID() {
        if (id != null) {
            return id;
        }
        String path = getPath();
        // The leading slash is removed, as in MountNode.getIdForFile, so that both produce the
        // same ID for one file. Example: "/a.txt" becomes "a.txt" before getIDForPath.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        id = MountUtils.getIDForPath(path);
        return id;
    }

    @Override
    public long getLastModified() throws DriveIOException {
        // File.lastModified gives 0 if the file does not exist.
        return node.getFile().lastModified();
    }

    @Override
    public boolean exists() {
        return node.getFile().exists();
    }

    @Override
    public boolean hasFeature(@Nonnull Class<? extends DriveFeature> featureClass) throws DriveIOException {
        // These three features are offered whatever the file type.
        if (featureClass == MetaData.class || featureClass == Synchronization.class
            || featureClass == Capabilities.class) {
            return true;
        }
        // The answer is read from disk on every call, so it changes if the path is replaced by a
        // file or removed.
        if (featureClass == Folder.class) {
            return node.getFile().isDirectory();
        }
        if (featureClass == Content.class || featureClass == RandomAccess.class) {
            return node.getFile().isFile();
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DriveFeature> @Nullable T getFeature(@Nonnull Class<T> featureClass) throws DriveIOException {
        // Only the metadata object is shared; the other features are created again on every call
        // around the current node.
        if (featureClass == MetaData.class) {
            return (T)metaData;
        }
        if (featureClass == Synchronization.class) {
            return (T)new FileSynchronization(node);
        }
        if (featureClass == Capabilities.class) {
            return (T)new FileCapabilities(node);
        }
        // Folder, Content and RandomAccess are given only when the file type matches; otherwise
        // the method falls through to null.
        if (featureClass == Folder.class && node.getFile().isDirectory()) {
            return (T)new FolderEntry(node, getID(), rootPath);
        } else if (featureClass == Content.class && node.getFile().isFile()) {
            return (T)new FileContent(node.getFile(), getID());
        } else if (featureClass == RandomAccess.class && node.getFile().isFile()) {
            return (T)new FileRandomAccess(node.getFile());
        }
        return null;
    }

    @Override
    public @Nullable DriveEntry getParent() {
        File file = node.getFile();
        // The mount root has no parent entry.
        if (file.equals(node.getMountRoot())) {
            return null;
        }

        File parentFile = file.getParentFile();
        // The parent node is obtained through getNode, so it is cached and reused. The parent
        // entry keeps the same rootPath.
        MountNode parentNode = node.getMount().getNode(node.getRelativePath(parentFile));

        return new FileEntry(parentNode, rootPath);
    }

    @Override
    public void delete(@Nullable OperationProgressListener progressListener)
                                                                            throws DriveOperationConflictException {
        File file = node.getFile();
        // A missing file is reported as sourceNotFound before any deletion is tried.
        if (!file.exists()) {
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(getID(), null,
                                                                                                        CONFLICT.sourceNotFound));
        }
        // deleteDir is used for both files and directories.
        if (!IOFunctions.deleteDir(file)) {
            // probably write protected
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(getID(), null,
                                                                                                        CONFLICT.writeProtected));
        }
        // If the file still exists after a successful report, this is also treated as
        // writeProtected.
        if (file.exists()) {
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(getID(), null,
                                                                                                        CONFLICT.writeProtected));
        }
        // Evicts this node and every cached node below it. For the mount root the relative path is
        // "/", and removeNode then clears the whole cache.
        node.getMount().removeNode(node.getRelativePath(file));
    }

    @Override
    public <T> @Nullable T getMetaData(@Nonnull MetaKey<T> key) {
        // Uses the same shared metadata object that getFeature returns.
        return metaData.getMetaData(key);
    }

}
