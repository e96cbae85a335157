// Stand-in for the host platform: finds the font cache of the server (one per JVM here).
package com.inet.font.cache;

import javax.annotation.Nonnull;

/**
 * Finds the font cache.
 */
public class FontCacheLocator
{
    private static final FontCacheLocator INSTANCE = new FontCacheLocator();

    private final FontCache cache = new FontCache();

    /**
     * @return the locator
     */
    @Nonnull
    public static FontCacheLocator get()
    {
        return INSTANCE;
    }

    /**
     * @return the font cache
     */
    @Nonnull
    public FontCache getFontCache()
    {
        return cache;
    }
}
