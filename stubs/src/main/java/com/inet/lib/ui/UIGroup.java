// Stand-in for the host platform: a group of fields in a settings form; its factories add fields to the group.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

import com.inet.field.SelectOption;

/**
 * A group of a settings form.
 */
public class UIGroup
{
    /**
     * Adds check boxes.
     */
    public class Checkbox
    {
        /**
         * @param key the key of the value
         * @param label the label
         * @return the field
         */
        public UIProperty create( String key, String label )
        {
            return add( new UIProperty( "checkbox", key, label, null ) );
        }
    }

    /**
     * Adds input fields.
     */
    public class Input
    {
        /**
         * @param key the key of the value
         * @return the field
         */
        public UIProperty fixedNumber( String key )
        {
            return fixedNumber( key, null, null, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip
         * @param placeholder the placeholder
         * @return the field
         */
        public UIProperty fixedNumber( String key, String label, String tooltip, String placeholder )
        {
            return add( new UIInputProperty( "fixednumber", key, label, tooltip, placeholder ) );
        }
    }

    /**
     * Adds selections.
     */
    public class Select
    {
        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip
         * @param options the options
         * @return the field
         */
        public UIProperty options( String key, String label, String tooltip, List<SelectOption> options )
        {
            return add( new UISelectProperty( key, label, tooltip, options ) );
        }

        /**
         * Options whose labels are their values.
         * @param key the key of the value
         * @param values the values
         * @return the field
         */
        public UIProperty optionsFromKeys( String key, List<String> values )
        {
            List<SelectOption> options = new ArrayList<>();
            for( String value : values )
            {
                options.add( new SelectOption( value, value ) );
            }
            return options( key, null, null, options );
        }
    }

    /**
     * Adds choosers.
     */
    public class Chooser
    {
        /**
         * @param key the key of the value
         * @param label the label
         * @param fileSystems the names of the file systems
         * @param options what may be chosen
         * @return the field
         */
        public UIFileProperty file( String key, String label, List<String> fileSystems, UIFileProperty.Option... options )
        {
            return file( key, label, null, null, null, fileSystems, options );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip
         * @param placeholder the placeholder
         * @param defaultPath the start folder
         * @param fileSystems the names of the file systems
         * @param options what may be chosen
         * @return the field
         */
        public UIFileProperty file( String key, String label, String tooltip, String placeholder, String defaultPath, List<String> fileSystems,
                                    UIFileProperty.Option... options )
        {
            return add( new UIFileProperty( key, label, tooltip, placeholder, defaultPath, fileSystems, options ) );
        }
    }

    /**
     * An input field with a placeholder.
     */
    public static class UIInputProperty extends UIProperty
    {
        private String placeholder;

        UIInputProperty( String type, String key, String label, String tooltip, String placeholder )
        {
            super( type, key, label, tooltip );
            this.placeholder = placeholder;
        }

        /**
         * @return the placeholder
         */
        public String getPlaceholder()
        {
            return placeholder;
        }
    }

    /**
     * A selection.
     */
    public static class UISelectProperty extends UIProperty
    {
        private List<SelectOption> options;

        UISelectProperty( String key, String label, String tooltip, List<SelectOption> options )
        {
            super( "select", key, label, tooltip );
            this.options = options == null ? new ArrayList<>() : new ArrayList<>( options );
        }

        /**
         * @return the options
         */
        public List<SelectOption> getOptions()
        {
            return options;
        }
    }

    private String key;

    private String label;

    private final List<UIProperty> properties = new ArrayList<>();

    private UICondition visibleWhen;

    /**
     * @param key the key
     * @param label the label
     */
    public UIGroup( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key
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
     * @return the fields, mutable
     */
    public List<UIProperty> getProperties()
    {
        return properties;
    }

    /**
     * Shows the group only if the condition holds.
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

    /**
     * @return the factory of check boxes
     */
    public Checkbox checkbox()
    {
        return new Checkbox();
    }

    /**
     * @return the factory of input fields
     */
    public Input input()
    {
        return new Input();
    }

    /**
     * @return the factory of selections
     */
    public Select select()
    {
        return new Select();
    }

    /**
     * @return the factory of choosers
     */
    public Chooser chooser()
    {
        return new Chooser();
    }

    /**
     * Adds a field.
     * @param property the field
     * @param <P> the type of the field
     * @return the field
     */
    public <P extends UIProperty> P add( P property )
    {
        properties.add( property );
        return property;
    }
}
