// Stand-in for the host platform: one field of a settings form (type of the client control, key, label, tooltip, condition).
package com.inet.lib.ui;

/**
 * A field of a settings form.
 */
public class UIProperty
{
    private String type;

    private String key;

    private String label;

    private String tooltip;

    private UICondition visibleWhen;

    /**
     * @param type the type of the client control
     * @param key the key of the value in the settings
     * @param label the label
     * @param tooltip the tooltip
     */
    public UIProperty( String type, String key, String label, String tooltip )
    {
        this.type = type;
        this.key = key;
        this.label = label;
        this.tooltip = tooltip;
    }

    /**
     * @return the type of the client control
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the key of the value in the settings
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the tooltip
     */
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * Shows the field only if the condition holds.
     * @param key the key of the compared setting
     * @param operator the operator
     * @param value the compared value
     * @return the condition, to add more terms
     */
    public UICondition visibleWhen( String key, UIConditionOperator operator, Object value )
    {
        visibleWhen = new UICondition( key, operator, value );
        return visibleWhen;
    }

    /**
     * @return the condition or null
     */
    public UICondition getVisibleWhen()
    {
        return visibleWhen;
    }
}
