// Stand-in for the host platform: an action (e.g. enable) on properties while a condition holds.
package com.inet.config.structure.model;

import java.util.List;

/**
 * An action on properties, applied while the condition holds.
 * @param action the action, e.g. "enable"
 * @param condition the condition
 * @param keys the keys of the properties
 */
public record ConfigConditionAction( String action, ConfigCondition condition, List<String> keys )
{
}
