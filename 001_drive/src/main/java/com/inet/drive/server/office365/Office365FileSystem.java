/*
 * Resolves Office 365 entries by ID or path for a mount and keeps them in three shared memory
 * maps: entries by ID, entries by path, and child-ID listings by parent. Every key starts with a
 * prefix made from the mount ID. Each map has a secondary index from that prefix to its keys, so
 * clearCache can drop one mount's keys without scanning the maps. The inner MountCache binds the
 * prefix to one mount and is what entries, folders and metadata use to read and write the maps.
 * lookupEntry checks the cache first, walks paths below the root segment by segment, and otherwise
 * builds an entry from the Graph API.
 */
package com.inet.drive.server.office365;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.oauth.PrefixedDriveEntry;
import com.inet.error.ErrorCode;
import com.inet.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mount provider for Office 365 drives. The entries are accessed through the Microsoft Graph API and cached per mount.
 */
public class Office365FileSystem extends OauthMountProvider<DriveEntry> implements GraphUrls {

  /**
   * Keys are the mount prefix plus the entry ID, e.g. "m1_" plus the ID. Each key added here is
   * also recorded in idIndex.
   */
  @Nonnull
  private final MemoryStoreMap<String, Office365Entry> entriesById = new MemoryStoreMap<>(600, true);

  /**
   * Keys are the mount prefix plus the path. Folders appear twice, with and without the trailing
   * slash, and both keys point to the same entry.
   */
  @Nonnull
  private final MemoryStoreMap<String, Office365Entry> entriesByPath = new MemoryStoreMap<>(600, true);

  /**
   * Keys are the mount prefix plus the parent's entry ID. Values are the child entry IDs in
   * listing order.
   */
  @Nonnull
  private final MemoryStoreMap<String, List<String>> childIdsByParent = new MemoryStoreMap<>(600, true);

  /** Secondary index: cacheKeyPrefix → set of entriesById keys for that mount. */
  @Nonnull
  private final Map<String, Set<String>> idIndex = new ConcurrentHashMap<>();

  /** Secondary index: cacheKeyPrefix → set of entriesByPath keys for that mount. */
  @Nonnull
  private final Map<String, Set<String>> pathIndex = new ConcurrentHashMap<>();

  /** Secondary index: cacheKeyPrefix → set of childIdsByParent keys for that mount. */
  @Nonnull
  private final Map<String, Set<String>> childIndex = new ConcurrentHashMap<>();

  /**
   * Default constructor.
   */
  public Office365FileSystem() {
    super("office365", "https://graph.microsoft.com/v1.0");
  }

  @Nonnull
  @Override
  public String getScopes() {
    return "Files.ReadWrite offline_access"; //$NON-NLS-1$
  }

  @Override
  public DriveEntry resolve(@Nullable final DriveEntry parent, @Nonnull MountDescription mountDescription, @Nonnull String firstPathOrID, @Nonnull String secondPathOrID) {
    getConnectionProvider();

    // Resolve first entry (the "container" entry from path resolution)
    Office365Entry parentEntry = null;
    // The root "/" or a blank first argument leaves parentEntry null, so the second argument is
    // resolved on its own. An unknown first argument makes the whole resolution return null.
    if (!"/".equals(firstPathOrID) && !firstPathOrID.isBlank()) { //$NON-NLS-1$
      parentEntry = lookupEntry(mountDescription, firstPathOrID);
      if (parentEntry == null) {
        return null;
      }
    }

    // Resolve second entry
    Office365Entry childEntry;
    // A second argument starting with "/" is taken relative to the parent. With parent path
    // "/Docs/" and "/a.txt", the trailing slash is cut and "/Docs/a.txt" is looked up; "/" alone
    // yields the parent itself.
    if (secondPathOrID.startsWith("/") && parentEntry != null) { //$NON-NLS-1$
      if (secondPathOrID.equals("/")) { //$NON-NLS-1$
        childEntry = parentEntry;
      } else {
        String base = parentEntry.getPath();
        if (base.endsWith("/")) {
          base = base.substring(0, base.length() - 1);
        }
        childEntry = lookupEntry(mountDescription, base + secondPathOrID);
      }
    } else {
      // Without a parent, or when the argument does not start with "/", it is looked up as an ID
      // or an absolute path.
      childEntry = lookupEntry(mountDescription, secondPathOrID);
    }

    if (childEntry == null) {
      return null;
    }

    // The child is wrapped together with the parent's path and ID, or with nulls when no parent
    // was resolved.
    return new PrefixedDriveEntry(parentEntry != null ? parentEntry.getPath() : null,
                                  parentEntry != null ? parentEntry.getID() : null,
                                  parent, childEntry, getExtensionName());
  }

  /**
   * Per-connection cache for Office 365 entries and child IDs,
   * scoped by a MountDescription ID prefix.
   */
  public class MountCache {

    @Nonnull
    private final MountDescription mountDescription;

