// Stand-in for the host platform: describes the current licence of the host. The stand-in host never has a key.
package com.inet.config;

/**
 * The current licence.
 */
public class LicenseInfo
{
    /**
     * @return true if a licence key is installed (never on this host)
     */
    public boolean hasKey()
    {
        return false;
    }
}
