// Stand-in for the host platform: a plug-in's contribution to the configuration manager (categories, groups, properties, checks, conditions).
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Describes configuration pages.
 */
public interface ConfigStructureProvider
{
    /**
     * @param groups receives the category groups
     * @param simple true for the simple view
     * @param settings the settings of the request
     */
    void addGroupsTo( Set<ConfigGroup> groups, boolean simple, ConfigStructureSettings settings );

    /**
     * @param categories receives the categories
     * @param group the category group
     * @param simple true for the simple view
     * @param settings the settings of the request
     */
    void addCategoriesTo( Set<ConfigCategory> categories, String group, boolean simple, ConfigStructureSettings settings );

    /**
     * @param categoryKey the category
     * @return its icon, or null
     */
    URL getCategoryIcon( String categoryKey );

    /**
     * @param groups receives the property groups
     * @param category the category
     * @param simple true for the simple view
     * @param settings the settings of the request
     */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String category, boolean simple, ConfigStructureSettings settings );

    /**
     * @param properties receives the properties
     * @param group the property group
     * @param simple true for the simple view
     * @param settings the settings of the request
     */
    void addPropertiesTo( Set<ConfigProperty> properties, String group, boolean simple, ConfigStructureSettings settings );

    /**
     * Checks the changed values.
     * @param category the category, or null for all
     * @param messages receives the messages
     * @param actions receives actions
     * @param settings the settings with the changed values
     */
    void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> actions,
                   ConfigStructureSettings settings );

    /**
     * @param conditions receives the conditions
     * @param category the category
     * @param simple true for the simple view
     * @param settings the settings of the request
     */
    void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean simple, ConfigStructureSettings settings );
}
