/*
 * Exposes one plain file's bytes as drive content. Reads open the file directly, while writes
 * either copy a supplied stream into it through a buffered stream or hand the caller a raw file
 * stream, and the size is the file's length. Write failures become single-entry conflicts that
 * carry the drive ID given at construction, so the ID is used only for error reporting. Nothing is
 * cached: every call goes back to the file on disk.
 */
package com.inet.drive.server.mount.file;

import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Content} implementation for {@link FileEntry} features
 */
public class FileContent implements Content
{

    /**
     * Backing file that every method reads, writes or measures directly; it is fixed for the
     * lifetime of this object.
     */
    private File file;

    /**
     * Drive ID of the owning entry, placed into every conflict this class raises.
     */
    private String id;

    /**
     * @param file the backend file
     * @param id the drive ID for error messages
     */
    public FileContent(@Nonnull File file, @Nonnull String id) {
        this.file = file;
        this.id = id;
    }

    @Override
    public @Nullable InputStream getInputStream() {
        // A directory or a missing path gives null instead of a stream, so callers must check for
        // null before reading.
        if (!file.isFile()) {
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            ErrorCode.throwAny(e);
            return null;
        }
    }

    @Override
    public void setInputStream(@Nonnull InputStream contentStream, @Nullable UploadListener uploadListener)
                                                                                                           throws DriveOperationConflictException {
        // Opening a FileOutputStream creates the file or truncates it before the copy starts.
        // Try-with-resources closes the buffered stream, which flushes its buffer into the file.
        // The upload listener is not consulted here.
        try (OutputStream os = new FastBufferedOutputStream(new FileOutputStream(file))) {
            IOFunctions.copyData(contentStream, os);
        } catch (FileNotFoundException e) {
            // A failure to open, for example because the parent directory is gone or the path is a
            // directory, is reported as sourceNotFound; any other I/O error during the copy
            // becomes an exception conflict whose text includes the cause.
            throw DriveOperationConflictException.createSingleConflictException(true, new SingleEntryConflict(id, null,
                                                                                                             CONFLICT.sourceNotFound));
        } catch (IOException e) {
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(id, null,
                                                                                                        CONFLICT.exception,
                                                                                                        "Error while writing: "
                                                                                                            + e.getMessage()));
        }
    }

    @Override
    public @Nullable OutputStream getOutputStream() throws DriveOperationConflictException {
        try {
            // The caller owns the returned stream and must close it. Opening it truncates existing
            // content at once, before anything is written.
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw DriveOperationConflictException.createSingleConflictException(true,
                                                                                new SingleEntryConflict(id, null,
                                                                                                        CONFLICT.sourceNotFound));
        }
    }

    @Override
    public long getSize() {
        // File.length reports 0 for a path that does not exist.
        return file.length();
    }
}
