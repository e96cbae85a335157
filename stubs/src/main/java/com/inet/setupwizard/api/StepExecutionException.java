// Stand-in for the host platform: a setup step failed.
package com.inet.setupwizard.api;

/**
 * Execution of a step failed.
 */
public class StepExecutionException extends Exception
{
    /**
     * @param message the message
     */
    public StepExecutionException( String message )
    {
        super( message );
    }

    /**
     * @param cause the cause
     */
    public StepExecutionException( Throwable cause )
    {
        super( cause );
    }
}
