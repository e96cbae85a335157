// Stand-in for the host platform: the report engine's start-up before the plug-ins register (the stand-in engine needs none).
package com.inet.report;

/**
 * Start-up of the report engine.
 */
public class ReportingBootstrap
{
    /**
     * Initializes the engine; the stand-in has nothing to prepare.
     */
    public static void initialize()
    {
        // nothing to prepare
    }
}
