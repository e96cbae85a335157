// Stand-in for the host platform: what a core plug-in starts when the host runs in recovery mode (the stand-in host never does).
package com.inet.config.recovery;

/**
 * The recovery mode of a core plug-in.
 */
public interface RecoveryLauncher
{
}