    @Nonnull
    private final String cachePrefix;

    public MountCache(@Nonnull MountDescription mountDescription) {
      this.mountDescription = mountDescription;
      // Every key below is this prefix plus an ID or path; mount ID "m1" gives the prefix "m1_".
      this.cachePrefix = cacheKeyPrefix(mountDescription);
    }

    /**
     * Tries the argument as an ID key first and then as a path key, so one method serves both
     * kinds of lookup.
     */
    public @Nullable Office365Entry getCachedEntry(@Nonnull String idOrPath) {
      String idKey = cachePrefix + idOrPath;
      Office365Entry entry = entriesById.get(idKey);
      if (entry == null) {
        entry = entriesByPath.get(idKey);
        if (entry != null) {
          // The other map is also read with the entry's own key; the returned value is not used.
          entriesById.get(cachePrefix + entry.getID());
        }
      } else {
        entriesByPath.get(cachePrefix + entry.getPath());
      }
      return entry;
    }

    public void putEntry(@Nonnull Office365Entry entry) {
      String id = entry.getID();
      String path = entry.getPath();
      String idKey = cachePrefix + id;
      String pathKey = cachePrefix + path;
      // Both maps receive the same entry object, and each new key is recorded in the matching
      // index for clearCache.
      Office365Entry oldEntry = entriesById.put(idKey, entry);
      addToIndex(idIndex, cachePrefix, idKey);
      entriesByPath.put(pathKey, entry);
      addToIndex(pathIndex, cachePrefix, pathKey);
      // Storing a different object under an ID that is already cached is only logged at debug
      // level; the new entry has already replaced the old one.
      if (oldEntry != null && oldEntry != entry) {
        if (DrivePlugin.LOGGER.isDebug()) {
          DrivePlugin.LOGGER.debug("Office365: Invalid cache entry replacement for " + entry.getID() + "; " + entry.getPath());
        }
      }

      // folders are also found by their path without the trailing slash
      if (path.endsWith("/") && path.length() > 1) {
        // Example: path "/Docs/" also gets the key "m1_/Docs". The root "/" is skipped by the
        // length check.
        String rawPathKey = cachePrefix + path.substring(0, path.length() - 1);
        entriesByPath.put(rawPathKey, entry);
        addToIndex(pathIndex, cachePrefix, rawPathKey);
      }
    }

    public @Nullable List<String> getCachedChildIds(@Nonnull String idOrPath) {
      List<String> ids = childIdsByParent.get(cachePrefix + idOrPath);
      // Returns a copy, so callers that change the list must write it back with putChildIds.
      return ids != null ? new ArrayList<>(ids) : null;
    }

    public void putChildIds(@Nonnull String parentId, @Nonnull List<String> childIds) {
      String key = cachePrefix + parentId;
      // The list is copied on the way in as well, so the caller's list stays separate from the
      // cached one.
      childIdsByParent.put(key, new ArrayList<>(childIds));
      addToIndex(childIndex, cachePrefix, key);
    }

    /**
     * Read, change and write back run under one lock on the shared listing map. Nothing is written
     * when the ID is already present.
     */
    public void addChildId(@Nonnull String parentId, @Nonnull String childId) {
      synchronized (childIdsByParent) {
        List<String> ids = getCachedChildIds(parentId);
        if (ids == null) {
          ids = new ArrayList<>();
        }
        if (!ids.contains(childId)) {
          ids.add(childId);
          putChildIds(parentId, ids);
        }
      }
    }

    public void removeChildId(@Nonnull String parentId, @Nonnull String childId) {
      // Reads a copy, removes the ID, and writes the list back only when the ID was present.
      List<String> ids = getCachedChildIds(parentId);
      if (ids != null && ids.remove(childId)) {
        putChildIds(parentId, ids);
      }
    }

    public void removeChildIds(@Nonnull String idOrPath) {
      String key = cachePrefix + idOrPath;
      childIdsByParent.remove(key);
      removeFromIndex(childIndex, cachePrefix, key);
    }

    /**
     * Removes the path key by key alone, and for folders also the key without the trailing slash.
     * The ID key stays.
     */
    public void removeEntryByPath(@Nonnull String path) {
      String key = cachePrefix + path;
      entriesByPath.remove(key);
      removeFromIndex(pathIndex, cachePrefix, key);
      if (path.endsWith("/") && path.length() > 1) {
        String rawKey = cachePrefix + path.substring(0, path.length() - 1);
        entriesByPath.remove(rawKey);
        removeFromIndex(pathIndex, cachePrefix, rawKey);
      }
    }

