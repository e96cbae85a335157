// Stand-in for the host platform: checks the licence key. This host has no licence key, so no feature is ever
// licensed.
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Licence key checks.
 */
public final class ConfigKeyParser
{
    private ConfigKeyParser()
    {
    }

    /**
     * @param feature the feature name, e.g. "drive"
     * @return always false: the stand-in host has no licence key
     */
    public static boolean hasValidLicenseFor( @Nonnull String feature )
    {
        return false;
    }
}
