// Stand-in for the host platform: the report server's recovery mode (the stand-in host never starts recovery mode).
package com.inet.report;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * Recovery mode of the report server.
 */
public class StandaloneConfiguration implements RecoveryLauncher
{
}
