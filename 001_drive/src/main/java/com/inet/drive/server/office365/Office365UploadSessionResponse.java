package com.inet.drive.server.office365;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * JSON data object for a Microsoft Graph upload session response.
 */
@JsonData
class Office365UploadSessionResponse
{
  /**
   * This is an absolute URL. The chunk PUTs use it as is, without the Graph base or an
   * Authorization header.
   */
  private String uploadUrl;

  /**
   * Returns the opaque upload URL.
   *
   * @return the upload URL
   */
  @Nonnull
  String getUploadUrl()
  {
    return uploadUrl;
  }
}
