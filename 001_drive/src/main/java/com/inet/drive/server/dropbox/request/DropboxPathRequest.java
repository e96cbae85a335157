package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * Some Requests of Dropbox needs a path (folder or file)
 * for argument in the header or as json object, this class
 * create a path as json object, to allow the setting of other options
 */
@JsonData
public abstract class DropboxPathRequest implements ApiRequest {

  /**
   * Serialised as the "path" member. It stays empty when never set; DropboxMetadata also treats an
   * empty ID as the root.
   */
  String path = "";

  public abstract String getAPIURL();

  /**
   * sets a Dropbox id. Works also with a dropbox path
   *
   * @param id as dropbox id
   */
  void setPath(String id) {
    // Callers must pass IDs without the prefix: "abc" becomes "id:abc", but "id:abc" would become
    // "id:id:abc".
    if (!id.isBlank() && !id.startsWith("/"))
      id = "id:" + id;
    this.path = id;
  }
}
