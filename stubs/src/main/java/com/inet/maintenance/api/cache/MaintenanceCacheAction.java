// Stand-in for the host platform: an action on the maintenance cache page (a key, a default on/off state, an execute method).
package com.inet.maintenance.api.cache;

import com.inet.http.ClientMessageException;

/**
 * An action the administrator can run on the cache page.
 */
public abstract class MaintenanceCacheAction
{
    private final String key;

    private boolean      defaultState;

    /**
     * @param key the key of the action
     */
    protected MaintenanceCacheAction( String key )
    {
        this.key = key;
    }

    /**
     * @return the key of the action
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Refreshes the state before the page shows it.
     */
    public void updateAction()
    {
        // nothing to update by default
    }

    /**
     * Runs the action.
     * @return the message for the user
     * @throws ClientMessageException a message for the user
     */
    public abstract String executeAction() throws ClientMessageException;

    /**
     * @param defaultState true if the action is preselected
     */
    public void setDefaultState( boolean defaultState )
    {
        this.defaultState = defaultState;
    }

    /**
     * @return true if the action is preselected
     */
    public boolean getDefaultState()
    {
        return defaultState;
    }

    /**
     * @return the message shown after the action was started
     */
    public String getDefaultExecuteActionMessage()
    {
        return "Action " + key + " started.";
    }
}
