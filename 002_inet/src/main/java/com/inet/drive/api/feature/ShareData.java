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
 * Holds the permissions which are set to a file or folder<br>
 * Supports individual and groups sharing of permissions. Each permissions entry is identified by an unique GUID.
 */
@JsonData
public class ShareData {

    //this is the GUID of a UserAccount
    private Map<@Nonnull GUID, Set<String>> userPermissions;

    //this is the GUID of a Group
    private Map<@Nonnull GUID, Set<String>> groupPermissions;

    private String                          driveEntryID;

    private String                          id;

    /**
     * Private and unreferenced in code. It starts both permission maps empty and leaves id and
     * driveEntryID null until they are assigned.
     */
    @SuppressWarnings("unused")
    private ShareData() {

        userPermissions = new HashMap<>();
        groupPermissions = new HashMap<>();
    }

    /**
     * @param entryID The id of the entry to which this permissions are shared.
     */
    public ShareData(@Nonnull String entryID) {

        userPermissions = new HashMap<>();
        groupPermissions = new HashMap<>();
        this.driveEntryID = entryID;
        // Every instance made this way gets a fresh share id. The copy constructors keep the
        // source's id or take a given one.
        id = DriveIDUtils.generateShareID();
    }

    /**
     * A copy constructor.
     *
     * @param shareData source data
     */
    public ShareData(@Nonnull ShareData shareData) {
        this.driveEntryID = shareData.getDriveEntryID();
        this.id = shareData.getId();
        // The permission maps and their Set values are new copies, so changing a set through one
        // object does not show in the other.
        this.groupPermissions = cleanup(new HashMap<>(shareData.getPermissions(true)));
        this.userPermissions = cleanup(new HashMap<>(shareData.getPermissions(false)));
    }



    /**
     * Create a copy but assign the given id
     *
     * @param shareData source data
     * @param oldID id to use for the copy
     */
    public ShareData(@Nonnull ShareData shareData, @Nonnull String oldID) {
        this.driveEntryID = shareData.getDriveEntryID();
        // Same as the copy constructor except for the id, which is the given one instead of the
        // source's.
        this.id = oldID;
        this.groupPermissions = cleanup(new HashMap<>(shareData.getPermissions(true)));
        this.userPermissions = cleanup(new HashMap<>(shareData.getPermissions(false)));
    }

    /**
     * @param input
     * @return new permissions Map where empty or null sets are removed
     */
    private Map<@Nonnull GUID, Set<String>> cleanup(Map<@Nonnull GUID, Set<String>> input) {
        // Entries with null or empty sets are dropped, e.g. {A=[read], B=[]} becomes {A=[read]}.
        // The remaining sets are kept by reference.
        @Nonnull
        Map<@Nonnull GUID, Set<String>> result = new HashMap<>();
        for (GUID pGuid : input.keySet()) {
            Set<String> permissions = input.get(pGuid);
            if (permissions != null && !permissions.isEmpty()) {
                result.put(pGuid, permissions);
            }
        }
        return result;
    }

    /**
     * @return the id of the entry to which this permissions are shared.
     */
    @Nonnull
    public String getDriveEntryID() {
        return driveEntryID;
    }

    /**
     * @return The unique id of this shares.
     */
    @Nonnull
    public String getId() {
        return id;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (obj instanceof ShareData) {
            ShareData shareData = (ShareData)obj;
            return (Objects.equals(id, shareData.id) && Objects.equals(driveEntryID, shareData.driveEntryID)
                && equalsPermissions(userPermissions, shareData.userPermissions)
                && equalsPermissions(groupPermissions, shareData.groupPermissions));
        }
        return false;
    }

