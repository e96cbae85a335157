// Stand-in for the host platform: the typed value of a configuration key, read from the current configuration
// (Java system properties, see Configuration) with the key's default. setValue is called with the current value when a
// ConfigValue is created and again when the value changes; the values are kept for that.
package com.inet.config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The typed value of a configuration key.
 * @param <T> the value type (Boolean, Integer, Double or String)
 */
public class ConfigValue<T>
{
    private static final List<ConfigValue<?>> VALUES = new ArrayList<>();

    private final ConfigKey                  key;

    /**
     * @param key the key
     */
    public ConfigValue( @Nonnull ConfigKey key )
    {
        this.key = key;
        synchronized( VALUES )
        {
            VALUES.add( this );
        }
        setValue( current() );
    }

    /**
     * @return the key
     */
    @Nonnull
    public ConfigKey getKey()
    {
        return key;
    }

    /**
     * @return the current value, converted to the key's type; the default if it is not set
     */
    @SuppressWarnings( "unchecked" )
    public T get()
    {
        return (T)convert( current() );
    }

    /**
     * @return the current value as text; the default if it is not set
     */
    private String current()
    {
        String text = ConfigurationManager.getInstance().getCurrent().get( key.getKey() );
        return text == null ? key.getDefault() : text;
    }

    private Object convert( @Nullable String text )
    {
        Class<?> type = key.getType();
        if( type == Boolean.class )
        {
            return text != null && Boolean.parseBoolean( text.trim() );
        }
        if( type == Integer.class )
        {
            try
            {
                return text == null ? null : Integer.valueOf( text.trim() );
            }
            catch( NumberFormatException e )
            {
                return key.getDefault() == null ? null : Integer.valueOf( key.getDefault() );
            }
        }
        if( type == Double.class )
        {
            try
            {
                return text == null ? null : Double.valueOf( text.trim() );
            }
            catch( NumberFormatException e )
            {
                return key.getDefault() == null ? null : Double.valueOf( key.getDefault() );
            }
        }
        return text;
    }

    /**
     * Called when the value of the key changed in the configuration.
     * @param value the new value as text
     * @throws IllegalArgumentException if the value is not valid
     */
    protected void setValue( @Nullable String value ) throws IllegalArgumentException
    {
        // the value itself is always read from the configuration
    }

    /**
     * Tells all ConfigValues of a key about a new value.
     */
    static void changed( String keyName, String value )
    {
        List<ConfigValue<?>> targets = new ArrayList<>();
        synchronized( VALUES )
        {
            for( ConfigValue<?> configValue : VALUES )
            {
                if( configValue.key.getKey().equals( keyName ) )
                {
                    targets.add( configValue );
                }
            }
        }
        for( ConfigValue<?> target : targets )
        {
            target.setValue( value );
        }
    }
}
