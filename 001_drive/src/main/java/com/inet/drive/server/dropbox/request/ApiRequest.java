package com.inet.drive.server.dropbox.request;

/**
 * A Dropbox API request.
 */
public interface ApiRequest {

  /**
   * Get the Dropbox API URL for the request type.
   *
   * @return the API URL
   */
  String getAPIURL();

}
