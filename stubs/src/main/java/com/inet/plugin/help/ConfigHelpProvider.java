// Stand-in for the host platform: help provider for the configuration pages; same rules as HelpProviderImpl.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Provides the help pages of the configuration.
 */
public class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * @param key the key of the help area
     * @param order the sort order
     * @param permissions the current user needs one of them to see the pages
     */
    public ConfigHelpProvider( String key, int order, Permission[] permissions )
    {
        super( key, order, permissions );
    }
}
