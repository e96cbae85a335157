// Stand-in for the host platform: builds key -> display name maps of DisplayableKeys, cached per owner and locale.
package com.inet.lib.i18n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.http.servlet.ClientLocale;

/**
 * Cached maps of display names.
 */
public final class DisplayableMapCache
{
    private static final Map<List<Object>, Map<?, String>> CACHE = new ConcurrentHashMap<>();

    private DisplayableMapCache()
    {
    }

    /**
     * Returns the map key -> display name of the first count keys, in the locale of the current request.
     * @param cacheKey identifies the map in the cache
     * @param keys the keys
     * @param count how many keys to use
     * @param <T> the type of the keys
     * @return an unmodifiable map in the order of the keys
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    public static <T> Map<T, String> getMap( @Nonnull Object cacheKey, @Nonnull DisplayableKey<T>[] keys, int count )
    {
        Locale locale = ClientLocale.getThreadLocale();
        return (Map<T, String>)CACHE.computeIfAbsent( List.of( new IdentityKey( cacheKey ), locale ), k -> {
            Map<T, String> map = new LinkedHashMap<>();
            for( int i = 0; i < count && i < keys.length; i++ )
            {
                map.put( (T)keys[i].getKey(), keys[i].getDisplayName() );
            }
            return Collections.unmodifiableMap( map );
        } );
    }

    /**
     * Compares the wrapped object by identity.
     */
    private static final class IdentityKey
    {
        private final Object object;

        private IdentityKey( Object object )
        {
            this.object = object;
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof IdentityKey && ((IdentityKey)obj).object == object;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode( object );
        }
    }
}
