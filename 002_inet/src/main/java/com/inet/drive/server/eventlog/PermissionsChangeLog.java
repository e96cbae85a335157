package com.inet.drive.server.eventlog;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class representing changes in permissions.
 */
@JsonData
public class PermissionsChangeLog
{

    /**
     * List of all added {@link GUID}
     */
    private HashSet<GUID> addedID;

    /**
     * List of all removed {@link GUID}
     */
    private HashSet<GUID> removedID;

    /**
     * List of all changed {@link PermissionChange}
     */
    private HashSet<PermissionChange> changes;

    /**
     * Sets are created here too, so a serialized log that lacks one of the fields still yields an
     * empty set instead of null.
     */
    @SuppressWarnings("unused")
    private PermissionsChangeLog()
    {
        // for deserialization by JSON and BON
        addedID = new HashSet<>();
        removedID = new HashSet<>();
        changes = new HashSet<>();
    }

    /**
     * Create a new {@link PermissionsChangeLog}
     * 
     * @param oldPermissions the permissions before the change
     * @param newPermissions the permissions after the change
     */
    public PermissionsChangeLog( Map<GUID, Map<String, Boolean>> oldPermissions,
            Map<GUID, Map<String, Boolean>> newPermissions )
    {
        // Every id in either map lands in exactly one bucket: added (only in new), removed (only
        // in old), or compared permission by permission (in both).
        addedID = new HashSet<>();
        removedID = new HashSet<>();
        changes = new HashSet<>();
        for( GUID id : getAllIDs( oldPermissions.keySet(), newPermissions.keySet() ) )
        {
            boolean oldContainsID = oldPermissions.containsKey( id );
            boolean newContainsID = newPermissions.containsKey( id );

            if( !oldContainsID || !newContainsID )
            {
                processIDChanges( oldContainsID, newContainsID, id );
                continue;
            }

            // Only the permission names of the two maps are compared. A value flipping from TRUE
            // to FALSE under the same name is not recorded as a change.
            Map<String, Boolean> oldMap = oldPermissions.get( id );
            Map<String, Boolean> newMap = newPermissions.get( id );

            // Example: old {a, b} and new {b, c} for the same id gives added {c} and removed {a}.
            processPermissionChanges( id, getAllPermissions( oldMap.keySet(), newMap.keySet() ), oldMap.keySet(),
                    newMap.keySet() );
        }
    }

    /**
     * Create new {@link PermissionsChangeLog}
     * 
     * @param share not evaluated
     * @param oldPermissions the permissions before the change
     * @param newPermissions the permissions after the change
     */
    public PermissionsChangeLog( boolean share, Map<GUID, Set<String>> oldPermissions,
            Map<GUID, Set<String>> newPermissions )
    {
        // Same algorithm as the map based constructor, but permissions are plain name sets. The
        // share flag has no effect.
        addedID = new HashSet<>();
        removedID = new HashSet<>();
        changes = new HashSet<>();
        for( GUID id : getAllIDs( oldPermissions.keySet(), newPermissions.keySet() ) )
        {
            boolean oldContainsID = oldPermissions.containsKey( id );
            boolean newContainsID = newPermissions.containsKey( id );

            if( !oldContainsID || !newContainsID )
            {
                processIDChanges( oldContainsID, newContainsID, id );
                continue;
            }

            Set<String> oldSet = oldPermissions.get( id );
            Set<String> newSet = newPermissions.get( id );

            processPermissionChanges( id, getAllPermissions( oldSet, newSet ), oldSet, newSet );
        }
    }

    /**
     * Reached only when the id is missing from at least one side, so the early return is a guard
     * that never fires from the constructors.
     */
    private void processIDChanges( boolean oldContainsID, boolean newContainsID, GUID id )
    {
        if( oldContainsID && newContainsID )
        {
            return;
        }
        if( oldContainsID )
        {
            removedID.add( id );
        }
        else // new Id was added
        {
            addedID.add( id );
        }
    }

    /**
     * Records a PermissionChange only when something was added or removed. An id whose permissions
     * are unchanged leaves no trace in changes.
     */
    private void processPermissionChanges( GUID id, Set<String> allPermissions, Set<String> oldSet,
            Set<String> newSet )
    {
        HashSet<String> addedPermissions = new HashSet<>();
        HashSet<String> removedPermissions = new HashSet<>();

        for( String currentPerm : allPermissions )
        {
            // Determine in which of the sets the permission is present
            boolean oldContainsPerm = oldSet.contains( currentPerm );
            boolean newContainsPerm = newSet.contains( currentPerm );

            // If both old and new sets have the permission, no change is needed
            if( oldContainsPerm && newContainsPerm )
            {
                continue;
            }

            // If the permission is in oldSet but not in newSet, it was removed
            if( oldContainsPerm )
            {
                removedPermissions.add( currentPerm );
            }
            else
            {
                // If the permission is only in newSet, it was added
                addedPermissions.add( currentPerm );
            }
        }

        // If there are any changes in permissions, add them to the changes list
        if( !addedPermissions.isEmpty() || !removedPermissions.isEmpty() )
        {
            changes.add( new PermissionChange( id, addedPermissions, removedPermissions ) );
        }
    }

    /**
     * Combines two sets of {@link GUID} into a single set, ensuring no duplicate entries.
     */
    private Set<GUID> getAllIDs( Set<GUID> oldSet, Set<GUID> newSet )
    {
        // The union drives the caller's loop, so an id present in both maps is visited once, not
        // twice.
        HashSet<GUID> allIDs = new HashSet<>();
        allIDs.addAll( oldSet );
        allIDs.addAll( newSet );
        return allIDs;
    }

    /**
     * Combines two sets of permission keys into a single set, ensuring no duplicates.
     */
    private Set<String> getAllPermissions( Set<String> oldSet, Set<String> newSet )
    {
        HashSet<String> allPermissions = new HashSet<>();
        allPermissions.addAll( oldSet );
        allPermissions.addAll( newSet );
        return allPermissions;
    }
}
