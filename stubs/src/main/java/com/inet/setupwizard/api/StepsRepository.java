// Stand-in for the host platform: the registered setup steps; runs the pending ones in priority order, each with its configuration.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.inet.shared.utils.Version;

/**
 * All steps of a setup run.
 */
public class StepsRepository
{
    private final List<SetupStep<?>> steps;

    private final Function<SetupStep<?>, Version> lastMigratedVersion;

    /**
     * @param steps the registered steps
     * @param lastMigratedVersion gives for a step the version of its plug-in that the last setup run migrated, or null for a first run
     */
    @SuppressWarnings( "rawtypes" )
    public StepsRepository( List<? extends SetupStep> steps, Function<SetupStep<?>, Version> lastMigratedVersion )
    {
        this.steps = new ArrayList<>();
        for( SetupStep step : steps )
        {
            this.steps.add( step );
        }
        this.lastMigratedVersion = lastMigratedVersion;
        this.steps.sort( Comparator.comparing( SetupStep::getPriority ) );
    }

    /**
     * @return the steps in priority order
     */
    public List<SetupStep<?>> getSteps()
    {
        return new ArrayList<>( steps );
    }

    /**
     * Runs every pending step in priority order; a step with a migration version only while the version of its plug-in that
     * the last run migrated is below it. Each step first gets its configuration through updateConfiguration;
     * the result is stored in the storage and passed to execute.
     * @param storage the configurations of the steps
     * @param additionalData further data of the run, e.g. the previous versions of the plug-ins
     * @param listener receives the progress, may be null
     * @return the keys of the steps that ran
     * @throws StepExecutionException if a step fails; later steps do not run
     */
    public List<StepKey> runPendingSteps( StepConfigurationStorage storage, Map<String, String> additionalData,
                                          StepExecutionProgressListener listener )
        throws StepExecutionException
    {
        List<StepKey> executed = new ArrayList<>();
        for( SetupStep<?> step : steps )
        {
            step.lastMigratedVersion = lastMigratedVersion.apply( step );
            step.progressListener = listener;
            // a step with a migration version applies only while the last migrated version is below it
            Version migration = step.getMigrationVersion();
            Version last = step.getLastMigratedVersionOfThisPlugin();
            boolean applies = migration == null || last == null || !last.isHigherOrEquals( migration );
            if( applies && step.hasPendingTasks() )
            {
                run( step, storage, additionalData );
                executed.add( step.stepKey() );
            }
        }
        return executed;
    }

    private <C extends StepConfiguration> void run( SetupStep<C> step, StepConfigurationStorage storage, Map<String, String> additionalData )
        throws StepExecutionException
    {
        @SuppressWarnings( "unchecked" )
        C stored = (C)storage.get( step.stepKey() );
        C config = step.updateConfiguration( storage, this, stored, null );
        storage.put( step.stepKey(), config );
        SetupLogger.LOGGER.info( "Running setup step " + step.stepKey().key() );
        step.execute( config, additionalData );
    }
}
