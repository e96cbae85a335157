package com.inet.drive.server.office365;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.lib.json.Json;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses Microsoft Graph API errors and converts them into
 * {@link DriveOperationConflictException} with the matching conflict
 * (alreadyExists or sourceNotFound).
 * <p>
 * The error code is read from an OData JSON message such as
 * {@code {"error":{"code":"nameAlreadyExists", "message":"..."}}}; a name collision is
 * also detected from the plain message text.
 */
class GraphConflictHandler {

  /** Whether the error code or the message indicates a name collision on the server. */
  private static boolean isAlreadyExists(@Nullable String errorCode, @Nullable String body) {
    // The parsed error code is checked first. The raw text is checked as a fallback for messages
    // that are not JSON.
    if ("nameAlreadyExists".equals(errorCode)) {
      return true;
    }
    if (body == null) {
      return false;
    }
    return body.contains("nameAlreadyExists") ||
           body.toLowerCase().contains("already exists");
  }

  /**
   * Returns normally when no known conflict is found, so callers rethrow the original exception.
   */
  static void handle(@Nonnull Throwable ex, @Nullable String entityId, @Nullable String parentId,
                     @Nonnull String targetName) throws DriveOperationConflictException {
    // The exception message is treated as the response body.
    String body = ex.getMessage();
    String errorCode = extractErrorCode(body);

    if (isAlreadyExists(errorCode, body)) {
      throw DriveOperationConflictException.createSingleConflictException(false, new DriveOperationConflictException.SingleEntryConflict(entityId, parentId,
              DriveOperationConflictException.CONFLICT.alreadyExists, buildMessage(body, targetName)));
    }
    if ("itemNotFound".equals(errorCode)) {
      throw DriveOperationConflictException.createSingleConflictException(false, new DriveOperationConflictException.SingleEntryConflict(entityId, parentId,
              DriveOperationConflictException.CONFLICT.sourceNotFound, buildMessage(body, targetName)));
    }
  }

  private static @Nonnull String buildMessage(@Nullable String body, @Nonnull String targetName) {
    if (body == null || body.isBlank()) {
      return "Office 365 Graph conflict for filename = '" + targetName + "'";
    }
    return body + " filename = '" + targetName + "'";
  }

  private static @Nullable String extractErrorCode(@Nullable String body) {
    // Only text starting with "{" after trimming is parsed. Parse errors give null, so only the
    // text match applies.
    if (body == null || !body.trim().startsWith("{")) {
      return null;
    }
    try {
      Map<?, ?> response = new Json().fromJson(body, Map.class);
      Object error = response.get("error");
      if (!(error instanceof Map)) {
        return null;
      }
      Object code = ((Map<?, ?>)error).get("code");
      return code instanceof String ? (String)code : null;
    } catch (Exception ex) {
      return null;
    }
  }
}
