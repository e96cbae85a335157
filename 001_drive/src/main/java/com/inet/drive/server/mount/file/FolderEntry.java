/*
 * Provides the folder view of a directory in a file mount. Children are listed from disk on every
 * call, each one is resolved through the mount's node cache, and the listed names are recorded on
 * the node. New subfolders or files are created only after the name is checked and the target is
 * confirmed absent, and their nodes come from createNode, so they are not cached. Conflicts about
 * the folder itself carry this folder's ID, while conflicts about a child carry that child's ID.
 */
package com.inet.drive.server.mount.file;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.mount.file.FileMount.MountNode;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link Folder} implementation for file based entries
 */
public class FolderEntry implements Folder
{
    /**
     * ID of this folder, used in conflicts that concern the folder itself.
     */
    @Nonnull
    private String id;

    @Nonnull
    private MountNode node;

    /**
     * Passed on unchanged to each child FileEntry so that children hide the same prefix.
     */
    @Nonnull
    private String rootPath;

    /**
     * @param node the backend node
     * @param id the ID of this folder entry
     * @param rootPath the path in the mount that should be hidden. Internally the absolute path is used, but this last
     *            rootPath parts should be hidden to the clients
     */
    public FolderEntry(@Nonnull MountNode node, @Nonnull String id, @Nonnull String rootPath) {
        this.node = node;
        this.id = id;
        this.rootPath = rootPath;
    }

    @Override
    public @Nonnull List<@Nonnull DriveEntry> getChildren() {
        @Nonnull
        List<@Nonnull DriveEntry> children = new ArrayList<>();
        File file = node.getFile();
        // If the path is no longer a directory, an empty list is returned instead of an error.
        if (!file.isDirectory()) {
            // probably the folder was removed meanwhile
            return children;
        }
        // listFiles gives null on an I/O error. Both null and empty results return early, so the
        // node's recorded children are left as they were.
        File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length == 0) {
            // no children
            return children;
        }
        for (File child : childFiles) {
            // Each child goes through getNode, so repeated listings reuse cached nodes instead of
            // creating new ones.
            MountNode childNode = node.getMount().getNode(node.getRelativePath(child));
            children.add(new FileEntry(childNode, rootPath));
        }

        // Only the children's names are stored on the node.
        node.setChildren(children);

        return children;
    }


    @Override
    public boolean hasChildren() {
        // list() avoids creating File objects, and a null result (an I/O error) counts as having
        // no children.
        if (!node.getFile().isDirectory()) {
            return false;
        }
        String[] list = node.getFile().list();
        return list != null && list.length > 0;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    @Override
    public @Nonnull DriveEntry createChild(@Nonnull String name) throws DriveOperationConflictException {
        // A folder that no longer exists is reported as sourceNotFound using this folder's ID.
        if (!node.getFile().isDirectory()) {
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(id, null,
                                                                                                             CONFLICT.sourceNotFound));
        }
        checkChildName(name);
        File file = new File(node.getFile(), name);
        // An existing child with the same name is reported with that child's ID, and the conflict
        // kind depends on whether it is a file or a folder.
        if (file.exists()) {
            CONFLICT conflict = file.isFile() ? CONFLICT.alreadyExists : CONFLICT.alreadyExistsFolder;
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(node.getIdForFile(file),
                                                                                                             null, conflict));
        }
        // mkdir gives no reason for a failure, and it is reported as writeProtectedFolder.
        if (!file.mkdir()) {
            // probably write protected
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(node.getIdForFile(file),
                                                                                                             null, CONFLICT.writeProtectedFolder));
        }
        // The new node is created directly and not put into the cache; a later listing caches its
        // own node through getNode.
        MountNode childNode = node.getMount().createNode(node.getRelativePath(file));
        return new FileEntry(childNode, rootPath);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    @Override
    public @Nonnull DriveEntry createChild(@Nonnull DataEntry dataEntry)
                                                                        throws DriveOperationConflictException {
        if (!node.getFile().isDirectory()) {
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(id, null,
                                                                                                             CONFLICT.sourceNotFound));
        }
        // The child's name comes from the data entry and must pass the same checks as a folder
        // name.
        checkChildName(dataEntry.getName());
        File file = new File(node.getFile(), dataEntry.getName());
        if (file.exists()) {
            CONFLICT conflict = file.isFile() ? CONFLICT.alreadyExists : CONFLICT.alreadyExistsFolder;
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(node.getIdForFile(file),
                                                                                                             null, conflict));
        }

        // FileOutputStream creates the file; the data entry's content is then copied into it
        // unbuffered.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            IOFunctions.copyData(dataEntry.getContent(), fos);
        } catch (IOException e) {
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(node.getIdForFile(file),
                                                                                                        null,
                                                                                                        CONFLICT.exception,
                                                                                                        "Error while writing: "
                                                                                                            + e.getMessage()));
        }
        // As with new folders, the returned entry wraps an uncached node.
        MountNode childNode = node.getMount().createNode(node.getRelativePath(file));
        return new FileEntry(childNode, rootPath);
    }

    /**
     * Checks that the name denotes a direct child of this folder.
     * @param name the name of the child
     * @throws DriveOperationConflictException if the name is not allowed
     */
    private void checkChildName(@Nullable String name) throws DriveOperationConflictException {
        // Beyond the fixed rejections, the name is resolved against this folder and its parent
        // must be this folder again. A name that holds the platform's own separator, such as a
        // backslash on Windows, resolves to a deeper parent and is refused.
        if (name == null || name.isBlank() || name.equals(".") || name.equals("..") || name.contains("/")
            || !node.getFile().equals(new File(node.getFile(), name).getParentFile())) {
            String errorMessage = DrivePlugin.MSG_SERVER.getMsg("drive.entry.notallowedname", name);
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(null, id,
                                                                                                        CONFLICT.invalidName,
                                                                                                        errorMessage));
        }
    }
}
