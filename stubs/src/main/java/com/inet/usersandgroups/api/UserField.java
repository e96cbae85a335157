// Stand-in for the host platform: a named value stored per user account (kept in the users file as
// user.<name>.field.<key>).
package com.inet.usersandgroups.api;

import com.inet.plugin.NamedExtension;

/**
 * A per-user value with a unique key.
 * @param <T> the type of the value (stored as text)
 */
public class UserField<T> implements NamedExtension
{
    private final String key;

    /**
     * @param key the unique key of the field
     */
    public UserField( String key )
    {
        this.key = key;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    @Override
    public String getExtensionName()
    {
        return key;
    }

    /**
     * @return whether changes of the value are logged (the stand-in logs nothing)
     */
    public boolean isValueChangeLoggable()
    {
        return true;
    }

    /**
     * Converts the stored text into the value; the stand-in stores text values.
     * @param text the stored text or null
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public T fromText( String text )
    {
        return (T)text;
    }

    /**
     * Converts the value into the stored text.
     * @param value the value or null
     * @return the text or null
     */
    public String toText( T value )
    {
        return value == null ? null : value.toString();
    }
}
