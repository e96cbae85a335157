package com.inet.drive.server.maintenance;

import com.inet.drive.DrivePlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * Base maintenance extension for the main Drive maintenance page.
 */
public class DriveMaintenanceExtension implements MaintenanceExtension
{
    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.MaintenanceExtension#getId()
     */
    @Override
    public String getId()
    {
        // The id, page path and help key are constant strings. Only the title is localized through
        // MSG_SERVER.
        return "drive";
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.MaintenanceExtension#getName()
     */
    @Override
    public String getName()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "drive.maintenance.title" );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.MaintenanceExtension#getHtmlPage()
     */
    @Override
    public String getHtmlPage()
    {
        return "weblib/maintenance/drivecleanup.html";
    }

    /*
     * (non-Javadoc)
     * @see com.inet.maintenance.api.MaintenanceExtension#getHelpKey()
     */
    @Override
    public String getHelpKey()
    {
        return "maintenance.drive";
    }

}
