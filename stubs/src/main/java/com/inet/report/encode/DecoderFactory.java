// Stand-in for the host platform: the report engine's picture decoders (the stand-in engine draws no pictures).
package com.inet.report.encode;

import com.inet.plugin.ServerPluginManager;

/**
 * Picture decoders of the report engine.
 */
public class DecoderFactory
{
    /**
     * Registers the built-in decoders; the stand-in engine has none.
     * @param spm the plugin manager
     */
    public static void registerDefaultDecoders( ServerPluginManager spm )
    {
        // no decoders in the stand-in engine
    }
}
