package com.inet.drive.api.feature;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveIDUtils;
import com.inet.id.GUID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  This class contains all data to manage a share on a DriveEntry.
 */
@JsonData
public class ShareData {

    private String id;

    private String driveEntryID;

    /**
     * Maps each user GUID to its permission names. The mutators shown never store a null or empty
     * set here; hasPermissions still checks for them.
     */
    private Map<@Nonnull GUID, Set<String>> userPermissions = new HashMap<>();

    private Map<@Nonnull GUID, Set<String>> groupPermissions = new HashMap<>();

    /**
     * Default constructor for serialization.
     */
    private ShareData() {
        // default for serialization
    }

    /**
     * The constructor
     *
     * @param entryID the drive entry id that will be shared.
     */
    public ShareData(@Nonnull String entryID) {
        this.driveEntryID = entryID;
        // A new share always gets a freshly generated id. The copy constructors keep the source's
        // id or take the one they are given.
        this.id = DriveIDUtils.generateShareID();
    }

    /**
     * A copy constructor create a new ShareData that is a copy of the param ShareData.
     *
     * @param shareData the ShareData to copy.
     */
    public ShareData(@Nonnull ShareData shareData) {
        this.driveEntryID = shareData.getDriveEntryID();
        this.id = shareData.getId();
        // The maps are rebuilt and users or groups with null or empty sets are dropped. The
        // permission sets are copies, so changing a set through one object does not show in the
        // other.
        groupPermissions = cleanup( new HashMap<>(shareData.getPermissions(true)) );
        userPermissions = cleanup( new HashMap<>(shareData.getPermissions(false)) );
    }

    /**
     * A constructor create a new ShareData that is a copy of the param ShareData but use the oldID instead of the id
     * of the given ShareData.
     *
     * @param shareData The ShareData is copy all information from.
     * @param oldID The ID for the new ShareData
     */
    public ShareData(@Nonnull ShareData shareData, @Nonnull String oldID) {
        this.driveEntryID = shareData.getDriveEntryID();
        // Everything else is taken from shareData; only the id is replaced by oldID.
        this.id = oldID;
        groupPermissions = cleanup( new HashMap<>(shareData.getPermissions(true)) );
        userPermissions = cleanup( new HashMap<>(shareData.getPermissions(false)) );
    }

    /**
     * Builds a new map and leaves the input unchanged. It keeps only entries whose set is non-null
     * and non-empty, and keeps those sets by reference.
     */
    private Map<@Nonnull GUID, Set<String>> cleanup( Map<@Nonnull GUID, Set<String>> permissions) {
        Map<GUID, Set<String>> clean = new HashMap<>();
        for( GUID key : permissions.keySet()) {
            Set<String> values = permissions.get(key);
            if( values != null && !values.isEmpty()) {
                clean.put(key, values);
            }
        }
        return clean;
    }

    /**
     *
     * @return the drive entry id that will be shared.
     */
    public @Nonnull String getDriveEntryID() {
        return driveEntryID;
    }

    /**
     *
     * @return the ID for this ShareData.
     */
    public @Nonnull String getId() {
        return id;
    }

    @Override
    public final boolean equals( @Nullable Object obj ) {
        // Declared final so subclasses cannot weaken the comparison. Both permission maps take
        // part, so equal ids alone do not make two shares equal.
        if( obj instanceof ShareData ) {
            ShareData sd = (ShareData)obj;
            return Objects.equals( id, sd.id ) && Objects.equals( driveEntryID, sd.driveEntryID )
                && equalsPermissions( userPermissions, sd.userPermissions )
                && equalsPermissions( groupPermissions, sd.groupPermissions );
        }
        return false;
    }

    /**
     * Maps match if Map.equals holds. Otherwise they must both be non-null, have the same size,
     * and hold an equal set for every key.
     */
    private boolean equalsPermissions( Map<GUID, Set<String>> perm1, Map<GUID, Set<String>> perm2 ) {
        return Objects.equals( perm1, perm2 ) || perm1 != null && perm2 != null 
            && perm1.size() == perm2.size() && perm1.entrySet().stream().allMatch( e -> Objects.equals( e.getValue(),
                perm2.get( e.getKey() ) ) );
    }

