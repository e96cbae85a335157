// Stand-in for the host platform: a category (page) of the configuration manager.
package com.inet.config.structure.model;

/**
 * A configuration category.
 * @param order the sort order
 * @param key the key
 * @param displayName the localized name
 * @param helpKey the key of its help page
 */
public record ConfigCategory( int order, String key, String displayName, String helpKey )
{
}
