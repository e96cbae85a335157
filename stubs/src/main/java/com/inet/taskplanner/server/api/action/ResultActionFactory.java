// Stand-in for the host platform: a kind of action the task planner runs with a job's result (e.g. "result.savefile").
package com.inet.taskplanner.server.api.action;

/**
 * A result action type.
 */
public interface ResultActionFactory
{
    /**
     * @return the name of the action type
     */
    String getExtensionName();

    /**
     * @return true if the action can be used
     */
    default boolean isAvailable()
    {
        return true;
    }
}
