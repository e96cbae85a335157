// Stand-in for the host platform: a group of categories in the configuration manager (e.g. "categorygroup.components").
package com.inet.config.structure.model;

/**
 * A group of configuration categories.
 * @param order the sort order
 * @param key the key
 * @param displayName the localized name
 */
public record ConfigGroup( int order, String key, String displayName )
{
}
