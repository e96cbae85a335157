package com.inet.drive.server.dropbox.response;

import com.inet.drive.server.dropbox.DropboxEntry;
import com.inet.drive.server.dropbox.request.ListFolder;
import com.inet.drive.server.dropbox.request.ListFolderContinue;
import com.inet.lib.json.Json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * listing of the contents of a dropbox folder
 */
public class FolderListing
{

  private final DropboxEntry client;
  private final String folderPath;

  private ArrayList<DropboxMetadata> files;

  /**
   * creates a folder listing and loads it
   *
   * @param folderPath the path of the folder
   * @param client     for communication
   */
  public FolderListing(String folderPath, DropboxEntry client)
  {
    this.folderPath = folderPath;
    this.client = client;
    // The constructor already sends requests, so load failures surface from new FolderListing.
    load();
  }

  /**
   * returns a copy of the list of the folder contents
   *
   * @return a list of folder contents
   */
  public ArrayList<DropboxMetadata> getFiles()
  {
    // Callers get their own list, so changes to it do not alter this listing; the elements are
    // shared.
    return new ArrayList<>(files);
  }

  /**
   * load the listing of the folder
   */
  public void load()
  {
    // Reset first, so a repeated load replaces the listing instead of appending to it.
    files = new ArrayList<>();

    byte[] res = client.executeJson(new ListFolder(folderPath));
    HashMap<String, Object> json = new Json().fromJson(new String(res, StandardCharsets.UTF_8), HashMap.class);

    // Each page must hold an "entries" list. Every entry gets the listed folder's ID as its parent
    // ID.
    for (HashMap<?, ?> entry : (ArrayList<HashMap>) json.get("entries"))
    {
      DropboxMetadata _entry = new DropboxMetadata((HashMap) entry, client.getID());
      files.add(_entry);
    }

    // fetch further pages as long as dropbox reports more entries
    while (json.get("has_more") != null && Boolean.TRUE.equals(json.get("has_more")) && json.get("cursor") != null)
    {
      res = client.executeJson(new ListFolderContinue(json.get("cursor").toString()));
      json = new Json().fromJson(new String(res, StandardCharsets.UTF_8), HashMap.class);

      for (HashMap<?, ?> entry : (ArrayList<HashMap>) json.get("entries"))
      {
        DropboxMetadata _entry = new DropboxMetadata((HashMap) entry, client.getID());
        files.add(_entry);
      }
    }
  }
}
