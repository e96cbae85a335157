// Stand-in for the host platform: a plug-in that can be the core of the server. The start calls preInit before registerHelp.
package com.inet.plugin;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * A core server plug-in.
 */
public interface CoreServerPlugin extends ServerPlugin
{
    /**
     * Called by the start before the other plug-in steps.
     * @param description the description of this plug-in
     */
    default void preInit( ServerPluginDescription description )
    {
    }

    /**
     * @return what runs in recovery mode
     */
    RecoveryLauncher getRecoveryLauncher();
}
