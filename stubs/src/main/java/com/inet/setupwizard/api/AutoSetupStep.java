// Stand-in for the host platform: a setup step that runs without user input (its configuration is an EmptyStepConfig).
package com.inet.setupwizard.api;

import java.util.Map;

/**
 * A step without configuration. Subclasses override either the EmptyStepConfig or the StepConfiguration variants of
 * execute and getExecutionInfoMessage.
 */
@SuppressWarnings( "rawtypes" )
public abstract class AutoSetupStep extends SetupStep
{
    /**
     * Runs the step; by default it calls the EmptyStepConfig variant.
     * @param config the configuration, an EmptyStepConfig
     * @param additionalData further data of the run
     * @throws StepExecutionException if the step fails
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public void execute( StepConfiguration config, Map additionalData ) throws StepExecutionException
    {
        execute( (EmptyStepConfig)config, (Map<String, String>)additionalData );
    }

    /**
     * Runs the step.
     * @param config the configuration
     * @param additionalData further data of the run
     * @throws StepExecutionException if the step fails
     */
    public void execute( EmptyStepConfig config, Map<String, String> additionalData ) throws StepExecutionException
    {
        throw new UnsupportedOperationException( "execute is not implemented by " + getClass().getName() );
    }

    /**
     * @param config the configuration, an EmptyStepConfig
     * @return the message shown while the step runs; by default from the EmptyStepConfig variant
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( StepConfiguration config )
    {
        return getExecutionInfoMessage( (EmptyStepConfig)config );
    }

    /**
     * @param config the configuration
     * @return the message shown while the step runs
     */
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        return () -> getStepDisplayName();
    }

    @Override
    public StepConfiguration updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, StepConfiguration config,
                                                  StepKey changedStep )
    {
        return config != null ? config : new EmptyStepConfig();
    }
}
