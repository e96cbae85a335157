// Stand-in for the host platform: a visibility condition of a settings form element: terms joined by "and"/"or" from left to right.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Condition when a UI element is visible.
 */
public class UICondition
{
    /**
     * One comparison.
     */
    public static class Term
    {
        private final String join;

        private final String key;

        private final UIConditionOperator operator;

        private final Object value;

        Term( String join, String key, UIConditionOperator operator, Object value )
        {
            this.join = join;
            this.key = key;
            this.operator = operator;
            this.value = value;
        }

        /**
         * @return "and", "or" or null for the first term
         */
        public String getJoin()
        {
            return join;
        }

        /**
         * @return the key of the compared setting
         */
        public String getKey()
        {
            return key;
        }

        /**
         * @return the operator
         */
        public UIConditionOperator getOperator()
        {
            return operator;
        }

        /**
         * @return the compared value
         */
        public Object getValue()
        {
            return value;
        }
    }

    private final List<Term> terms = new ArrayList<>();

    /**
     * @param key the key of the compared setting
     * @param operator the operator
     * @param value the compared value
     */
    public UICondition( String key, UIConditionOperator operator, Object value )
    {
        terms.add( new Term( null, key, operator, value ) );
    }

    /**
     * @param key the key of the compared setting
     * @param operator the operator
     * @param value the compared value
     * @return this
     */
    public UICondition or( String key, UIConditionOperator operator, Object value )
    {
        terms.add( new Term( "or", key, operator, value ) );
        return this;
    }

    /**
     * @param key the key of the compared setting
     * @param operator the operator
     * @param value the compared value
     * @return this
     */
    public UICondition and( String key, UIConditionOperator operator, Object value )
    {
        terms.add( new Term( "and", key, operator, value ) );
        return this;
    }

    /**
     * @return the terms
     */
    public List<Term> getTerms()
    {
        return new ArrayList<>( terms );
    }
}
