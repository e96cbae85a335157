package com.inet.drive.api.mount;

import com.inet.annotations.InternalApi;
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

/**
 * Utilitity class to serialize the path to an ID and to compute the absolute path.
 */
@InternalApi
public class MountUtils {

    /**
     * Serialize the path as ID.
     *
     * @param entryPath the path
     * @return the id
     */
    public static @Nonnull
    String getIDForPath(@Nonnull String entryPath) {
        // A single trailing slash is removed, so "/a/b/" and "/a/b" get the same ID. Only one
        // slash is stripped.
        if (entryPath.endsWith("/")) {
            entryPath = entryPath.substring(0, entryPath.length() - "/".length());
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream o = new GZIPOutputStream(bo)) {
                o.write(entryPath.getBytes(StandardCharsets.UTF_8));
            }
            // Gzip output encoded as URL-safe Base64 with padding. getPathFromID reverses both
            // steps, so the encoding must stay in sync with it.
            return Base64.getUrlEncoder().encodeToString(bo.toByteArray());
        } catch (IOException ex) {
            throw ErrorCode.throwAny(ex);
        }
    }

    /**
     * Desirialize the path from the ID. it is the reverse method of {@link #getIDForPath(String)}.
     *
     * @param entryID the id
     * @return the path
     */
    public static @Nonnull
    String getPathFromID(@Nonnull String entryID) {
        try {
            // Malformed Base64 throws IllegalArgumentException. Invalid gzip data raises an
            // IOException, which is rethrown unchecked.
            byte[] id = Base64.getUrlDecoder().decode(entryID);
            ByteArrayInputStream ins = new ByteArrayInputStream(id);
            try (GZIPInputStream in = new GZIPInputStream(ins)) {
                byte[] key = IOFunctions.readBytes(in);
                return new String(key, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw ErrorCode.throwAny(ex);
        }
    }

    /**
     * Combine the mount point path with a path in the mount point to compute an absolute path.
     *
     * @param mountPointPath     path in the local server
     * @param pathInMount path of the entry relative to the mount point
     * @return absolute entry path
     */
    public static @Nonnull
    String toAbsolutePath(@Nonnull String mountPointPath, @Nonnull String pathInMount) {
        boolean endsWithSlash = mountPointPath.endsWith("/");
        boolean startsWithSlash = pathInMount.startsWith("/");
        // Joins with exactly one slash at the seam. "/m/" + "/x" and "/m" + "x" both give "/m/x";
        // all other slashes are kept.
        if (endsWithSlash && startsWithSlash) {
            return mountPointPath + pathInMount.substring(1, pathInMount.length());
        } else if (!endsWithSlash && !startsWithSlash) {
            return mountPointPath + "/" + pathInMount;
        } else {
            return mountPointPath + pathInMount;
        }
    }
}
