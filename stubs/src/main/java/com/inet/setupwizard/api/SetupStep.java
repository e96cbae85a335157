// Stand-in for the host platform: a step of the setup wizard; the host runs the pending steps in priority order, each with its configuration.
package com.inet.setupwizard.api;

import java.util.Map;

import com.inet.shared.utils.Version;

/**
 * A step of the setup wizard.
 * @param <C> the configuration type
 */
public abstract class SetupStep<C extends StepConfiguration>
{
    Version                               lastMigratedVersion;

    StepExecutionProgressListener         progressListener;

    /**
     * @return the unique key of the step
     */
    public abstract StepKey stepKey();

    /**
     * @return the localized name
     */
    public abstract String getStepDisplayName();

    /**
     * @return true if the step has work to do
     */
    public abstract boolean hasPendingTasks();

    /**
     * Runs the step.
     * @param config the configuration
     * @param additionalData further data of the run, e.g. the previous versions of the plug-ins
     * @throws StepExecutionException if the step fails
     */
    public abstract void execute( C config, Map<String, String> additionalData ) throws StepExecutionException;

    /**
     * @return the priority; lower runs first
     */
    public abstract SetupStepPriority getPriority();

    /**
     * @param config the configuration
     * @return the message shown while the step runs
     */
    public abstract InfoMessageGetter getExecutionInfoMessage( C config );

    /**
     * @param config the configuration
     * @return true if the step cannot be undone
     */
    public boolean willPerformIrreversibleMigration( C config )
    {
        return false;
    }

    /**
     * @param config the configuration
     * @return true if the server must restart after the step
     */
    public boolean doesRequireToRestartServerAfterExecution( C config )
    {
        return false;
    }

    /**
     * Creates or updates the configuration before the step is shown or run.
     * @param storage the stored configurations
     * @param repository all steps
     * @param config the current configuration, or null
     * @param changedStep the step whose configuration changed, or null
     * @return the configuration to use
     */
    public C updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, C config, StepKey changedStep )
    {
        return config;
    }

    /**
     * @return the version of this plug-in that the last setup run migrated, or null if there was none
     */
    public Version getLastMigratedVersionOfThisPlugin()
    {
        return lastMigratedVersion;
    }

    /**
     * @return the version from which on the step is needed, or null
     */
    public Version getMigrationVersion()
    {
        return null;
    }

    /**
     * @return the listener for the progress of the running step
     */
    public StepExecutionProgressListener getStepExecutionProgressListener()
    {
        StepExecutionProgressListener listener = progressListener;
        return listener != null ? listener : info -> SetupLogger.LOGGER.debug( stepKey().key() + ": " + info.getProgress() + "%" );
    }
}