    public void removeEntry(@Nonnull Office365Entry entry) {
      String path = entry.getPath();
      String idKey = cachePrefix + entry.getID();
      String pathKey = cachePrefix + path;

      // These removals pass the entry along with the key, unlike removeEntryByPath, which removes
      // by key only.
      entriesById.remove(idKey, entry);
      removeFromIndex(idIndex, cachePrefix, idKey);

      entriesByPath.remove(pathKey, entry);
      removeFromIndex(pathIndex, cachePrefix, pathKey);

      if (path.endsWith("/") && path.length() > 1) {
        String rawPathKey = cachePrefix + path.substring(0, path.length() - 1);
        entriesByPath.remove(rawPathKey, entry);
        removeFromIndex(pathIndex, cachePrefix, rawPathKey);
      }
    }

    /**
     * Delegates to lookupEntry, which reads this mount's cache before asking the server.
     */
    public @Nullable Office365Entry findEntryUncached(@Nonnull String idOrPath) {
      return lookupEntry(mountDescription, idOrPath);
    }
  }

  /**
   * Mount ID plus an underscore; mount "m1" and ID "abc" give the key "m1_abc".
   */
  private static @Nonnull String cacheKeyPrefix(@Nonnull MountDescription desc) {
    return desc.getID() + "_";
  }

  private static void addToIndex(@Nonnull Map<String, Set<String>> index,
                                 @Nonnull String prefix, @Nonnull String cacheKey) {
    // Index sets are concurrent, so several threads can add keys for the same mount.
    index.computeIfAbsent(prefix, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(cacheKey);
  }

  private static void removeFromIndex(@Nonnull Map<String, Set<String>> index,
                                      @Nonnull String prefix, @Nonnull String cacheKey) {
    Set<String> keys = index.get(prefix);
    if (keys != null) {
      keys.remove(cacheKey);
      if (keys.isEmpty()) {
        // The two-argument remove drops the set only while the prefix is still mapped to this
        // emptied set.
        index.remove(prefix, keys);
      }
    }
  }

  private static <T> void evictIndexed(@Nonnull MemoryStoreMap<String, T> store,
                                       @Nonnull Map<String, Set<String>> index,
                                       @Nonnull String prefix) {
    // The whole key set is taken out of the index first. Keys added for this mount afterwards
    // start a new set and are not evicted by this call.
    Set<String> keys = index.remove(prefix);
    if (keys != null) {
      for (String key : keys) {
        store.remove(key);
      }
    }
  }

  @Override
  public void clearCache(@Nonnull MountDescription mountDescription) {
    String prefix = cacheKeyPrefix(mountDescription);
    // Clears the three maps for this mount only. Keys of other mounts carry other prefixes and
    // stay.
    evictIndexed(entriesById, idIndex, prefix);
    evictIndexed(entriesByPath, pathIndex, prefix);
    evictIndexed(childIdsByParent, childIndex, prefix);
  }

  private @Nullable Office365Entry lookupEntry(@Nonnull MountDescription mountDescription, @Nonnull String idOrPath) {
    // Lookups for the same ID or path synchronize on the object ThreadUtils.getSemaphore returns
    // for it, so a later caller can find what an earlier one cached.
    try (ThreadUtils.Semaphore lock = ThreadUtils.getSemaphore(idOrPath)) {
      synchronized (lock) {
        MountCache mountCache = new MountCache(mountDescription);
        Office365Entry cached = mountCache.getCachedEntry(idOrPath);
        if (cached != null) {
          return cached;
        }
        // paths below the root are resolved segment by segment
        if (idOrPath.contains("/") && idOrPath.length() > 1) {
          return resolveChildPath(mountDescription, idOrPath);
        }
        OauthHttpClient client = mountDescription.getOAuthConfig(this);
        try {
          return new Office365Entry(client, idOrPath, mountCache);
        } catch (Exception ex) {
          // A failure for the root is rethrown because nothing below the mount can be resolved
          // without it. Other failures are logged at debug level and give null.
          if ("/".equals(idOrPath)) {
            throw ErrorCode.throwAny(ex);
          }
          DrivePlugin.LOGGER.debug(ex);
          return null;
        }
      }
    }
  }

  private @Nullable Office365Entry resolveChildPath(@Nonnull MountDescription mountDescription, @Nonnull String path) {
    // Starts at the root, which lookupEntry resolves under its own key "/". A missing root ends
    // the walk with null.
    DriveEntry currentEntry = lookupEntry(mountDescription, "/");
    if (currentEntry == null) {
      return null;
    }
    // Each segment must equal a child name exactly, and every entry before it must be a folder.
    // Listing the children may request them from the server.
    for (String segment : DriveUtils.splitPath(path)) {
      if (!currentEntry.hasFeature(Folder.class)) {
        return null;
      }
      Folder folder = currentEntry.getFeature(Folder.class);
      if (folder == null) {
        return null;
      }
      boolean found = false;
      for (DriveEntry child : folder.getChildren()) {
        if (child.getName().equals(segment)) {
          currentEntry = child;
          found = true;
          break;
        }
      }
      if (!found) {
        return null;
      }
    }
    // The cast holds for the root from lookupEntry and for children listed by Office365Folder,
    // which builds Office365Entry objects.
    return (Office365Entry)currentEntry;
  }
}
