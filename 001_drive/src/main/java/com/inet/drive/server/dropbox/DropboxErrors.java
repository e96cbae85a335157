package com.inet.drive.server.dropbox;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.lib.json.Json;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object for checking and parsing the dropbox error responses
 */
public class DropboxErrors {

  /**
   * Parses the failure and throws a {@link DriveOperationConflictException} if file or folder name was already used.
   *
   * @param t the throwable with the failure information
   * @param name the new name which has caused the conflict
   * @param oldEntry the old entry
   * @throws DriveOperationConflictException a conflict exception if the failure contains a conflict
   */
  public static void throwConflict(@Nonnull Throwable t, @Nonnull String name, @Nonnull DriveEntry oldEntry)
      throws DriveOperationConflictException {
    // Same as the four-argument form with no display name.
    throwConflict(t, name, oldEntry, null);
  }

  /**
   * Parses the failure and throws a {@link DriveOperationConflictException} if file or folder name was already used.
   *
   * @param t the throwable with the failure information
   * @param name the new name which has caused the conflict
   * @param oldEntry the old entry
   * @param displayName the display name for the conflict, can be {@code null}
   * @throws DriveOperationConflictException a conflict exception if the failure contains a conflict
   */
  public static void throwConflict(@Nonnull Throwable t, @Nonnull String name, @Nonnull DriveEntry oldEntry, @Nullable String displayName)
      throws DriveOperationConflictException {
    // Returns without throwing when no conflict is recognised, so the caller goes on with its own
    // error handling.
    ConflictType conflictType = getConflictType(t);
    if (conflictType == null) {
      return;
    }

    //find conflict file
    DriveEntry conflictEntry = findChildByName(oldEntry, name);

    // These defaults come from the error text and are used only when the conflicting entry cannot
    // be found.
    boolean folder = conflictType == ConflictType.FOLDER;
    String id = "not found";
    String parentPath = oldEntry.getPath();

    // When the entry is found, its real type, ID and path take precedence over the parsed values.
    if (conflictEntry != null) {
      folder = conflictEntry.hasFeature(DriveEntry.FOLDER);
      id = conflictEntry.getID();
      parentPath = conflictEntry.getPath();
    }

    throw DriveOperationConflictException.createSingleConflictException(false, DriveOperationConflictException.createAlreadyExistConflict(id, displayName, name, parentPath, folder));
  }

  /**
   * Checks if the refreshToken is malformed in the {@link Throwable}
   *
   * @param t the throwable with the failure information
   * @return {@code true} if the refreshToken is malformed
   */
  public static boolean isRefreshTokenMalformed(@Nonnull Throwable t) {
    // All checks here are case-sensitive substring matches over every message in the cause chain.
    String responseMessage = getMessages(t);

    return responseMessage.contains("refresh token is malformed");
  }

  /**
   * Checks if the file or folder was not found in the {@link Throwable}
   *
   * @param t the throwable with the failure information
   * @return {@code true} if the file or folder was not found
   */
  public static boolean isPathNotFound(@Nonnull Throwable t) {
    String responseMessage = getMessages(t);

    // Either error path form counts as not found.
    return responseMessage.contains("path/not_found/") || responseMessage.contains("path_lookup/not_found/");
  }

  /**
   * Checks if the preview is unsupported in the {@link Throwable}
   *
   * @param t the throwable with the failure information
   * @return {@code true} if the preview is unsupported
   */
  public static boolean isUnsupportedPreview(@Nonnull Throwable t) {
    String responseMessage = getMessages(t);

    // Any of these error tags means the file type cannot be turned into a preview.
    return responseMessage.contains("unsupported_extension")
        || responseMessage.contains("unsupported_image")
        || responseMessage.contains("conversion_error")
        || responseMessage.contains("not_previewable");
  }

  /**
   * Finds a child in folder, if the folder is not accessible {@code null} will be returned.
   *
   * @param folder the folder to find the child by name
   * @param name the name
   * @return the child or {@code null}
   */
  static @Nullable DriveEntry findChildByName(@Nonnull DriveEntry folder, @Nonnull String name) {
    Folder feature = folder.getFeature(DriveEntry.FOLDER);
    if (feature == null) {
      return null;
    }

    // The first child with an exactly equal name wins.
    for (DriveEntry child : feature.getChildren()) {
      if (child.getName().equals(name)) {
        return child;
      }
    }

    return null;
  }

  private enum ConflictType {
    FILE, FOLDER
  }

  private static @Nullable ConflictType getConflictType(@Nonnull Throwable t) {
    String text = getMessages(t);
    // The structured JSON parse comes first. The text fallback below runs when the combined
    // messages do not parse as a JSON object or hold no conflict tag.
    ConflictType tagConflict = parseConflictType(text);
    if (tagConflict != null) {
      return tagConflict;
    }
    // fall back to plain text matching of the error messages
    if (text.contains("/conflict/folder")) {
      return ConflictType.FOLDER;
    }
    // A bare conflict tag without a subtype counts as a file. Both spacing variants of the tag are
    // matched.
    if (text.contains("/conflict/file") || text.contains("\".tag\":\"conflict\"") || text.contains("\".tag\": \"conflict\"")) {
      return ConflictType.FILE;
    }
    return null;
  }

  private static @Nonnull String getMessages(@Nonnull Throwable t) {
    StringBuilder sb = new StringBuilder();

    Throwable cause = t;
    // Walks the whole cause chain, one message per line. If no message is found the result is
    // empty, so every contains check is false.
    while (cause != null) {
      if (cause.getMessage() != null) {
        sb.append(cause.getMessage()).append('\n');
      }
      cause = cause.getCause();
    }

    return sb.toString();
  }

  private static @Nullable ConflictType parseConflictType(@Nonnull String text) {
    try {
      // Any parse failure yields null, so the caller falls back to text matching.
      HashMap<?, ?> data = new Json().fromJson(text, HashMap.class);
      return findConflictTag(data);
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Depth first, and the first conflict tag found wins. Only map values are searched; conflict
   * tags inside JSON arrays are not found.
   */
  private static @Nullable ConflictType findConflictTag(@Nullable Object data) {
    // The conflict object is identified by a ".tag":"conflict" entry, so scan the full JSON tree.
    if(data instanceof Map<?, ?> map) {
      if("conflict".equals(map.get(".tag"))) {
        return toConflictType(map.get("conflict"));
      }
      for(Object value : map.values()) {
        ConflictType conflictType = findConflictTag(value);
        if(conflictType != null) {
          return conflictType;
        }
      }
    }
    return null;
  }

  /**
   * Everything other than a nested folder tag counts as a file, including a missing or non-map
   * value.
   */
  private static @Nonnull ConflictType toConflictType(@Nullable Object conflict) {
    if(conflict instanceof Map<?, ?> conflictMap && Objects.equals(conflictMap.get(".tag"), "folder")) {
      return ConflictType.FOLDER;
    }
    return ConflictType.FILE;
  }

}
