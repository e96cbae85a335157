package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;

/**
 * A event which should fire a progress start and possible other interaction before the progress starts
 *
 */
@JsonData
public class ProgressStartEvent extends ProgressEvent {

    private String title;

    private String headingLabel;

    private String startPollingID;

    /**
     * @param taskID an internal ID of the progress task for other interactions; may be null for server side operations
     * @param title the title for the interaction or progress window
     * @param headingLabel a label for the content of the window
     * @param progressLabel a label for the current progress within the window
     * @param progressBarLabel the label for the progress bar
     * @param total the max value for the window
     * @param startPollingID an optional start polling ID, to bind another caller to the progress
     */
    public ProgressStartEvent( String taskID, String title, String headingLabel, String progressLabel,
                               String progressBarLabel, int total, String startPollingID ) {
        // A new start event always begins at fraction 0 with state started.
        super( taskID, progressLabel, progressBarLabel, 0, total, ProgressEvent.STATE.started );
        this.title = title;
        this.headingLabel = headingLabel;
        this.startPollingID = startPollingID;
    }

    /**
     * Provide a progress start event together with a window title
     *
     * @param source the progress
     * @param title the window title
     * @param headingLabel the label to show before the progress bar
     */
    public ProgressStartEvent(ProgressEvent source, String title, String headingLabel) {
        // Keeps the source's fraction and state instead of resetting them to 0 and started;
        // startPollingID stays null.
        super(source.getIdentifier(), source.getProgressLabel(), source.getProgressBarLabel(), source.getFraction(), source.getTotal(), source.getState());
        this.title = title;
        this.headingLabel = headingLabel;
    }
}
