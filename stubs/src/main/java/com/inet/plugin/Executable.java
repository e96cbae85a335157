// Stand-in for the host platform: code that the plug-in manager runs when a plug-in is loaded.
package com.inet.plugin;

/**
 * Code to run.
 */
@FunctionalInterface
public interface Executable
{
    /**
     * Runs the code.
     */
    public void execute();
}
