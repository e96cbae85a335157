// Stand-in for the host platform: the state of one configuration request: edition, locale, current values and the values the user changed.
package com.inet.config.structure.provider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.inet.config.ConfigKey;

/**
 * Settings of a configuration request.
 */
public class ConfigStructureSettings
{
    private final boolean             plus;

    private final Locale              locale;

    private final Map<String, String> current;

    private final Map<String, String> changed;

    /**
     * @param plus true for the edition with all components
     * @param locale the locale of the user
     * @param current the current values by key
     * @param changed the changed values by key
     */
    public ConfigStructureSettings( boolean plus, Locale locale, Map<String, String> current, Map<String, String> changed )
    {
        this.plus = plus;
        this.locale = locale == null ? Locale.ROOT : locale;
        this.current = current == null ? new HashMap<>() : new HashMap<>( current );
        this.changed = changed == null ? new HashMap<>() : new HashMap<>( changed );
    }

    /**
     * @return true for the edition with all components
     */
    public boolean isPlus()
    {
        return plus;
    }

    /**
     * @return the locale of the user
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * @param key the configuration key
     * @return the changed value, else the current value, or null
     */
    public String getCurrentValue( ConfigKey key )
    {
        String value = changed.get( key.getKey() );
        return value != null ? value : current.get( key.getKey() );
    }

    /**
     * @param key the configuration key
     * @param type the type of the value: String, Boolean, Integer or Long
     * @param <T> the type
     * @return the changed value, or null if the user did not change it
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> type )
    {
        String value = changed.get( key.getKey() );
        if( value == null )
        {
            return null;
        }
        Object result;
        if( type == Boolean.class )
        {
            result = Boolean.valueOf( value );
        }
        else if( type == Integer.class )
        {
            result = Integer.valueOf( value );
        }
        else if( type == Long.class )
        {
            result = Long.valueOf( value );
        }
        else
        {
            result = value;
        }
        return type.cast( result );
    }

    /**
     * @param key the name of a configuration key or of a setting of the dialog
     * @return the changed value, else the current value, or null
     */
    public String getValue( String key )
    {
        String value = changed.get( key );
        return value != null ? value : current.get( key );
    }

    /**
     * @param key the configuration key
     * @return the changed value, else the current value, or null
     */
    public String getValue( ConfigKey key )
    {
        return getCurrentValue( key );
    }
}
