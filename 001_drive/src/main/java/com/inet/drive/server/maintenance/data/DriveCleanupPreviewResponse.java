package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * One page of the preview list.
 */
@JsonData
public class DriveCleanupPreviewResponse {

    private List<DriveHomeFolderInfo> homeFolders = null;

    private int previewCounter = 0;

    private boolean reset = false;

    /**
     * Total number of matching home folders before paging, so it can exceed the size of
     * homeFolders.
     */
    private int displayedCount = 0;

    /**
     * Constructor for a preview response <br>
     *
     * @param homeFolders home folders of the requested block
     * @param reset set to reset preview <br>
     * @param previewCounter number of selected entries
     * @param displayedCount total number of found home folders
     */
    public DriveCleanupPreviewResponse( List<DriveHomeFolderInfo> homeFolders, boolean reset, int previewCounter,
                                       int displayedCount )
    {
        this.homeFolders = homeFolders;
        // reset and previewCounter are copied from the request as they came.
        this.reset = reset;
        this.previewCounter = previewCounter;
        this.displayedCount = displayedCount;
    }
}
