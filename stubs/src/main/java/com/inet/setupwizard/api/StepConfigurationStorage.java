// Stand-in for the host platform: keeps the configuration of each setup step between the wizard's pages.
package com.inet.setupwizard.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configurations of the steps by key.
 */
public class StepConfigurationStorage
{
    private final Map<StepKey, StepConfiguration> configs = new ConcurrentHashMap<>();

    /**
     * @param key the step
     * @return the stored configuration or null
     */
    public StepConfiguration get( StepKey key )
    {
        return configs.get( key );
    }

    /**
     * @param key the step
     * @param config the configuration, null removes it
     */
    public void put( StepKey key, StepConfiguration config )
    {
        if( config == null )
        {
            configs.remove( key );
        }
        else
        {
            configs.put( key, config );
        }
    }
}
