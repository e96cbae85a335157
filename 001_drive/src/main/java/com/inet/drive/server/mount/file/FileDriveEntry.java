/*
 * Presents one file or directory under a file mount as a drive entry, wrapping a cached entry that
 * holds the java.io.File, the mount root and the owning cache. The path is taken relative to the
 * mount root, and then the mount path prefix is stripped from it. The ID is derived from that path
 * and kept until a rename clears it. Feature lookups build new helper objects from the current
 * cached entry, except metadata, which is built once in the constructor. Rename and delete change
 * the file system first and then invalidate the cache, so later lookups of those paths rebuild
 * their entries.
 */
package com.inet.drive.server.mount.file;

import static com.inet.drive.api.DriveOperationConflictException.createSingleConflictException;
import static com.inet.drive.api.DriveOperationConflictException.CONFLICT.alreadyExists;
import static com.inet.drive.api.DriveOperationConflictException.CONFLICT.alreadyExistsFolder;
import static com.inet.drive.api.DriveOperationConflictException.CONFLICT.invalidName;
import static com.inet.drive.api.DriveOperationConflictException.CONFLICT.sourceNotFound;
import static com.inet.drive.api.DriveOperationConflictException.CONFLICT.writeProtected;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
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
import com.inet.drive.server.mount.file.FileEntryCache.CachedEntry;
import com.inet.lib.util.IOFunctions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * {@link DriveEntry} in a file provider.
 */
public class FileDriveEntry implements DriveEntry
{

    /**
     * Replaced by rename, so every accessor reads the file through this field instead of keeping
     * its own File.
     */
    @Nonnull
    private CachedEntry entry;

    /**
     * Built once in the constructor from the initial entry and returned as-is by getFeature and
     * getMetaData.
     */
    private FileMetaData metaData;

    /**
     * Lazily computed by getID; null means not yet computed, and rename resets it so the next call
     * derives it from the new path.
     */
    private String id;

    /**
     * Prefix that getPath strips from the root-relative path, e.g. relative path "/a/b.txt" with
     * mountPath "/a" gives "/b.txt".
     */
    @Nonnull
    private String mountPath;

