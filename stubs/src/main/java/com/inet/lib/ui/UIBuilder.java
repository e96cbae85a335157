// Stand-in for the host platform: builds the description of a settings form (groups of fields and default values) that the
// client renders.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * Builder of a settings form.
 */
public class UIBuilder
{
    private final transient I18nMessages messages;

    private final String prefix;

    private final List<UIGroup> groups = new ArrayList<>();

    private final Map<String, Object> defaultValues = new LinkedHashMap<>();

    /**
     * Creates an empty form.
     */
    public UIBuilder()
    {
        this( null, null );
    }

    /**
     * @param messages the messages of the form, may be null
     * @param prefix the prefix of the message keys, may be null
     */
    public UIBuilder( I18nMessages messages, String prefix )
    {
        this.messages = messages;
        this.prefix = prefix;
    }

    /**
     * @return the messages or null
     */
    public I18nMessages getMessages()
    {
        return messages;
    }

    /**
     * @return the prefix of the message keys or null
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * @return the groups, mutable
     */
    public List<UIGroup> getGroups()
    {
        return groups;
    }

    /**
     * Returns the group with the key; creates and adds it if missing.
     * @param key the key
     * @return the group
     */
    public UIGroup group( String key )
    {
        return group( key, null );
    }

    /**
     * Returns the group with the key; creates and adds it if missing.
     * @param key the key
     * @param label the label of a new group
     * @return the group
     */
    public UIGroup group( String key, String label )
    {
        for( UIGroup group : groups )
        {
            if( group.getKey().equals( key ) )
            {
                return group;
            }
        }
        UIGroup group = new UIGroup( key, label );
        groups.add( group );
        return group;
    }

    /**
     * Sets the default value of a field.
     * @param key the key of the field
     * @param value the value
     */
    public void defaultValue( String key, Object value )
    {
        defaultValues.put( key, value );
    }

    /**
     * Sets the default value of a field.
     * @param property the field
     * @param value the value
     */
    public void defaultValue( UIProperty property, Object value )
    {
        defaultValues.put( property.getKey(), value );
    }

    /**
     * @return the default values, mutable
     */
    public Map<String, Object> getDefaultValues()
    {
        return defaultValues;
    }
}
