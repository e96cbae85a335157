package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;

/**
 * This class contains the changes of the permissions for one share
 */
@JsonData
public class PermissionChange
{
  /**
   * GUID of the share whose permissions changed.
   */
  @SuppressWarnings("unused")
  private GUID id;

  /**
   * Both sets are stored as passed, without copying. PermissionsChangeLog creates one per share
   * with at least one non-empty set.
   */
  @SuppressWarnings("unused")
  private HashSet<String> addedPermission;

  @SuppressWarnings("unused")
  private HashSet<String> removedPermission;

  private PermissionChange()
  {
    // only for JSON deserialization
  }

  /**
   * Create a new instance
   * 
   * @param id of the share
   * @param addedPermission the added permissions
   * @param removedPermission the removed permissions
   */
  public PermissionChange( GUID id, HashSet<String> addedPermission, HashSet<String> removedPermission )
  {
    this.id = id;
    this.addedPermission = addedPermission;
    this.removedPermission = removedPermission;
  }
}
