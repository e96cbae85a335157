package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;

/**
 * A finished progress event
 *
 */
@JsonData
public class ProgressDoneEvent extends ProgressEvent {

    private int files;

    private int folders;

    /**
     * @param taskID the operation id
     * @param progressLabel the label for the progress
     * @param progressBarLabel the label for the progress bar
     * @param fraction the progress value
     * @param total the total value
     * @param files contained files
     * @param folders contained folders
     * @param state the progress state
     */
    public ProgressDoneEvent( String taskID, String progressLabel, String progressBarLabel, int fraction, int total,
                              int files, int folders, STATE state ) {
        // The state is taken from the caller and is not forced to finished. files and folders are
        // set once and have no getters.
        super( taskID, progressLabel, progressBarLabel, fraction, total, state );
        this.files = files;
        this.folders = folders;
    }

}
