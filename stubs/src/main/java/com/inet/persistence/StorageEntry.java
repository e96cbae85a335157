// Stand-in for the host platform: an entry of a storage that the host reads by URL (see StorageResolver);
// PersistenceEntry is one kind, the drive's entries are another.
package com.inet.persistence;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An entry of a storage.
 */
public abstract class StorageEntry
{
    /** @return the absolute path of the entry, starting with "/" */
    public abstract String getPath();

    /** @return the last path segment */
    public abstract String getName();

    /** @return the parent entry, null for the root */
    @Nullable
    public abstract StorageEntry getParent();

    /** @return random read access to the data, or null if there is none */
    @Nullable
    public abstract RandomAccessRead getRandomAccessRead();

    /** @return true if the entry exists */
    public abstract boolean exists();

    /** @return the existing children, never null */
    public abstract List<? extends StorageEntry> getChildren();

    /** @return the data, or null if there is none */
    @Nullable
    public abstract InputStream getInputStream();

    /** @return the size of the data in bytes, 0 if there is none */
    public abstract long size();

    /** @return a URL of the entry */
    public abstract URL toURL();

    /** Deletes the entry and everything below it. */
    public abstract void deleteTree();

    /** @return the time of the last change in milliseconds, 0 if unknown */
    public abstract long lastModified();
}
