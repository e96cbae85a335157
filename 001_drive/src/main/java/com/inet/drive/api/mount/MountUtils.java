package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Some utility methods for internal mount providers.
 */
@InternalApi
public class MountUtils {

    /**
     * Resolves an given error target to a meaningful message.
     *
     * @param th the error
     * @return a user readable error for the corresponding error situation
     */
    public static @Nonnull String getConnectionErrorMessage( @Nullable Throwable th ) {
        String lastMessage = null;
        String message = null;
        // Walks the whole cause chain; the last non-blank message, from the deepest cause, wins.
        // For example, a wrapper "Read failed" with cause "Connection refused" yields "Connection
        // refused".
        while (th != null) {
            String tempMessage = th.getLocalizedMessage();
            if (tempMessage != null && !tempMessage.isBlank()) {
                lastMessage = tempMessage.trim();
                message = lastMessage;
            }
            th = th.getCause();
        }
        // With no message anywhere, the generic unavailable text is used; otherwise the found
        // message is put into the no-connection text.
        if (message == null) {
            message = DrivePlugin.MSG_SERVER.getMsg("drive.mount.connection.unavailable");
        } else {
            message = DrivePlugin.MSG_SERVER.getMsg("drive.mount.connection.noconnection", lastMessage);
        }
        return message;
    }

    /**
     * Get the path for a given BASE64 formatted id.
     *
     * @param entryID is a BASE64 encoded id.
     * @return the absolute path from an encoded entry structure.
     */
    public static @Nonnull String getPathFromID( @Nonnull String entryID ) {
        try {
            // Inverse of getIDForPath: URL-safe Base64, then gzip, then UTF-8. Gzip errors surface
            // through ErrorCode.throwAny.
            byte[] byteID = Base64.getUrlDecoder().decode(entryID);
            try (ByteArrayInputStream bis = new ByteArrayInputStream(byteID);
                    GZIPInputStream gis = new GZIPInputStream(bis)) {
                return new String(IOFunctions.readBytes(gis), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Encode an absolute path to a BASE64 id format.
     *
     * @param path is the absolute entry path.
     * @return a BASE64 id format.
     */
    public static @Nonnull String getIDForPath( @Nonnull String path ) {
        // Only one trailing slash is removed, so "/a/" and "/a" give the same ID, and "/" is
        // encoded as an empty path.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - "/".length());
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The stream must be closed before toByteArray so the gzip trailer is written.
            try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
                gos.write(path.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getUrlEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Create a absolute path from the path of the mount point and a descendant path
     *
     * @param mountPoint the path of the mount point
     * @param pathToEntry the path of a descendant entry
     * @return the absolute path for a desired descendant entry
     */
    public static @Nonnull String toAbsolutePath( @Nonnull String mountPoint, @Nonnull String pathToEntry ) {
        // Joins with exactly one slash at the seam: ("/m/", "/a"), ("/m", "/a") and ("/m", "a")
        // all give "/m/a". Extra slashes are not collapsed: ("/m//", "/a") gives "/m//a".
        boolean ownPathEndsWithSlash = mountPoint.endsWith("/");
        boolean subPathStartsWithSlash = pathToEntry.startsWith("/");

        if (ownPathEndsWithSlash && subPathStartsWithSlash) {
            return mountPoint + pathToEntry.substring(1, pathToEntry.length());
        } else if (ownPathEndsWithSlash || subPathStartsWithSlash) {
            return mountPoint + pathToEntry;
        } else {
            return mountPoint + "/" + pathToEntry;
        }
    }

}
