package com.inet.drive.server.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Progress snapshot of the running or finished deletion.
 */
@JsonData
public class DriveCleanupPollResponse {

    private int toDeleteTotal;

    private int deleted;

    private int failed;

    private int errorCount;

    /**
     * Stays null, and startIndex stays 0, unless the poll handler finds errors past the requested
     * start index.
     */
    private List<String> errors;

    private int startIndex;

    private boolean done;

    /**
     * Constructor to create response for ongoing deletion
     *
     * @param toDeleteTotal total number of entries to delete
     * @param deleted number of entries that has been deleted
     * @param failed number of entries that failed to delete
     * @param done has the deletion been completed
     */
    public DriveCleanupPollResponse( int toDeleteTotal, int deleted, int failed, boolean done )
    {
        // The three counters are read separately, so they may come from slightly different moments
        // of the deletion.
        this.toDeleteTotal = toDeleteTotal;
        this.deleted = deleted;
        this.failed = failed;
        // True once no deletion is running any more.
        this.done = done;
    }

    /**
     * Sets the list of error messages for entry delete failures.
     *
     * @param errors error message list
     */
    public void setErrors( List<String> errors )
    {
        this.errors = errors;
    }

    /**
     * Sets the index from which the error messages are shown
     *
     * @param startIndex starting point to display error message list
     */
    public void setStartIndex( int startIndex )
    {
        this.startIndex = startIndex;
    }
}
