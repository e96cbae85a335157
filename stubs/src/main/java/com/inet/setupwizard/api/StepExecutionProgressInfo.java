// Stand-in for the host platform: the progress of a running setup step, with a message.
package com.inet.setupwizard.api;

/**
 * Progress of a step.
 */
public class StepExecutionProgressInfo
{
    private int                    progress;

    private final InfoMessageGetter message;

    /**
     * @param progress the progress 0..100
     * @param message the message
     */
    public StepExecutionProgressInfo( int progress, InfoMessageGetter message )
    {
        this.progress = progress;
        this.message = message;
    }

    /**
     * @param progress the progress 0..100
     */
    public void setProgressAsPercentage( int progress )
    {
        this.progress = progress;
    }

    /**
     * @return the progress 0..100
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * @return the message
     */
    public InfoMessageGetter getMessage()
    {
        return message;
    }
}
