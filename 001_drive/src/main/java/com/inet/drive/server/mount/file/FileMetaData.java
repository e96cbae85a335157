/*
 * Maps drive metadata keys onto a FileEntry and its backend node. Only the name can be written,
 * and it is routed to the entry's rename; every other write throws UnmodifiableEntryException.
 * Each read computes its value fresh from the entry or the file on disk, and unknown keys give
 * null.
 */
package com.inet.drive.server.mount.file;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.mount.file.FileMount.MountNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link MetaData} implementation for file based entries
 */
public class FileMetaData implements MetaData
{
    @Nonnull
    private FileEntry entry;
    /**
     * The node passed in at construction; it is used only to read the size.
     */
    @Nonnull
    private MountNode node;

    /**
     * @param fileEntry the entry of the file
     * @param node the backend node
     */
    public FileMetaData(@Nonnull FileEntry fileEntry, @Nonnull MountNode node) {
        this.entry = fileEntry;
        this.node = node;
    }

    @Override
    public <T> void setMetaData(@Nonnull MetaKey<T> key, @Nullable T value)
                                                                           throws DriveEntry.UnmodifiableEntryException,
                                                                           DriveOperationConflictException {
        // The value is cast to String and passed on, so the rename rules (including the null and
        // blank checks) apply.
        if (key == MetaData.NAME) {
            entry.rename((String)value);
            return;
        }
        throw new DriveEntry.UnmodifiableEntryException(entry);
    }

    @Override
    public <T> @Nullable T getMetaData(@Nonnull MetaKey<T> key) {
        if (key == MetaData.NAME) {
            return (T)entry.getName();
        }
        if (key == MetaData.ID) {
            return (T)entry.getID();
        }
        // A file type is given only when the entry offers Content, which means a plain file;
        // directories get null.
        if (MetaData.FILETYPE.equals(key)) {
            return entry.getFeature(Content.class) != null ? (T)DriveFileTypeHandler.getSuffix(entry.getName()) : null;
        }
        if (key == MetaData.SIZE) {
            // The size is reported only for plain files; directories and missing paths give null.
            if (node.getFile().isFile()) {
                return (T)Long.valueOf(node.getFile().length());
            }
            return null;
        }
        if (key == MetaData.PATH) {
            return (T)entry.getPath();
        }
        if (key == MetaData.PARENT_ID) {
            // The mount root has no parent, so its parent ID is null.
            DriveEntry parent = entry.getParent();
            return parent != null ? (T)parent.getID() : null;
        }
        // java.io.File offers no creation time, so both keys return the last-modified time.
        if (key == MetaData.MODIFIED || key == MetaData.CREATE) {
            return (T)Long.valueOf(entry.getLastModified());
        }
        return null;
    }

}
