// Stand-in for the host platform: prepares the report engine's rich HTML text layout (the stand-in layout needs no preparation).
package com.inet.report.layout.richhtml;

/**
 * Preparation of the rich HTML text layout.
 */
public class RichHtmlSetup
{
    /**
     * Prepares the rich HTML layout once; later calls do nothing. The stand-in has nothing to prepare.
     */
    public static void ensureInitialized()
    {
        // nothing to prepare
    }
}
