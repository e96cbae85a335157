package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Row of the preview list.
 */
@JsonData
public class DriveHomeFolderInfo {

    /**
     * Holds the entry path the home folder was found under.
     */
    private String folderID = "";

    /**
     * Null when the entry has no home folder owner metadata.
     */
    private GUID ownerID = null;

    /**
     * -1 when there is no owner.
     */
    private long size = -1;

    /**
     * Creates a HomeFolderInfo.
     *
     * @param folderID the folder ID
     * @param ownerID the owner ID
     * @param size the folder size
     */
    public DriveHomeFolderInfo( @Nonnull String folderID, @Nullable GUID ownerID, long size )
    {
        this.folderID = folderID;
        this.ownerID = ownerID;
        this.size = size;
    }

}
