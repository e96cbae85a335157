// Stand-in for the host platform: builds conditions and actions on configuration properties.
package com.inet.config.structure.provider;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Builder of conditions: createCondition().property( key ).equals().value( v ).
 */
public class ConditionGenerator
{
    /**
     * @return a new condition builder
     */
    public ConditionBuilder createCondition()
    {
        return new ConditionBuilder();
    }

    /**
     * @return a condition that never holds
     */
    public ConfigCondition alwaysFalse()
    {
        return new ConfigCondition( null, null, Boolean.FALSE );
    }

    /**
     * @param condition the condition
     * @param keys the properties that are enabled only while the condition holds
     * @return the action
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, ConfigKey... keys )
    {
        List<String> names = new ArrayList<>();
        for( ConfigKey key : keys )
        {
            names.add( key.getKey() );
        }
        return new ConfigConditionAction( "enable", condition, names );
    }

    /**
     * Builds one condition.
     */
    public static class ConditionBuilder
    {
        private String property;

        private String operator;

        /**
         * @param key the compared property
         * @return this
         */
        public ConditionBuilder property( ConfigKey key )
        {
            this.property = key.getKey();
            return this;
        }

        /**
         * Compares for equality.
         * @return this
         */
        public ConditionBuilder equals()
        {
            this.operator = "equals";
            return this;
        }

        /**
         * @param value the compared value
         * @return the condition
         */
        public ConfigCondition value( Object value )
        {
            return new ConfigCondition( property, operator, value );
        }
    }
}
