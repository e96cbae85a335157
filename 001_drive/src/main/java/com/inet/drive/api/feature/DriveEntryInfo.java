package com.inet.drive.api.feature;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The EntryInfo has additional information for the DriveEntry.
 */
public record DriveEntryInfo( @Nonnull String id, @Nullable String name, @Nullable String path,
        @Nullable GUID ownerID, @Nonnull EntryType type, long size, int childCount,
        int fileCount, int linkCount, long lastModified, boolean readOnly){

    /**
     * The type that is assigned to EntryInfo.
     */
    public enum EntryType{
        /**
         * All DriveEntryInfo instances carry one of these four types. The type component is
         * declared non-null.
         */
        FILE, FOLDER, LINK, UNKNOWN
    }

    /**
     * Returns a copy of the DriveEntryInfo but make it readonly.
     *
     * @return a new copy of the DriveEntryInfo based on this DriveEntryInfo but with readonly true.
     */
    public @Nonnull DriveEntryInfo asReadOnly() {
        // Returns a new record with every component copied and readOnly forced to true. This
        // record is immutable and stays unchanged. Calling it on an already read-only entry gives
        // an equal copy.
        return new DriveEntryInfo(id, name, path, ownerID, type, size, childCount, fileCount, linkCount, lastModified, true);
    }

    /**
     * Returns the DriveEntry ID.
     *
     * @return the DriveEntry ID, never null
     */
    public @Nonnull String getId(){
        // The get-style methods return the same values as the record's generated accessors, such
        // as id() and name().
        return id;
    }

    /**
     * Returns the name of the DriveEntry.
     *
     * @return the name of the DriveEntry or null
     */
    public @Nullable String getName(){
        return name;
    }

    /**
     * Returns the ID of the parent entry. The infos of the storage usage service keep the parent ID
     * in the name component (see StorageUsageService.toRow).
     *
     * @return the ID of the parent entry or null
     */
    public @Nullable String getParentID(){
        return name;
    }

    /**
     * Returns the path of the DriveEntry.
     *
     * @return the path of the DriveEntry or null
     */
    public @Nullable String getPath(){
        return path;
    }

    /**
     * Returns the GUID for the owner of the DriveEntry.
     *
     * @return the GUID of a user or null, if not set.
     */
    public @Nullable GUID getOwnerID(){
        return ownerID;
    }

    /**
     * Returns the EntryType of the DriveEntry.
     *
     * @return type of the DriveEntry.
     */
    public @Nonnull EntryType getType(){
        return type;
    }

    /**
     * Size of the DriveEntry.
     *
     * @return the size of the DriveEntry.
     */
    public long getSize(){
        return size;
    }

    /**
     * Returns the number of children of this DriveEntry.
     *
     * @return the number of children that belongs to this DriveEntry.
     */
    public int getChildCount(){
        return childCount;
    }

    /**
     * Returns the number of FILE entries of this DriveEntry.
     *
     * @return the number of FILES that belongs to this DriveEntry.
     */
    public int getFileCount(){
        return fileCount;
    }

    /**
     * Returns the number of LINK entries of this DriveEntry.
     *
     * @return the number of LINKS that belongs to this DriveEntry.
     */
    public int getLinkCount(){
        return linkCount;
    }

    /**
     * Returns the last modification time of the DriveEntry represented as timestamp.
     *
     * @return the last modification date of the DriveEntry represented as timestamp.
     */
    public long getLastModified(){
        return lastModified;
    }

    /**
     * Returns the readonly information of the DriveEntry.
     *
     * @return true if the DriveEntry is readonly otherwise false.
     */
    public boolean isReadOnly(){
        return readOnly;
    }
}
