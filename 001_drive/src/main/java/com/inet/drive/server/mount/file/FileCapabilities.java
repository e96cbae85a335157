package com.inet.drive.server.mount.file;

import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.server.mount.file.FileMount.MountNode;

import javax.annotation.Nonnull;

/**
 * Capabilities implementation for {@link FileEntry} features
 */
public class FileCapabilities implements Capabilities
{
    /**
     * Every check reads the file system at call time, so the answers follow permission or type
     * changes on disk without any cache.
     */
    @Nonnull
    private MountNode node;

    /**
     * @param node the Mount node
     */
    public FileCapabilities(@Nonnull MountNode node) {
        this.node = node;
    }

    @Override
    public boolean canReadContent() {
        return node.getFile().exists();
    }

    @Override
    public boolean canModifyContent() {
        // Only a writable plain file reports true here; a directory reports false even when it is
        // writable.
        return node.getFile().isFile() && node.getFile().canWrite();
    }

    @Override
    public boolean canCopy() {
        return node.getFile().exists();
    }

    @Override
    public boolean canMove() {
        // Move, rename and delete look only at the entry's own write flag, not at the parent
        // directory.
        return node.getFile().canWrite();
    }

    @Override
    public boolean canRename() {
        return node.getFile().canWrite();
    }

    @Override
    public boolean canShare() {
        // File mounts never offer sharing.
        return false;
    }

    @Override
    public boolean canDelete() {
        return node.getFile().canWrite();
    }

    /**
     * possible to create children
     */
    @Override
    public boolean canAddChildren() {
        return node.getFile().isDirectory() && node.getFile().canWrite();
    }

    /**
     * possible to list children
     */
    @Override
    public boolean canListChildren() {
        return node.getFile().isDirectory() && node.getFile().canRead();
    }

    /**
     * possible to delete children
     */
    @Override
    public boolean canDeleteChildren() {
        return node.getFile().isDirectory() && node.getFile().canWrite();
    }
}
