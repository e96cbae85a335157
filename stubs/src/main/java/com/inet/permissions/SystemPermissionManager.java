// Stand-in for the host platform: registers the system permissions that plug-ins offer.
package com.inet.permissions;

/**
 * Registry of the system permissions of the plug-ins.
 */
public class SystemPermissionManager
{
    /**
     * Registers a permission.
     * @param key the key of the permission
     * @param category the key of its category
     * @param parent the key of the parent permission or null
     * @param active whether the permission is offered (the stand-in registers it either way)
     * @param pluginClass the plug-in that owns it
     * @return the permission
     */
    public static Permission add( String key, String category, String parent, boolean active, Class<?> pluginClass )
    {
        return Permission.register( key, category, parent );
    }

    /**
     * Registers a permission with a sort order.
     * @param key the permission key
     * @param category the category
     * @param parent the parent permission or null
     * @param priority the sort order within the category
     * @param active whether it is granted by default (the stand-in grants by the users file only)
     * @param pluginClass the plug-in that owns it
     * @return the permission
     */
    public static Permission add( String key, String category, String parent, int priority, boolean active, Class<?> pluginClass )
    {
        return add( key, category, parent, active, pluginClass );
    }
}
