package com.inet.drive.webgui.server.actions.zip;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.server.data.ConflictResolveRequest;

/**
 * The data for the unzip action
 */
@JsonData
public class UnzipRequestData extends ConflictResolveRequest
{

  private String id;

  private String targetID;

  /**
   * A null or blank name unzips straight into the target folder; otherwise the content goes into a
   * child folder with this name.
   */
  private String newParentName;

  /**
   * Neither constructor sets the password, so it stays null unless it is assigned from outside
   * these constructors.
   */
  private String password;


  /**
   * Create a new request
   */
  public UnzipRequestData()
  {
  }

  /**
   * Create a new request
   * 
   * @param id the ID of the zip file to unzip
   * @param targetID the ID of the target folder
   * @param newParentName an optional name of a folder to add in the target folder to add the content to
   */
  public UnzipRequestData( String id, String targetID, String newParentName )
  {
    this.id = id;
    this.targetID = targetID;
    this.newParentName = newParentName;
  }

  /**
   * @return the id of the zip file to unzip
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the optional name of a new folder in the target folder for the content of the zip file
   */
  public String getNewParentName()
  {
    return newParentName;
  }

  /**
   * @return the parent id of the zip content
   */
  public String getTargetID()
  {
    return targetID;
  }

  /**
   * @return the optional password for the zip file
   */
  public String getPassword()
  {
    return password;
  }
}
