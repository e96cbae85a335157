package com.inet.drive.webgui.server.events;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * The basics for progress event, to actualize a progress indicator;<br>
 * 
 *
 */
@JsonData
public class ProgressEvent {

    /**
     * The states for a progress event
     */
    @InternalApi
    public enum STATE {
        /**
         * Start of progress
         */
        started,
        /**
         * Progress running
         */
        running,
        /**
         * End of progress
         */
        finished,
        /**
         * Progress was canceled
         */
        canceled,
        /**
         * Operation encountered conflicts which require resolution
         */
        conflicts,
        /**
         * Progress stopped with errors
         */
        error;
    }

    /**
     * Every constructor overwrites this default with the state it is given.
     */
    private STATE state = STATE.started;

    private String headingLabel;

    private String progressLabel;

    private String progressBarLabel;

    /**
     * fraction counts progress out of total. Neither value is range-checked, so -1 is passed
     * through as it is.
     */
    private int fraction;

    private int total;

    private String identifier;

    /**
     * The progress event to show operation progress to a user
     * 
     * @param taskID a unique task id
     * @param progressLabel	the label for the progress
     * @param progressBarLabel the label for the bar
     * @param fraction the value count
     * @param total the total count
     * @param state the actual state of the progress
     */
    public ProgressEvent( String taskID, String progressLabel, String progressBarLabel, int fraction,
            int total, STATE state ) {
        this.progressLabel = progressLabel;
        this.progressBarLabel = progressBarLabel;
        this.fraction = fraction;
        this.total = total;
        this.state = state;
        // The task ID is stored as identifier; getTaskID and getIdentifier return the same value.
        this.identifier = taskID;
    }

    /**
     * @return the task ID
     * 
     */
    public String getTaskID() {
        return getIdentifier();
    }

    /**
     * The state of a progress
     * 
     * @return a state describing element
     * 
     * @see STATE
     */
    public STATE getState() {
        return state;
    }

    /**
     * 
     * @return the actual progress value
     */
    public int getFraction() {
        return fraction;
    }

    /**
     * 
     * @return the label for the progress or null
     */
    public String getProgressLabel() {
        return progressLabel;
    }

    @Override
    public String toString() {
        // Gives for example "running, Copying, 3 of 10"; a null label prints as "null".
        return state+", "+progressLabel+", "+fraction+ " of " +getTotal();
    }

    /**
     * 
     * @return the maximum amount
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return the progress bar label
     * 
     */
    public String getProgressBarLabel() {
        return progressBarLabel;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

}
