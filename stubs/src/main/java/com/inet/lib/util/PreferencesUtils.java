// Stand-in for the host platform: access to the user preferences of the application (the JDK preferences).
package com.inet.lib.util;

import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Access to the preferences of the application.
 */
public final class PreferencesUtils
{
    private PreferencesUtils()
    {
    }

    /**
     * @return the root node of the user preferences
     */
    @Nonnull
    public static Preferences userRoot()
    {
        return Preferences.userRoot();
    }
}