    /**
     * @param entry the cached entry of the file
     * @param mountPath the path prefix removed from the entry path
     */
    public FileDriveEntry( @Nonnull CachedEntry entry, @Nonnull String mountPath )
    {
        this.entry = entry;
        this.mountPath = mountPath;
        metaData = new FileMetaData(this, entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "file";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getName()
    {
        return entry.getFile().getName();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File mounts are restricted to administrator accounts")
    void rename( @Nullable String name ) throws DriveOperationConflictException
    {
        // Rejects null, blank, "." and ".." and any name with a slash, so the renamed file stays
        // in the same parent directory.
        if (name == null || name.isBlank() || ".".equals(name) || "..".equals(name) || name.contains("/"))
        {
            throw createSingleConflictException(false, new SingleEntryConflict(null, getID(), invalidName,
                                                                               DrivePlugin.MSG_SERVER.getMsg("drive.entry.notallowedname",
                                                                                                             name)));
        }
        // Renaming the mount root itself is reported as an illegal argument, not as a drive
        // conflict.
        if (entry.getFile().toPath().equals(entry.getRootDir().toPath()))
        {
            throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.cannotchangename",
                                                                             entry.getFile().getName(), name));
        }

        File newFile = new File(entry.getFile().getParentFile(), name);
        // An existing target of either kind raises a conflict that carries its ID; isFile picks
        // alreadyExists or alreadyExistsFolder.
        if (newFile.exists())
        {
            String fileId = entry.getFileId(newFile);
            DriveOperationConflictException.CONFLICT conflict =
                newFile.isFile() ? alreadyExists : alreadyExistsFolder;
            throw createSingleConflictException(false, new SingleEntryConflict(fileId, getID(), conflict));
        }
        File oldFile = entry.getFile();
        // File.renameTo signals failure only through its return value, which is mapped to a
        // write-protected conflict.
        if (!oldFile.renameTo(newFile))
        {
            throw createSingleConflictException(false, new SingleEntryConflict(getID(), null, writeProtected));
        }
        // Invalidating the old path also drops cached descendants. The new entry comes from
        // createEntry, which neither reads nor fills the cache, and the ID is cleared for
        // recomputation.
        String oldPath = entry.getRelativePath(oldFile);
        entry.getCache().invalidate(oldPath);
        String newPath = entry.getRelativePath(newFile);
        id = null;
        entry = entry.getCache().createEntry(newPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPath()
    {
        String path = entry.getRelativePath(entry.getFile());
        // A path that does not start with mountPath is returned unchanged.
        if (path.startsWith(mountPath))
        {
            path = path.substring(mountPath.length());
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getID()
    {
        if (id != null)
        {
            return id;
        }
        // The leading slash is removed before the ID is derived, so "/docs/a.txt" yields the ID
        // for "docs/a.txt", matching CachedEntry.getFileId.
        String path = getPath();
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        id = MountUtils.getIDForPath(path);
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified() throws DriveIOException
    {
        return entry.getFile().lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return entry.getFile().exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasFeature( @Nonnull Class<? extends DriveFeature> feature ) throws DriveIOException
    {
        // Folder is offered only for directories, and Content and RandomAccess only for regular
        // files. A nonexistent path therefore offers only the three features accepted here.
        if (feature == MetaData.class || feature == Synchronization.class || feature == Capabilities.class)
        {
            return true;
        }
        if (feature == Folder.class)
        {
            return entry.getFile().isDirectory();
        }
        if (feature == Content.class || feature == RandomAccess.class)
        {
            return entry.getFile().isFile();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public <T extends DriveFeature> T getFeature( @Nonnull Class<T> feature ) throws DriveIOException
    {
        if (feature == MetaData.class)
        {
            return (T)metaData;
        }
        if (feature == Synchronization.class)
        {
            // Each call returns a new helper bound to the current entry.
            return (T)new FileSynchronization(entry);
        }
        if (feature == Capabilities.class)
        {
            return (T)new FileCapabilities(entry);
        }
        if (feature == Folder.class && entry.getFile().isDirectory())
        {
            // The folder gets this entry's ID and the mount path, so its children can be built
            // with the same prefix stripping.
            return (T)new FileFolder(entry, getID(), mountPath);
        }
        if (feature == Content.class && entry.getFile().isFile())
        {
            return (T)(feature.cast(new FileContent(entry.getFile(), getID())));
        }
        if (feature == RandomAccess.class && entry.getFile().isFile())
        {
            return (T)(feature.cast(new FileRandomAccess(entry.getFile())));
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public DriveEntry getParent()
    {
        File file = entry.getFile();
        // The mount root has no parent; other parents come through getEntry, which reads and fills
        // the cache.
        if (file.equals(entry.getRootDir()))
        {
            return null;
        }
        File parentFile = file.getParentFile();
        CachedEntry parentEntry = entry.getCache().getEntry(entry.getRelativePath(parentFile));
        return new FileDriveEntry(parentEntry, mountPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( @Nullable OperationProgressListener listener ) throws DriveOperationConflictException
    {
        File file = entry.getFile();
        // A missing source fails first with sourceNotFound, before any deletion is attempted.
        if (!file.exists())
        {
            throw createSingleConflictException(true, new SingleEntryConflict(getID(), null, sourceNotFound));
        }
        // deleteDir handles both files and directories; a false result and a file that survives a
        // reported success both map to writeProtected.
        boolean deleted = IOFunctions.deleteDir(file);
        if (!deleted)
        {
            throw createSingleConflictException(true, new SingleEntryConflict(getID(), null, writeProtected));
        }
        if (file.exists()) // file still exists although the deletion reported success
        {
            throw createSingleConflictException(true, new SingleEntryConflict(getID(), null, writeProtected));
        }
        // Runs only after a confirmed delete and removes this path and every cached path beneath
        // it.
        entry.getCache().invalidate(entry.getRelativePath(file));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public <@Nonnull T> T getMetaData( @Nonnull MetaKey<@Nonnull T> metaKey )
    {
        return metaData.getMetaData(metaKey);
    }
}
