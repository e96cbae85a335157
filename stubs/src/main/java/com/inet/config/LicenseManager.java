// Stand-in for the host platform: keeps the listeners of the host's licence and calls them whenever the licence
// changes (fireLicenseChanged). Adding a listener is no change, so it calls nothing.
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * The licence manager.
 */
public final class LicenseManager
{
    private static final LicenseManager INSTANCE  = new LicenseManager();

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    private volatile LicenseInfo        current   = new LicenseInfo();

    private LicenseManager()
    {
    }

    /**
     * @return the manager
     */
    @Nonnull
    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds a listener, which hears the next licence change.
     * @param listener the listener
     */
    public void addLicenseListener( @Nonnull LicenseListener listener )
    {
        listeners.add( listener );
    }

    /**
     * @return the current licence
     */
    @Nonnull
    public LicenseInfo getLicenseInfo()
    {
        return current;
    }

    /**
     * Announces a licence change to all listeners (called by the host).
     * @param license the new licence
     */
    public void fireLicenseChanged( @Nonnull LicenseInfo license )
    {
        current = license;
        for( LicenseListener listener : listeners )
        {
            listener.licenseChanged( license );
        }
    }
}
