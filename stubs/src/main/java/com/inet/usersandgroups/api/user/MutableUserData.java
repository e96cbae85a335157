// Stand-in for the host platform: a set of user field values to store for a user account.
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.usersandgroups.api.UserField;

/**
 * Values to write with {@link UserManager#updateUserData}.
 */
public class MutableUserData
{
    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * Sets a value.
     * @param field the field
     * @param value the value, null removes it
     * @param <T> the type of the value
     */
    public <T> void put( UserField<T> field, T value )
    {
        values.put( field, value );
    }

    /**
     * @return the values set so far
     */
    public Map<UserField<?>, Object> getValues()
    {
        return values;
    }
}
