/*
 * Serves a thumbnail for a Drive file by first asking the server for the file's thumbnailLink
 * field and then fetching that absolute URI through the OAuth client. The link is cached per
 * instance. The NOTHUMB marker stops further requests once a link is missing or a fetch fails, and
 * refresh on the entry builds a new instance. The timestamp is the file's modified time for every
 * size.
 */
package com.inet.drive.server.google;

import com.inet.annotations.JsonData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.oauth.OauthHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thumbnail implementation for google drive.
 */
class GoogleThumbnail implements Thumbnail {
    
    private OauthHttpClient sslConfig;
    private GoogleDriveEntry driveEntry;
    private String thumbnailLink; 

    GoogleThumbnail(OauthHttpClient sslConfig, GoogleDriveEntry driveEntry) {
        this.sslConfig = sslConfig;
        this.driveEntry = driveEntry;
    }
    
    @Override
    public @Nullable InputStream getThumbnail(@Nonnull Size size) throws MalformedURLException, IOException {
        if(thumbnailLink == "NOTHUMB") {
            return null;
        }
        if(thumbnailLink == null) {
            ThumbnailLink link = sslConfig.requestObject("/drive/v3/files/" + driveEntry.getResource().getId() + "?fields=thumbnailLink", null, null , ThumbnailLink.class);
            if(link.thumbnailLink == null) {
                thumbnailLink = "NOTHUMB";
                return null;
            }
            thumbnailLink = link.thumbnailLink;
        }
        try {
            // Any failure, errors included, sets the marker, so this instance returns null from
            // then on.
            return sslConfig.sendRequest(new URI(thumbnailLink), null, null, null, null);
        } catch (Throwable ex) {
            thumbnailLink = "NOTHUMB";
            return null;
        }
    }

    @Override
    public long getThumbnailTimestamp(@Nonnull Size size) {
        return driveEntry.getResource().getModifiedTime();
    }

    @Override
    public void resetThumbnails(Size... sizes) {
        // not supported
    }
    
    /**
     * The json response containing the thumbnail link
     */
    @JsonData
    public static class ThumbnailLink {
        
        private String thumbnailLink;
    }

}
