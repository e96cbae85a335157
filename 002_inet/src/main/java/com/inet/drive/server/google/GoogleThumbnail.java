package com.inet.drive.server.google;

import com.inet.annotations.JsonData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.oauth.OAuthConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class manages the thumbnail images for Google Drive files. Thumbnails are managed from a
 * reference link, and fetched on demand using the Google API.
 */
class GoogleThumbnail implements Thumbnail
{
    private OAuthConfig oauthConfig;

    private GoogleDriveEntry entry;

    /**
     * Null means "not asked yet". The marker "NOTHUMB" means Google has no usable thumbnail for
     * this entry.
     */
    private String thumbnailLink;

    /**
     * Initializes a new instance with the specified configurations and Google Drive entry.
     *
     * @param config the OAuth configuration to use for making API requests
     * @param entry the Google Drive entry associated with the thumbnails
     */
    GoogleThumbnail( OAuthConfig config, GoogleDriveEntry entry )
    {
        this.oauthConfig = config;
        this.entry = entry;
    }

    /**
     * Retrieves the thumbnail image input stream for the specified size.
     * <p>
     * If the thumbnail link is not yet known, this method fetches it from the Google API.
     * In case the link is missing or the thumbnail retrieval fails,
     * it returns null value. Please note that the parameter {@code size} is not utilized.
     *
     * @param size The desired size of the thumbnail.
     * @return The input stream of the thumbnail, or null value if not available.
     * @throws MalformedURLException If the link is not a valid URL.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    @Nullable
    public InputStream getThumbnail( @Nonnull Size size ) throws MalformedURLException, IOException
    {
        // Once marked, the instance never asks Google again and always returns null.
        if( thumbnailLink == "NOTHUMB" )
        {
            return null;
        }
        if( thumbnailLink == null )
        {
            // Fetches only the thumbnailLink field of the file, which costs one extra API request
            // the first time.
            ThumbnailLink tl = oauthConfig.requestJson( "/drive/v3/files/" + entry.getResourceResponse().getId() + "?fields=thumbnailLink", null,
                    null, ThumbnailLink.class );

            // A file without a thumbnail is remembered as NOTHUMB, so the lookup is not repeated.
            if( tl.thumbnailLink == null )
            {
                thumbnailLink = "NOTHUMB";
                return null;
            }
            thumbnailLink = tl.thumbnailLink;
        }
        try
        {
            return oauthConfig.openStream( new URI( thumbnailLink ), null, null, null, null );
        }
        catch( Throwable t )
        {
            thumbnailLink = "NOTHUMB";
            return null;
        }
    }

    /**
     * Retrieves a timestamp representing the last modification time of the thumbnail.
     * <p>
     * This method always returns the last modification time from the Google Drive entry.
     * Please note that the parameter {@code size} is not utilized.
     *
     * @param size The size of the thumbnail.
     * @return The last modification time of the thumbnail as a timestamp.
     */
    @Override
    public long getThumbnailTimestamp( @Nonnull Size size )
    {
        // The thumbnail is treated as changed whenever the file's modified time changes, at whole
        // second resolution.
        return entry.getResourceResponse().getModifiedTime();
    }

    /**
     * Resets thumbnail image for the specified sizes.
     * <p>
     * This method is intentionally left empty, as this implementation doesn't modify Google's
     * stored images.
     *
     * @param sizes One or more sizes of the thumbnails to be reset.
     */
    @Override
    public void resetThumbnails( Size... sizes )
    {
        //discard changed images ignored
    }

    /**
     * Response of Google Drive with the thumbnail link of a file
     */
    @JsonData
    public static class ThumbnailLink
    {
        private String thumbnailLink;
    }
}
