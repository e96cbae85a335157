// Stand-in for the host platform: a plug-in's rules for report locations and the execute permission of reports
// (e.g. reports stored in the drive). URLPermissionChecker asks the registered checkers first.
package com.inet.permissions.url;

import java.net.URL;

import com.inet.permissions.AccessDeniedException;

/**
 * Permission rules of a plug-in for report URLs.
 */
public interface PluginPermissionChecker
{
    /**
     * @param url the report URL
     * @return true if the current user may execute the report; false if this checker does not decide
     * @throws AccessDeniedException if the checker refuses it
     */
    boolean checkExecutePermission( URL url ) throws AccessDeniedException;

    /**
     * @param reportLocation the report URL
     * @return true if the location is a valid report location; false if this checker does not decide
     * @throws AccessDeniedException if the checker refuses it
     */
    boolean checkReportLocation( URL reportLocation ) throws AccessDeniedException;
}
