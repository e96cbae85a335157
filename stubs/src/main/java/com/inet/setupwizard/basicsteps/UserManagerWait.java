// Stand-in for the host platform: lets a setup step wait until the user manager is ready; the stand-in user manager is ready at once.
package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionProgressListener;

/**
 * Waits for the user manager.
 */
public class UserManagerWait
{
    /**
     * Returns when the user manager may be used. The stand-in host starts its user manager before any step runs.
     * @param listener the progress listener of the step
     * @param step the waiting step
     */
    public static void waitForUserManagerVeto( StepExecutionProgressListener listener, SetupStep<?> step )
    {
        // the stand-in user manager is ready before the setup steps run
    }
}
