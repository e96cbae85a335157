/*
 * Reads, replaces and sizes the bytes of one Drive file through the entry's OAuth client,
 * addressing the file by its raw id. Every method first checks that the entry still exists and
 * otherwise returns null, zero or nothing. An upload replaces the entry's resource with the
 * server's reply, so size, modified time and the cached path follow the new content.
 */
package com.inet.drive.server.google;

import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.permissions.AccessDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content access for the google drive.
 */
class GoogleFileContent implements Content, DriveUrls {

    private GoogleDriveEntry driveEntry;
    private OauthHttpClient sslConfig;

    GoogleFileContent(OauthHttpClient sslConfig, GoogleDriveEntry driveEntry) {
        this.sslConfig = sslConfig;
        this.driveEntry = driveEntry;
    }

    @Override
    public @Nullable InputStream getInputStream() {
        if(!driveEntry.exists()) {
            return null;
        }
        return sslConfig.send("/drive/v3/files/" + driveEntry.getRawId() + "?alt=media", (String) null, (BodyPublisher)null, (String) null);
    }

    @Override
    public void setInputStream(@Nonnull InputStream content, UploadListener uploadListener) throws NullPointerException {
        if(!driveEntry.exists()) {
            return;
        }
        BodyPublisher body = HttpRequest.BodyPublishers.ofInputStream(() -> content);
        // Content is sent as a media PATCH to the upload endpoint; the reply carries the same
        // fields as a metadata request and becomes the entry's new resource.
        GoogleResourceResponse resource = sslConfig.requestObjectWithMethod(getUploadUrl(driveEntry.getRawId(), "uploadType=media"), "PATCH", body, null, GoogleResourceResponse.class);
        driveEntry.setResource(resource);
    }

    @Override
    public @Nonnull OutputStream getOutputStream() throws AccessDeniedException {
        if(!driveEntry.exists()) {
            return null;
        }
        return new DiskBufferedOutputStream() {
            @Override
            public void close() throws IOException {
                // Closing hands the stream from getInputStream to setInputStream, and finally
                // closes the buffer even when the upload throws.
                try {
                    setInputStream(getInputStream(), null);
                } finally {
                    super.close();
                }
            }
        };
    }

    @Override
    public long getSize() {
        if(!driveEntry.exists()) {
            return  0L;
        }
        return driveEntry.getResource().getSize();
    }
}
