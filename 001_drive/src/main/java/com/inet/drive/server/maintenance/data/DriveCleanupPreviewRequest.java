package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

/**
 * Paging request for the preview; the defaults ask for the first 50 of all home folders.
 */
@JsonData
public class DriveCleanupPreviewRequest {

    private int offset = 0;

    private int blockSize = 50;

    /**
     * previewCounter and reset are not used for the query; the handler echoes them back unchanged.
     */
    private int previewCounter = 0;

    private boolean reset = false;

    /**
     * False lists every home folder, true only those whose owner cannot be found.
     */
    private boolean abandonedOnly = false;

    /**
     * @return entry list first entry index <br>
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * @return get the number of entries to display <br>
     */
    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * @return previewCounter number of selected entries
     */
    public int getPreviewCounter()
    {
        return previewCounter;
    }

    /**
     * @return true if the preview should be reset <br>
     */
    public boolean isReset()
    {
        return reset;
    }

    /**
     * Return true if the call should display only abandoned home folders, false otherwise.
     *
     * @return true, if only abandoned home folders should be displayed
     */
    public boolean isAbandonedOnly()
    {
        return abandonedOnly;
    }
}
