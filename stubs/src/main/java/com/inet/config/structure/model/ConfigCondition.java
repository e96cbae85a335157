// Stand-in for the host platform: a condition on configuration values (property, operator, value) that the client evaluates.
package com.inet.config.structure.model;

/**
 * A condition; property null means a constant result given by value.
 * @param property the key of the property, or null
 * @param operator the operator, e.g. "equals"
 * @param value the compared value, or the constant result
 */
public record ConfigCondition( String property, String operator, Object value )
{
}
