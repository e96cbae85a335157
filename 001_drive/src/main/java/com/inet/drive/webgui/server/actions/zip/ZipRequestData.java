package com.inet.drive.webgui.server.actions.zip;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.data.MultipleEntriesRequest;

/**
 * The data for the zip action
 */
@JsonData
public class ZipRequestData extends MultipleEntriesRequest
{

  /**
   * No constructor or setter in this class assigns these fields, so the getters return null unless
   * they are filled from outside.
   */
  private String zipFileName;

  private String targetID;

  private String password;

  /**
   * Get the name of the resulting zip file
   * 
   * @return zipFileName the resulting zip file name
   */
  public String getZipFileName()
  {
    return zipFileName;
  }

  /**
   * Get the ID of the zip target entry
   * 
   * @return targetID the ID of the zip target entry
   */
  public String getTargetID()
  {
    return targetID;
  }

  /**
   * Get the password for the zip archive
   * 
   * @return password
   */
  public String getPassword()
  {
    return password;
  }
}
