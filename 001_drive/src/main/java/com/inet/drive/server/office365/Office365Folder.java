/*
 * Implements the folder feature of one Office 365 entry: listing children page by page from Graph,
 * creating subfolders, uploading files and pruning cached listings. The child list lives both in
 * the local childIds field and in the shared MountCache listing keyed by this entry's ID.
 * getChildren prefers the shared listing and falls back to the server when any listed child is no
 * longer cached. Creation checks the name against the current children first and asks the server
 * to fail on collisions too. Server errors pass through GraphConflictHandler before being
 * rethrown.
 */
package com.inet.drive.server.office365;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.json.Json;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class Office365Folder implements Folder, GraphUrls {

  private final @Nonnull OauthHttpClient api;
  private final @Nonnull Office365Entry entry;
  private final @Nonnull Office365FileSystem.MountCache cache;
  /**
   * Last known child IDs. It stays null until the folder is listed or a child is created, and it
   * is used when the shared listing is gone.
   */
  private List<String> childIds;

  Office365Folder(@Nonnull OauthHttpClient api, @Nonnull Office365Entry entry, @Nonnull Office365FileSystem.MountCache cache) {
    this.api = api;
    this.entry = entry;
    this.cache = cache;
  }

  @Nonnull
  @Override
  public synchronized List<DriveEntry> getChildren() {
    // The shared listing takes precedence over the local field, so changes made through other
    // folder objects for the same entry are seen.
    List<String> cachedIds = cache.getCachedChildIds(entry.getID());
    if (cachedIds != null) {
      this.childIds = cachedIds;
    }

    // One missing child entry invalidates the whole list. For example, with IDs [a, b] and b
    // evicted, both are fetched again.
    boolean allCached = true;
    List<DriveEntry> result = new ArrayList<>();
    if (childIds != null) {
      for (String childId : childIds) {
        Office365Entry childEntry = cache.getCachedEntry(childId);
        if (childEntry == null) {
          allCached = false;
          break;
        }
        result.add(childEntry);
      }
      if (allCached) {
        return result;
      }
      result.clear();
    }

    // Without a raw Graph ID no request can be built, so the folder is listed as empty.
    String parentId = entry.getRawId();
    if (parentId == null) {
      return result;
    }
    this.childIds = new ArrayList<>();
    String nextPath = getChildrenUrl(parentId);
    do {
      Office365ChildrenResponse response = api.requestObject(nextPath, null, null, Office365ChildrenResponse.class);
      for (Office365ResourceResponse item : response.getValue()) {
        item.setParentId(parentId);
        // Children that are already cached are reused and only receive the new item data, so each
        // ID keeps one object.
        Office365Entry childEntry = cache.getCachedEntry(GraphUrls.toHexItemId(item.getId()));
        if (childEntry == null) {
          childEntry = new Office365Entry(api, parentId, item, cache);
        } else {
          childEntry.setItem(item);
        }
        result.add(childEntry);
        this.childIds.add(childEntry.getID());
      }
      nextPath = nextPageLink(response);
    } while (nextPath != null);
    // The listing is stored only after the last page. A request that fails midway leaves the
    // previously cached listing in place.
    cache.putChildIds(entry.getID(), this.childIds);
    return result;
  }

  @Override
  public boolean hasChildren() {
    // Lists all children, which may request every page from the server.
    return !getChildren().isEmpty();
  }

  @Nonnull
  @Override
  public DriveEntry createChild(@Nonnull String name) throws DriveOperationConflictException {
    // Checks the name locally first; the "fail" conflict behavior below lets the server also
    // reject a name that exists there.
    checkNameAvailable(name);
    String parentId = entry.getRawId();
    if (parentId == null) {
      throw DriveOperationConflictException.createSingleConflictException(false,
              new DriveOperationConflictException.SingleEntryConflict(entry.getID(), DriveOperationConflictException.CONFLICT.sourceNotFound));
    }
    try {
      Map<String, Object> body = new HashMap<>();
      body.put("name", name);
      // An empty folder object in the body makes Graph create a folder rather than a file.
      body.put("folder", new HashMap<String, Object>());
      body.put("@microsoft.graph.conflictBehavior", "fail");
      String path = "/me/drive/items/" + GraphUrls.encodeSegment(parentId) + "/children";
      Office365ResourceResponse response = api.requestObjectWithMethod(path, null,
              HttpRequest.BodyPublishers.ofString(new Json().toJson(body)), "application/json", Office365ResourceResponse.class);
      response.setParentId(parentId);
      return toChildEntry(response);
    } catch (Throwable ex) {
      // Name collisions and missing items become conflict exceptions here. Other errors reach
      // throwAny.
      handleUploadError(ex, name);
      throw ErrorCode.throwAny(ex);
    }
  }

  @Nonnull
  @Override
  public DriveEntry createChild(@Nonnull DataEntry newEntry) throws DriveOperationConflictException {
    checkNameAvailable(newEntry.getName());
    String parentId = entry.getRawId();
    if (parentId == null) {
      throw DriveOperationConflictException.createSingleConflictException(false,
              new DriveOperationConflictException.SingleEntryConflict(entry.getID(), DriveOperationConflictException.CONFLICT.sourceNotFound));
    }
    InputStream dataEntryStream = newEntry.getContent();
    if (dataEntryStream == null) {
      // An entry without content is created as a folder.
      return createChild(newEntry.getName());
    }
    // The content is buffered first, so its size is known before the upload method is chosen and
    // before it is reported to the listener.
    try (DiskBufferedOutputStream out = new DiskBufferedOutputStream()) {
      dataEntryStream.transferTo(out);
      if (newEntry.getListener() != null) {
        newEntry.getListener().uploadSize(out.getSize());
      }
      String encodedName = GraphUrls.encodeSegment(newEntry.getName());
      Office365ResourceResponse response;
      // Example: 4,194,303 bytes go in one PUT, while 4,194,304 bytes use the session.
      if (out.getSize() >= 4_194_304L) { // 4 MiB and more are uploaded with an upload session
        // Both branches address the new file by name below the parent item, and both use the
        // "fail" conflict behavior.
        String path = "/me/drive/items/" + GraphUrls.encodeSegment(parentId) + ":/" + encodedName + ":/createUploadSession";
        response = Office365Content.createUploadSession(api, path, out, "fail");
      } else {
        String path = "/me/drive/items/" + GraphUrls.encodeSegment(parentId) + ":/" + encodedName + ":/content?@microsoft.graph.conflictBehavior=fail";
        response = api.requestObjectWithMethod(path, "PUT",
                HttpRequest.BodyPublishers.ofInputStream(out::getInputStream), "application/octet-stream",
                Office365ResourceResponse.class);
      }
      response.setParentId(parentId);
      return toChildEntry(response);
    } catch (Throwable ex) {
      handleUploadError(ex, newEntry.getName());
      throw ErrorCode.throwAny(ex);
    }
  }

  /**
   * Keeps the local list and the shared listing in step when a child goes away.
   */
  void removeChild(@Nonnull Office365Entry child) {
    if (childIds != null) {
      childIds.remove(child.getID());
    }
    cache.removeChildId(entry.getID(), child.getID());
  }

  /**
   * Touches only the cache and sends no Graph request. Cached descendants are removed entry by
   * entry, and then this folder's listing is dropped.
   */
  void deleteRecursively() {
    // Works on a copy, so removals during the walk do not change the list being iterated.
    List<String> existingChildIds = childIds != null ? new ArrayList<>(childIds) : cache.getCachedChildIds(entry.getID());
    if (existingChildIds != null) {
      for (String childId : existingChildIds) {
        Office365Entry childEntry = cache.getCachedEntry(childId);
        if (childEntry != null) {
          // Children that are no longer cached are skipped, and so are their descendants.
          cache.removeEntry(childEntry);
          if (childEntry.hasFeature(Folder.class)) {
            ((Office365Folder)childEntry.getFeature(Folder.class)).deleteRecursively();
          }
        }
      }
    }
    if (childIds != null) {
      childIds.clear();
    }
    cache.removeChildIds(entry.getID());
  }

  /**
   * A nextLink starting with the client's base URL is cut down to a relative path, like the first
   * request. Other links pass unchanged, and a blank link ends paging.
   */
  private @Nullable String nextPageLink(@Nonnull Office365ChildrenResponse response) {
    String link = response.getNextLink();
    if (link == null || link.isBlank()) {
      return null;
    }
    String baseUrl = api.getBaseUrl();
    if (link.startsWith(baseUrl)) {
      return link.substring(baseUrl.length());
    }
    return link;
  }

  /**
   * Synchronized like getChildren, so it does not interleave with a listing that rebuilds
   * childIds.
   */
  private synchronized @Nonnull DriveEntry toChildEntry(@Nonnull Office365ResourceResponse item) {
    Office365Entry childEntry = new Office365Entry(api, entry.getRawId(), item, cache);
    if (childIds == null) {
      childIds = new ArrayList<>();
    }
    childIds.add(childEntry.getID());
    cache.addChildId(entry.getID(), childEntry.getID());
    return childEntry;
  }

  /**
   * Invalid names are refused before any server call. An existing child with exactly the same name
   * gives an already-exists conflict carrying that child's ID, path and folder flag.
   */
  private void checkNameAvailable(@Nonnull String name) throws DriveOperationConflictException {
    if (GraphUrls.isInvalidName(name)) {
      throw DriveOperationConflictException.createSingleConflictException(false,
              new DriveOperationConflictException.SingleEntryConflict(null, DriveOperationConflictException.CONFLICT.invalidName));
    }
    for (DriveEntry child : getChildren()) {
      if (child.getName().equals(name)) {
        throw DriveOperationConflictException.createSingleConflictException(false, DriveOperationConflictException.createAlreadyExistConflict(
                child.getID(), null, name, child.getPath(), child.hasFeature(Folder.class)));
      }
    }
  }

  private void handleUploadError(@Nonnull Throwable ex, @Nonnull String name) throws DriveOperationConflictException {
    GraphConflictHandler.handle(ex, null, null, name);
  }

}
