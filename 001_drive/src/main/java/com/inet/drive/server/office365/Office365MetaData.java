/*
 * Maps metadata keys of one Office 365 entry to the entry and its Graph item data, and supports
 * changing only the name. Reads go to the entry and its current item, so values follow each
 * setItem. A rename checks the name locally, sends a PATCH to Graph, and then moves the entry's
 * cache keys from the old path to the new one.
 */
package com.inet.drive.server.office365;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class Office365MetaData implements MetaData, GraphUrls {

  private final @Nonnull OauthHttpClient api;
  private final @Nonnull Office365Entry entry;
  private final @Nonnull Office365FileSystem.MountCache cache;

  Office365MetaData(@Nonnull OauthHttpClient api, @Nonnull Office365Entry entry, @Nonnull Office365FileSystem.MountCache cache) {
    this.api = api;
    this.entry = entry;
    this.cache = cache;
  }

  @Override
  public <T> void setMetaData(@Nonnull MetaKey<@Nonnull T> key, @Nullable T value) throws DriveEntry.UnmodifiableEntryException, DriveOperationConflictException {
    // Only the name can be set. The listed keys are refused, and any other key is ignored without
    // error.
    if (key == MetaData.NAME) {
      renameEntry(value);
      return;
    }
    if (key == MetaData.MODIFIED || key == MetaData.PARENT_ID || key == MetaData.ID || key == MetaData.SIZE
        || key == MetaData.PATH || key == MetaData.FILETYPE) {
      throw new DriveEntry.UnmodifiableEntryException(entry);
    }
  }

  @Override
  public <T> @Nullable T getMetaData(@Nonnull MetaKey<@Nonnull T> key) {
    // The parent ID is delegated back to the entry itself.
    if (key == MetaData.PARENT_ID) {
      return entry.getMetaData(key);
    }
    if (key == MetaData.PATH) {
      return (T)entry.getPath();
    }
    if (key == MetaData.NAME) {
      return (T)entry.getName();
    }
    if (key == MetaData.FILETYPE) {
      // Only entries with content have a file type, taken from the suffix of the name. Folders
      // give null.
      return entry.hasFeature(Content.class) ? (T)DriveFileTypeHandler.getSuffix(entry.getName()) : null;
    }
    if (key == MetaData.ID) {
      return (T)entry.getID();
    }
    if (key == MetaData.MODIFIED) {
      return (T)Long.valueOf(entry.getItem().getModifiedTime());
    }
    if (key == MetaData.CREATE) {
      return (T)Long.valueOf(entry.getItem().getCreatedTime());
    }
    if (key == MetaData.SIZE) {
      // Folders report no size; files give the item's size as a Long.
      return entry.hasFeature(Folder.class) ? null : (T)Long.valueOf(entry.getItem().getSize());
    }
    // Any key not handled above gives null.
    return null;
  }

  private void renameEntry(@Nullable Object value) throws DriveOperationConflictException {
    // The drive root cannot be renamed.
    if (entry.isRoot()) {
      throw new IllegalArgumentException(DrivePlugin.MSG_SERVER.getMsg("drive.entry.cannotchangename",
              new Object[] { entry.getName(), value }));
    }
    if (GraphUrls.isInvalidName(value)) {
      throw DriveOperationConflictException.createSingleConflictException(false, new DriveOperationConflictException.SingleEntryConflict(null, entry.getID(), DriveOperationConflictException.CONFLICT.invalidName,
              DrivePlugin.MSG_SERVER.getMsg("drive.entry.cannotchangename",
                      new Object[] { entry.getName(), value })));
    }
    String name = value.toString();
    // Renaming to the current name does nothing and sends no request.
    if (name.equals(entry.getName())) {
      return;
    }
    Office365Entry parentEntry = entry.getParentEntry();
    if (parentEntry != null && parentEntry.hasFeature(Folder.class)) {
      // A sibling with exactly the new name gives an already-exists conflict before the server is
      // asked. The entry itself is skipped.
      for (DriveEntry child : parentEntry.getFeature(Folder.class).getChildren()) {
        if (child != entry && child.getName().equals(name)) {
          throw DriveOperationConflictException.createSingleConflictException(false, DriveOperationConflictException.createAlreadyExistConflict(
                  child.getID(), entry.getID(), name, child.getPath(), child.hasFeature(Folder.class)));
        }
      }
    }
    String itemId = entry.getRawId();
    if (itemId == null) {
      throw DriveOperationConflictException.createSingleConflictException(false, new DriveOperationConflictException.SingleEntryConflict(entry.getID(), DriveOperationConflictException.CONFLICT.sourceNotFound));
    }
    String oldPath = entry.getPath();
    try {
      Map<String, Object> body = new HashMap<>();
      body.put("name", name);
      // The JSON is buffered as bytes, so the body publisher can open a fresh stream each time it
      // reads the body.
      FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
      new Json().toJson(body, buffer);
      // The $select limits the PATCH response to the item fields, which are parsed below into a
      // new item.
      InputStream stream = api.send(
              "/me/drive/items/" + GraphUrls.encodeSegment(itemId)
                      + "?$select=id,name,size,lastModifiedDateTime,createdDateTime,parentReference,folder,file,root",
              "PATCH", HttpRequest.BodyPublishers.ofInputStream(() -> new FastByteArrayInputStream(buffer.toByteArray())),
              "application/json; charset=utf-8");
      Office365ResourceResponse updated = new Json().fromJson(stream, Office365ResourceResponse.class,
              new HashMap<>(), null);
      if (parentEntry != null) {
        // The parent ID is set from the parent's raw ID, as getChildren does for listed items.
        updated.setParentId(parentEntry.getRawId());
      }
      // The old path keys are dropped before the entry gets its new item, so the old path no
      // longer resolves. putEntry then stores the new path and overwrites the ID key.
      cache.removeEntryByPath(oldPath);
      entry.setItem(updated);
      cache.putEntry(entry);
    } catch (Throwable ex) {
      // A conflict reported by Graph becomes a conflict exception, with the entry's ID passed in
      // the parent position. Other errors are rethrown.
      GraphConflictHandler.handle(ex, null, entry.getID(), name);
      throw ErrorCode.throwAny(ex);
    }
  }

}