    @Override
    public int hashCode() {
        int result;
        // Requires id and driveEntryID to be non-null. Maps that are equal under Map.equals give
        // equal hash codes, which keeps this consistent with equals.
        result = 31 * id.hashCode() + driveEntryID.hashCode();
        result = 31 * result + userPermissions.hashCode();
        result = 31 * result + groupPermissions.hashCode();
        return result;
    }
    
    /**
     * Add some permissions to a user or a group.
     *
     * @param userOrGroupId group or user id.
     * @param isGroup true, if the userOrGroupId is a group.
     * @param permissions all permissions to add.
     */
    public void addPermissions(@Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissions) {
        // Returning early on no permissions means no empty set is ever created for the id.
        if( permissions == null || permissions.length == 0) {
            return;
        }

        Map<GUID, Set<String>> perm = isGroup ? groupPermissions : userPermissions;
        // The set is created on the first grant. Duplicate permission names are stored only once.
        perm.computeIfAbsent( userOrGroupId, k -> new HashSet<>() ).addAll(Arrays.asList(permissions));
    }

    /**
     * Remove the permissions to a user or from a group. If the user or the group has no permission at all, he will be
     * removed from the list of permissions.
     *
     * @param userOrGroupId if from a user or a group.
     * @param isGroup if the userOrGroupId is a group.
     * @param permissions an array of all permissions to remove.
     */
    public void removePermission(@Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissions) {
        Map<GUID, Set<String>> perm = isGroup ? groupPermissions : userPermissions;
        if( perm == null) {
            return;
        }

        for( String permission : permissions ) {
            Set<String> strings = perm.get( userOrGroupId );
            if( strings != null ) {
                strings.remove( permission );
                // Removing the last permission drops the id entirely, so no empty set is left
                // behind. Later loop passes then find no set and skip.
                if( strings.isEmpty() ) {
                    perm.remove(userOrGroupId);
                }
            }
        }
    }

    /**
     * Set all Permissions for user or group. This overwrites all previous set permissions.
     *
     * @param isGroup if it is a map of group permission.
     * @param permissions a map with all permissions.
     */
    public void setPermissions(boolean isGroup, @Nonnull Map<@Nonnull GUID, Set<String>> permissions) {
        if( isGroup ) {
            // The stored map is a new one made by cleanup. The caller's map is not kept, but its
            // sets are.
            this.groupPermissions = cleanup( permissions );
        } else {
            this.userPermissions = cleanup( permissions );
        }
    }

    /**
     * Return true, if at least one permission is set.
     *
     * @return true, when at least one permission is set
     */
    public boolean hasPermissions() {
        // Only a non-empty set counts. An id mapped to an empty set does not make this true.
        if( groupPermissions != null ) {
            for( GUID key : groupPermissions.keySet() ) {
                Set<String> perm = groupPermissions.get( key );
                if( perm != null && !perm.isEmpty() ) {
                    return true;
                }
            }
        }

        if( userPermissions != null ) {
            for( GUID key : userPermissions.keySet() ) {
                Set<String> perm = userPermissions.get( key );
                if( perm != null && !perm.isEmpty() ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Remove all permissions from this ShareData object.
     */
    public void clearPermission() {
        if( userPermissions != null ) {
            // Clears in place. Maps returned earlier by getPermissions are separate copies and
            // keep their entries.
            userPermissions.clear();
        }
        if( groupPermissions != null ) {
            groupPermissions.clear();
        }
    }

    /**
     * Returns a map with all set permissions. The key for this map is a user or a group id. The value to this key is a
     * set of all permissions for the user or the group. A copy of the internal Map is returned, that means a remove or
     * add to the map do not has effect to the list of permissions.
     *
     * @param isGroup true, when it must return a group map.
     * @return a map of all permissions or an empty map. The returned map is a copy from the internal map.
     */
    public @Nonnull Map<@Nonnull GUID, Set<String>> getPermissions(boolean isGroup) {
        Map<GUID, Set<String>> map = isGroup ? groupPermissions : userPermissions;
        // Adding or removing keys or permissions does not touch this object: the sets are copied.
        Map<GUID, Set<String>> copy = new HashMap<>();
        if( map != null ) {
            map.forEach( (k, v) -> copy.put( k, v == null ? null : new HashSet<>( v ) ) );
        }
        return copy;
    }
}
