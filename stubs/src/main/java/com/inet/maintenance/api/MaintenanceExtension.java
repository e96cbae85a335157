// Stand-in for the host platform: a page of the maintenance application (id, title, HTML page, help key).
package com.inet.maintenance.api;

/**
 * A page in the maintenance application.
 */
public interface MaintenanceExtension
{
    /**
     * @return the id of the page
     */
    String getId();

    /**
     * @return the localized title
     */
    String getName();

    /**
     * @return the path of the HTML page
     */
    String getHtmlPage();

    /**
     * @return the help key
     */
    String getHelpKey();
}
