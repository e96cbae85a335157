// Stand-in for the host platform: shared texts of the dashboard widgets.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;

/**
 * Helpers shared by widgets.
 */
public class WidgetsUtils
{
    /**
     * The common widget texts (for example max_value, trafficlight_range).
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.dashboard.api.i18n.WidgetLabels", WidgetsUtils.class );
}
