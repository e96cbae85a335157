// Stand-in for the host platform: base of configuration providers; texts come from the bundle <provider package>.i18n.ConfigStructure.
package com.inet.config.structure.provider;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Base class with empty contributions and helpers for texts and properties.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean simple, ConfigStructureSettings settings )
    {
        // none
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String group, boolean simple, ConfigStructureSettings settings )
    {
        // none
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String category, boolean simple, ConfigStructureSettings settings )
    {
        // none
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String group, boolean simple, ConfigStructureSettings settings )
    {
        // none
    }

    @Override
    public void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> actions,
                          ConfigStructureSettings settings )
    {
        // nothing to check
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean simple, ConfigStructureSettings settings )
    {
        // none
    }

    /**
     * Translates a key with the bundle i18n.ConfigStructure beside the provider class, in the locale of the settings.
     * @param settings the settings of the request
     * @param key the key
     * @param args the arguments of the text
     * @return the text, or the key if there is none
     */
    protected String translate( ConfigStructureSettings settings, String key, Object... args )
    {
        Locale locale = settings == null ? Locale.ROOT : settings.getLocale();
        String pattern;
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle( getClass().getPackageName() + ".i18n.ConfigStructure", locale, getClass().getClassLoader() );
            pattern = bundle.getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        return args.length == 0 ? pattern : new MessageFormat( pattern, locale ).format( args );
    }

    /**
     * Adds the property of a configuration key with its current value (else its default); the label is the translated key.
     * @param properties receives the property
     * @param key the configuration key
     * @param settings the settings of the request
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings )
    {
        String value = settings.getCurrentValue( key );
        if( value == null )
        {
            value = key.getDefault();
        }
        String type = key.getType() == Boolean.class ? "Boolean" : "Text";
        properties.add( new ConfigProperty( properties.size() * 100, key.getKey(), type, translate( settings, key.getKey() ), value, null, null ) );
    }

    /**
     * @return whether the configuration is shown inside the report designer (never in the server stand-in)
     */
    public static boolean isDesigner()
    {
        return false;
    }
}
