/*
 * Offers a render action in the drive's context menu for report files. It is shown as the default
 * action only for entries that have content and whose name ends in ".rpt", ignoring case. It is
 * also shown only when the user may execute reports, either through the system-wide
 * execute-all-reports permission or through the drive's EXECUTE permission on that entry.
 */
package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.ReportingServerPlugin;

/**
 * {@link ContextMenuExtension} to render reports
 */
public class ReportContextMenuExtension extends AbstractContextMenuExtension
{

    /** i18n */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.i18n.LanguageResources",
                                                             ReportingServerPlugin.class );

    public ReportContextMenuExtension()
    {
        super( "reporting.render", "reporting.render", 300, DriveReportPermissionChecker.EXECUTE.getPermissionTypeName() );
    }

    @Override
    public AddType addForEntry( DriveEntry entry )
    {
        if( !hasExecutePermission( entry ) )
        {
            return AddType.none;
        }
        // Folders and other entries without content get no menu item; "Report.RPT" qualifies
        // because the name is lower-cased before the suffix check.
        if( entry.hasFeature( Content.class ) && entry.getName().toLowerCase().endsWith( ".rpt" ) )
        {
            return AddType.defaultAction;
        }
        return AddType.none;
    }

    @Override
    public boolean addForMultiSelection( DriveEntry folder )
    {
        return hasExecutePermission( folder );
    }

    private boolean hasExecutePermission( DriveEntry entry )
    {
        // The system-wide permission is checked first and overrides any per-entry drive
        // permission.
        if( SystemPermissionChecker.checkAccess( PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS ) )
        {
            return true;
        }
        if( entry == null )
        {
            return true;
        }
        return Drive.getInstance()
                    .getPermissionChecker()
                    .hasPermission( entry.getID(), false, DriveReportPermissionChecker.EXECUTE.getPermissionTypeName() );
    }

}
