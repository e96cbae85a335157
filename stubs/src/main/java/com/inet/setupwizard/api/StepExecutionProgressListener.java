// Stand-in for the host platform: receives the progress of a running setup step.
package com.inet.setupwizard.api;

/**
 * Receives progress updates.
 */
@FunctionalInterface
public interface StepExecutionProgressListener
{
    /**
     * @param info the current progress
     */
    void progressInfoUpdated( StepExecutionProgressInfo info );
}
