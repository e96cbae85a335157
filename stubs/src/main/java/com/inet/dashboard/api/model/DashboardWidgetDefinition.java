// Stand-in for the host platform: one widget instance on a dashboard (id, widget type, position, settings).
package com.inet.dashboard.api.model;

import java.util.HashMap;
import java.util.Map;

import com.inet.id.GUID;

/**
 * A widget placed on a dashboard.
 */
public class DashboardWidgetDefinition
{
    private final GUID                    id;

    private final String                  extensionName;

    private final DashboardWidgetPosition position;

    private final Map<String, Object>     settings;

    /**
     * @param id the id of the instance
     * @param extensionName the widget type
     * @param position the position on the dashboard
     * @param settings the settings (copied)
     */
    public DashboardWidgetDefinition( GUID id, String extensionName, DashboardWidgetPosition position, Map<String, Object> settings )
    {
        this.id = id;
        this.extensionName = extensionName;
        this.position = position;
        this.settings = settings == null ? new HashMap<>() : new HashMap<>( settings );
    }

    /**
     * @return the id of the instance
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the widget type
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @return the position
     */
    public DashboardWidgetPosition getPosition()
    {
        return position;
    }

    /**
     * @return the settings (mutable)
     */
    public Map<String, Object> getSettings()
    {
        return settings;
    }

    /**
     * @return a copy with its own settings map
     */
    public DashboardWidgetDefinition copy()
    {
        return new DashboardWidgetDefinition( id, extensionName, position, settings );
    }
}
