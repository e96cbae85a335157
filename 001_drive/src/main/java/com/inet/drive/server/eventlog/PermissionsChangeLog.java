/*
 * Builds a JSON-serializable diff between two permission snapshots keyed by GUID. Both
 * constructors walk the union of ids: an id missing from one side goes to addedID or removedID,
 * and an id on both sides is compared permission by permission. A PermissionChange is stored only
 * when something differs. The map-based constructor compares only the inner map keys, so a
 * permission whose Boolean flips from true to false counts as unchanged. The sets start empty, so
 * an empty diff has empty sets rather than nulls.
 */
package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Json Bean for the changes of the permissions
 */
@JsonData
public class PermissionsChangeLog
{
  @SuppressWarnings("unused")
  private HashSet<GUID> addedID = new HashSet<>();

  @SuppressWarnings("unused")
  private HashSet<GUID> removedID = new HashSet<>();

  @SuppressWarnings("unused")
  private HashSet<PermissionChange> changes = new HashSet<>();

  private PermissionsChangeLog()
  {
    // only for JSON deserialization
  }

  /**
   * Create a new instance
   * 
   * @param share not evaluated, distinguishes this constructor from the map based one
   * @param oldPermission the old permissions
   * @param newPermission the new permissions
   */
  public PermissionsChangeLog( boolean share, Map<GUID, Set<String>> oldPermission, Map<GUID, Set<String>> newPermission )
  {
    // The union ensures ids found in only one snapshot are still visited.
    for (GUID id : getAllIDs( oldPermission.keySet(), newPermission.keySet() ))
    {
      Set<String> oldPermissions = oldPermission.get( id );
      Set<String> newPermissions = newPermission.get( id );
      // A null here means the id is absent from that side or is mapped to null.
      if (oldPermissions == null || newPermissions == null)
      {
        processIDChanges( oldPermissions != null, newPermissions != null, id );
      }
      else
      {
        processPermissionChanges( id,
                                  getAllPermissions( oldPermissions, newPermissions ),
                                  oldPermissions,
                                  newPermissions );
      }
    }
  }

  /**
   * Create a new instance
   * 
   * @param oldPermission the old permissions
   * @param newPermission the new permissions
   */
  public PermissionsChangeLog( Map<GUID, Map<String, Boolean>> oldPermission,
                               Map<GUID, Map<String, Boolean>> newPermission )
  {
    for (GUID id : getAllIDs( oldPermission.keySet(), newPermission.keySet() ))
    {
      Map<String, Boolean> oldPermissions = oldPermission.get( id );
      Map<String, Boolean> newPermissions = newPermission.get( id );
      if (oldPermissions == null || newPermissions == null)
      {
        processIDChanges( oldPermissions != null, newPermissions != null, id );
      }
      else
      {
        // Only key sets are passed, so the Boolean values never take part in the diff.
        processPermissionChanges( id,
                                  getAllPermissions( oldPermissions.keySet(), newPermissions.keySet() ),
                                  oldPermissions.keySet(),
                                  newPermissions.keySet() );
      }
    }
  }

  private void processIDChanges( boolean oldContains, boolean newContains, GUID id )
  {
    // If both sides are null, for example an id mapped to null in both maps, oldContains is false
    // and the id ends up in addedID.
    if (!oldContains || !newContains)
    {
      if (oldContains)
      {
        removedID.add( id );
      }
      else
      {
        addedID.add( id );
      }
    }
  }

  private void processPermissionChanges( GUID id,
                                         Set<String> allPermissions,
                                         Set<String> oldPermissions,
                                         Set<String> newPermissions )
  {
    HashSet<String> addedPermission = new HashSet<>();
    HashSet<String> removedPermission = new HashSet<>();
    // Example: old {read, write} and new {read, share} give removed {write} and added {share};
    // read is on both sides and is skipped.
    for (String permission : allPermissions)
    {
      boolean old = oldPermissions.contains( permission );
      boolean n = newPermissions.contains( permission );
      if (old && !n)
      {
        removedPermission.add( permission );
      }
      else if (!old && n)
      {
        addedPermission.add( permission );
      }
    }
    // Ids whose permissions are identical add no entry, so changes lists only real differences.
    if (!addedPermission.isEmpty() || !removedPermission.isEmpty())
    {
      changes.add( new PermissionChange( id, addedPermission, removedPermission ) );
    }
  }

  private Set<GUID> getAllIDs( Set<GUID> set1, Set<GUID> set2 )
  {
    HashSet<GUID> permissions = new HashSet<GUID>();
    permissions.addAll( set1 );
    permissions.addAll( set2 );
    return permissions;
  }

  private Set<String> getAllPermissions( Set<String> set1, Set<String> set2 )
  {
    HashSet<String> permissions = new HashSet<String>();
    permissions.addAll( set1 );
    permissions.addAll( set2 );
    return permissions;
  }
}
