// Stand-in for the host platform: is told when the licence of the host changed.
package com.inet.config;

/**
 * Listens for licence changes.
 */
public interface LicenseListener
{
    /**
     * @param license the current licence
     */
    void licenseChanged( LicenseInfo license );
}
