// Stand-in for the host platform: a dashboard widget extension; the host registers it per client and the widget pushes its data back to that client.
package com.inet.dashboard.api;

import java.net.URL;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;

/**
 * A widget that can be placed on a dashboard.
 */
public interface DashboardWidget
{
    /**
     * @return the unique name of the widget type
     */
    String getExtensionName();

    /**
     * @return the localized category
     */
    String getCategory();

    /**
     * @return the localized name
     */
    String getDisplayName();

    /**
     * @return the localized description
     */
    String getDescription();

    /**
     * @return the icon, or null
     */
    URL getIcon();

    /**
     * @return true if the current user may add this widget
     */
    default boolean isAvailable()
    {
        return true;
    }

    /**
     * @return true while the widget can be shown
     */
    default boolean isValid()
    {
        return true;
    }

    /**
     * @param settings the settings of the widget instance
     * @return the name of the client renderer
     */
    String getRenderer( Map<String, Object> settings );

    /**
     * Called by the host when a client shows the widget.
     * @param clientID the client connection
     * @param widget the definition of the widget instance
     */
    void register( String clientID, DashboardWidgetDefinition widget );

    /**
     * Called by the host when a client no longer shows the widget.
     * @param clientID the client connection
     * @param widget the definition of the widget instance
     */
    void unregister( String clientID, DashboardWidgetDefinition widget );

    /**
     * @return the description of the settings dialog
     */
    UIBuilder getSettingsUI();

    /**
     * Adds the settings that every widget has. The stand-in has none.
     * @param builder the settings dialog
     */
    default void appendBaseSettings( UIBuilder builder )
    {
        // no common settings in the stand-in host
    }

    /**
     * Sends data to the client that shows the widget.
     * @param key the client and widget
     * @param data creates the data; called once
     */
    default void sendData( ClientWidgetKey key, Supplier<?> data )
    {
        DashboardManager.getInstance().deliver( key, data.get() );
    }
}
