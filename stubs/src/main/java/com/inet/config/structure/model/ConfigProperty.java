// Stand-in for the host platform: one property (field) of a configuration page with its type, label and value.
package com.inet.config.structure.model;

/**
 * A configuration property.
 */
public class ConfigProperty
{
    private final int    position;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final String placeholder;

    private final String tooltip;

    /**
     * @param position the sort order
     * @param key the key
     * @param type the editor type, e.g. "Text", "Boolean", "KeyLabel"
     * @param label the localized label
     * @param value the current value
     * @param placeholder the placeholder, or null
     * @param tooltip the tooltip, or null
     */
    public ConfigProperty( int position, String key, String type, String label, String value, String placeholder, String tooltip )
    {
        this.position = position;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.placeholder = placeholder;
        this.tooltip = tooltip;
    }

    /**
     * @return the sort order
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the editor type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the placeholder or null
     */
    public String getPlaceholder()
    {
        return placeholder;
    }

    /**
     * @return the tooltip or null
     */
    public String getTooltip()
    {
        return tooltip;
    }
}
