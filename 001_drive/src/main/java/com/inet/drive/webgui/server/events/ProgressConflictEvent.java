package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;

/**
 * A progress event for working tasks on conflicts
 *
 */
@JsonData
public class ProgressConflictEvent extends ProgressEvent {

    private ConflictEvent conflicts;

    /**
     * @param taskID the progress id
     * @param conflicts the conflicts to send
     */
    public ProgressConflictEvent( String taskID, ConflictEvent conflicts ) {
        // A conflict event carries no progress values: labels are empty, fraction and total are
        // -1, and the state is always conflicts.
        super( taskID, "", "", -1, -1, STATE.conflicts );
        this.conflicts = conflicts;
    }

    /**
     * @return the conflicts
     */
    public ConflictEvent getConflicts() {
        return conflicts;
    }

}
