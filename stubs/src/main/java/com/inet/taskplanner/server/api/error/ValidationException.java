// Stand-in for the host platform: the task planner's error for an invalid setting of a job.
package com.inet.taskplanner.server.api.error;

/**
 * A setting of a task is not valid.
 */
public class ValidationException extends Exception
{
    /**
     * @param message the message for the user
     */
    public ValidationException( String message )
    {
        super( message );
    }
}