    /**
     * Sizes must match, and every value in a must equal b's value under the same key. A null set
     * in a matches a key that is missing in b.
     */
    private boolean equalsPermissions(Map<GUID, Set<String>> a, Map<GUID, Set<String>> b) {
        return Objects.equals(a, b) || (a != null && b != null && a.size() == b.size()
            && a.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(), b.get(e.getKey()))));
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals; id and driveEntryID must be non-null here.
        int hash = id.hashCode();
        hash = 31 * hash + driveEntryID.hashCode();
        hash = 31 * hash + userPermissions.hashCode();
        hash = 31 * hash + groupPermissions.hashCode();
        return hash;
    }

    /**
     * Convenience method. Add sharing permissions to this element.
     *
     * @param userOrGroupId the GUID of the user or group for which the permissions are to be added
     * @param isGroup if true the userOrGroupId is interpreted as a group id, a user otherwise.
     * @param permissions the list of rules set for this user or group. The rules are Strings identified by a unique key,
     *            example could be "binding ID", "read", "write", "dir_read", ...
     */
    public void addPermissions(@Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissions) {
        // An empty call returns early so that no empty set is created for the id.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        Map<GUID, Set<String>> map = isGroup ? groupPermissions : userPermissions;
        // The set is created on first use; repeated permission strings collapse into one entry.
        map.computeIfAbsent(userOrGroupId, k -> new HashSet<>()).addAll(Arrays.asList(permissions));
    }

    /**
     * Remove rules from a user or group
     *
     * @param userOrGroupId guid
     * @param isGroup flag
     * @param permissionTypes to remove
     */
    public void removePermission(@Nonnull GUID userOrGroupId, boolean isGroup, @Nonnull String... permissionTypes) {
        Map<GUID, Set<String>> map = isGroup ? groupPermissions : userPermissions;
        if (map == null) {
            return;
        }
        for (String string : permissionTypes) {
            Set<String> set = map.get(userOrGroupId);
            if (set != null) {
                set.remove(string);
                // The id is removed once its last permission goes, so no empty sets stay behind;
                // later loop passes then find null and skip.
                if (set.isEmpty()) {
                    map.remove(userOrGroupId);
                }
            }
        }
    }

    /**
     * Set a full set of permissions for a User Map
     *
     * @param isGroup true to set the group permissions, false to set the user permissions; empty entries are removed
     * @param permissions to set
     */
    public void setPermissions(boolean isGroup, @Nonnull Map<@Nonnull GUID, Set<String>> permissions) {
        // Replaces the whole map for one side only; empty entries are dropped and the given sets
        // are kept by reference.
        if (isGroup) {
            groupPermissions = cleanup(permissions);
        } else {
            userPermissions = cleanup(permissions);
        }
    }

    /**
     * @return true if there are any permissions set
     */
    public boolean hasPermissions() {
        // Checks set contents rather than map size, so ids holding only null or empty sets count
        // as no permission.
        if (groupPermissions != null) {
            for (GUID key : groupPermissions.keySet()) {
                Set<String> rules = groupPermissions.get(key);
                if (rules != null && rules.size() > 0) {
                    return true;
                }
            }
        }
        if (userPermissions != null) {
            for (GUID key : userPermissions.keySet()) {
                Set<String> rules = userPermissions.get(key);
                if (rules != null && rules.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove all permissions
     */
    public void clearPermission() {
        // Empties the existing maps in place instead of replacing them.
        if (userPermissions != null) {
            userPermissions.clear();
        }
        if (groupPermissions != null) {
            groupPermissions.clear();
        }
    }

    /**
     * @return The list of permissions set to the user or group as set. This is a full copy and modifications have no
     *         effect on the parent data
     */
    @Nonnull
    public Map<@Nonnull GUID, Set<String>> getPermissions(boolean isGroup) {
        Map<GUID, Set<String>> map = isGroup ? groupPermissions : userPermissions;
        if (map != null) {
            // A new map on every call, with copies of the Set values held here.
            Map<@Nonnull GUID, Set<String>> copy = new HashMap<>();
            map.forEach((k, v) -> copy.put(k, v == null ? null : new HashSet<>(v)));
            return copy;
        }
        return new HashMap<>();
    }
}
