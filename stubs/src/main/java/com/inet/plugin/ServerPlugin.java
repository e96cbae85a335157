// Stand-in for the host platform: the interface of a server plug-in. The start calls registerHelp, registerExtension and init in this order.
package com.inet.plugin;

/**
 * A server plug-in.
 */
public interface ServerPlugin
{
    /**
     * Registers the help pages of the plug-in.
     * @param container the help container
     */
    public default void registerHelp( HelpProviderContainer container )
    {
    }

    /**
     * Registers the extensions of the plug-in.
     * @param spm the plug-in manager
     */
    public void registerExtension( ServerPluginManager spm );

    /**
     * Initializes the plug-in after all plug-ins registered their extensions.
     * @param spm the plug-in manager
     */
    public void init( ServerPluginManager spm );

    /**
     * Resets the plug-in.
     */
    public default void reset()
    {
    }

    /**
     * Restarts the plug-in.
     */
    public default void restart()
    {
    }
}
