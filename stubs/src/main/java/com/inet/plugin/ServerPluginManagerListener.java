// Stand-in for the host platform: listener that the host calls when a veto (start-up blocker) finished; null means the start finished.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Listener for the plug-in manager.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called when a veto finished.
     * @param type the finished veto or null after the start of the server
     */
    public void vetoFinished( VetoType type );
}
