// Stand-in for the host platform: the priorities of the setup steps that other steps order themselves by.
package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Known step priorities.
 */
public class BasicStepPriorities
{
    /**
     * The migration of the old repository into Drive.
     */
    public static final SetupStepPriority DRIVE_REPO_MIGRATION    = new SetupStepPriority( 4500 );

    /**
     * The optimization of the Drive home folders; runs after the repository migration.
     */
    public static final SetupStepPriority DRIVE_HOME_OPTIMIZATION = new SetupStepPriority( 4505 );
}
