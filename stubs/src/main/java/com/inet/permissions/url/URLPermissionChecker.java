// Stand-in for the host platform: checks whether the current user may load reports from a location. The stand-in
// host allows report locations to users with the "reporting" permission and to administrators.
package com.inet.permissions.url;

import java.net.URL;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks of report locations.
 */
public class URLPermissionChecker
{
    /**
     * @param url the location
     * @throws AccessDeniedException if the current user may not use it
     */
    public static void checkReportLocation( URL url )
    {
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), Permission.valueOfExistingOrCreate( "reporting" ) ) ) {
            throw new AccessDeniedException( url );
        }
    }
}
