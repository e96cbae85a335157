// Stand-in for the host platform: announces the licence of the host to listeners: once to each new listener when it
// is added (so that every listener knows the current state), and again whenever the host calls fireLicenseChanged.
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
     * Adds a listener and tells it the current licence at once.
     * @param listener the listener
     */
    public void addLicenseListener( @Nonnull LicenseListener listener )
    {
        listeners.add( listener );
        listener.licenseChanged( current );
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
