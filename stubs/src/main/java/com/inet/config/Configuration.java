// Stand-in for the host platform: the current configuration: values set with put (in memory), otherwise the
// Java system property of the key, otherwise the key's default.
package com.inet.config;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of configuration values.
 */
public class Configuration
{
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    /**
     * @param key the key name
     * @return the value, or null if it is not set
     */
    @Nullable
    public String get( @Nonnull String key )
    {
        String value = values.get( key );
        return value != null ? value : HostSettings.get( key, null );
    }

    /**
     * @param key the key
     * @param defaultValue the value if the key has none
     * @return the value or the default
     */
    public String get( @Nonnull String key, @Nullable String defaultValue )
    {
        String value = get( key );
        return value != null ? value : defaultValue;
    }

    /**
     * Sets a value and tells the ConfigValues of the key.
     * @param key the key name
     * @param value the value, null to remove it
     */
    public void put( @Nonnull String key, @Nullable String value )
    {
        if( value == null )
        {
            values.remove( key );
        }
        else
        {
            values.put( key, value );
        }
        ConfigValue.changed( key, get( key ) );
    }
}
