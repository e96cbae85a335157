// Stand-in for the host platform: a group of properties on a configuration category page.
package com.inet.config.structure.model;

/**
 * A group of configuration properties.
 * @param order the sort order
 * @param key the key
 * @param displayName the localized name
 */
public record ConfigPropertyGroup( int order, String key, String displayName )
{
}
