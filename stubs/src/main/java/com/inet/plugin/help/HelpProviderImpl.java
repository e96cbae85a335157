// Stand-in for the host platform: provides the help pages of one area (key, order, permissions that make the pages visible).
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * Provides the help pages of an area.
 */
public class HelpProviderImpl
{
    private final String key;

    private final int order;

    private final Permission[] permissions;

    /**
     * @param key the key of the help area
     * @param order the sort order
     * @param permissions the current user needs one of them to see the pages; none means everybody
     */
    public HelpProviderImpl( String key, int order, Permission[] permissions )
    {
        this.key = key;
        this.order = order;
        this.permissions = permissions == null ? new Permission[0] : permissions.clone();
    }

    /**
     * @return the key of the help area
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the sort order
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @return the permissions of the pages
     */
    public Permission[] getPermissions()
    {
        return permissions.clone();
    }

    /**
     * Whether the page is visible for the current user.
     * @param helpPage the page
     * @return true if the user has one of the permissions
     */
    public boolean isVisible( HelpPage helpPage )
    {
        if( permissions.length == 0 )
        {
            return true;
        }
        for( Permission permission : permissions )
        {
            if( permission != null && SystemPermissionChecker.checkAccess( permission ) )
            {
                return true;
            }
        }
        return false;
    }
}
