// Stand-in for the host platform: checks whether the current user may load reports from a location. The stand-in
// host accepts locations that a registered PluginPermissionChecker accepts (e.g. drive URLs), otherwise it allows report
// locations to users with the "reporting" permission and to administrators.
package com.inet.permissions.url;

import java.net.URL;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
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
        for( PluginPermissionChecker checker : ServerPluginManager.getInstance().get( PluginPermissionChecker.class ) ) {
            if( checker.checkReportLocation( url ) ) {
                return;
            }
        }
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), Permission.valueOfExistingOrCreate( "reporting" ) ) ) {
            throw new AccessDeniedException( url );
        }
    }

    /**
     * Checks a report location given as text.
     * @param location the URL of the report
     * @return the URL
     * @throws AccessDeniedException if the location is no URL or the current user may not load reports from it
     */
    public static URL checkReportLocation( String location )
    {
        URL url;
        try {
            url = new URL( location );
        } catch( java.net.MalformedURLException e ) {
            throw new AccessDeniedException( "Invalid report location: " + location );
        }
        checkReportLocation( url );
        return url;
    }
}
