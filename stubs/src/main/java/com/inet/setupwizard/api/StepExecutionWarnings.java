// Stand-in for the host platform: collects the warnings and notes that setup steps report while they run (shown after the run).
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Warnings of the current setup run.
 */
public class StepExecutionWarnings
{
    private static final StepExecutionWarnings INSTANCE = new StepExecutionWarnings();

    private final List<String>                 errors   = new ArrayList<>();

    private final List<String>                 infos    = new ArrayList<>();

    /**
     * @return the warnings of the current run
     */
    public static StepExecutionWarnings get()
    {
        return INSTANCE;
    }

    /**
     * @param message an error to report
     */
    public synchronized void error( InfoMessageGetter message )
    {
        errors.add( message.getMessage() );
        SetupLogger.LOGGER.error( message.getMessage() );
    }

    /**
     * @param message a note to report
     */
    public synchronized void info( InfoMessageGetter message )
    {
        infos.add( message.getMessage() );
        SetupLogger.LOGGER.info( message.getMessage() );
    }

    /**
     * @return the reported errors
     */
    public synchronized List<String> getErrors()
    {
        return new ArrayList<>( errors );
    }

    /**
     * @return the reported notes
     */
    public synchronized List<String> getInfos()
    {
        return new ArrayList<>( infos );
    }
}
