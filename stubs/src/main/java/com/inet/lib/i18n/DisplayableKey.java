// Stand-in for the host platform: a key with a localized display name (e.g. a choice of a search filter).
package com.inet.lib.i18n;

/**
 * A key with a display name.
 * @param <T> the type of the key
 */
public interface DisplayableKey<T>
{
    /**
     * @return the key
     */
    Comparable<?> getKey();

    /**
     * @return the display name in the current locale
     */
    String getDisplayName();
}
