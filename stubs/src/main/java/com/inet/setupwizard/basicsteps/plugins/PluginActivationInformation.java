// Stand-in for the host platform: lets a plug-in ask the setup wizard to activate or remove other plug-ins.
package com.inet.setupwizard.basicsteps.plugins;

import java.util.List;
import java.util.Map;

/**
 * Plug-ins to activate or remove during setup.
 */
public interface PluginActivationInformation
{
    /**
     * @param allPlugins the known plug-ins and whether they are active
     * @return the plug-ins to activate, or null
     */
    List<String> getPluginsToActivate( Map<String, Boolean> allPlugins );

    /**
     * @param allPlugins the known plug-ins and whether they are active
     * @return the plug-ins to remove, or null
     */
    List<String> getPluginsToRemove( Map<String, Boolean> allPlugins );
}
