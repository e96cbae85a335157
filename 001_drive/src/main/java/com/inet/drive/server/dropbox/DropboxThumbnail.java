/*
 * Fetches JPEG thumbnails for one Dropbox entry by sending a ThumbnailRequest, serialized as JSON
 * in the Dropbox-API-Arg header, to the content host's get_thumbnail_v2 endpoint. After an
 * unsupported-preview error, a flag makes later calls return null without a request until
 * resetThumbnails clears it.
 */
package com.inet.drive.server.dropbox;

import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.server.dropbox.request.ThumbnailRequest;
import com.inet.drive.server.oauth.OauthHttpClient;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provide Thumbnail support for an entry.
 */
public class DropboxThumbnail implements Thumbnail {

  private OauthHttpClient client;
  private DropboxEntry entry;

  /**
   * Set only when a failure matches DropboxErrors.isUnsupportedPreview, and cleared for every size
   * at once.
   */
  private boolean thumbnailUnsupported;

  DropboxThumbnail(OauthHttpClient client, DropboxEntry entry) {
    this.client = client;
    this.entry = entry;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable InputStream getThumbnail(@Nonnull Size size) throws MalformedURLException, IOException {
    if(thumbnailUnsupported){
      return null;
    }

    HashMap<String, String> args = new HashMap<>();
    args.put("Dropbox-API-Arg", new Json().toJson(new ThumbnailRequest(entry.getID(), getSizeParameter(size))));
    try {
      return client.sendRequest(new URI(DropboxResolver.getContentUrl() + "/2/files/get_thumbnail_v2"), null, null, null, args);
    } catch (Throwable e) {
      if (DropboxErrors.isUnsupportedPreview(e)) {
        thumbnailUnsupported = true;
      }
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getThumbnailTimestamp(@Nonnull Size size) {
    var res = entry.getResponse();
    // Without cached metadata the timestamp is 0.
    if(res == null){
      return 0;
    }
    return res.getLastModified();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetThumbnails(@Nullable Size... size) {
    thumbnailUnsupported = false;
  }

  private static @Nonnull String getSizeParameter(@Nonnull Size size) {
    // With no default branch, adding a Size constant breaks compilation until it is mapped here.
    return switch (size) {
      case px96 -> "w128h128";
      case px512 -> "w640h480";
    };
  }
}
