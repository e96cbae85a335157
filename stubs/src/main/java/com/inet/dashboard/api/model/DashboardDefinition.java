// Stand-in for the host platform: a dashboard (id, texts, colors, widgets, who may edit and view it).
package com.inet.dashboard.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;

/**
 * A saved dashboard.
 */
public class DashboardDefinition
{
    private final GUID                            id;

    private final String                          title;

    private final String                          description;

    private final String                          group;

    private final String                          foreground;

    private final String                          background;

    private final List<DashboardWidgetDefinition> widgets;

    private final Map<String, Object>             editableBy;

    private final Map<String, Object>             viewableBy;

    private final GUID                            owner;

    /**
     * @param id the id
     * @param title the title
     * @param description the description
     * @param group the group the dashboard is listed in
     * @param foreground the text color
     * @param background the background color
     * @param widgets the widgets
     * @param editableBy user/group hashes that may edit it
     * @param viewableBy user/group hashes that may view it, null for the editors only
     * @param owner the owner, null for the system
     */
    public DashboardDefinition( GUID id, String title, String description, String group, String foreground, String background,
                                List<DashboardWidgetDefinition> widgets, Map<String, Object> editableBy, Map<String, Object> viewableBy,
                                GUID owner )
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.group = group;
        this.foreground = foreground;
        this.background = background;
        this.widgets = widgets == null ? new ArrayList<>() : new ArrayList<>( widgets );
        this.editableBy = editableBy == null ? new HashMap<>() : new HashMap<>( editableBy );
        this.viewableBy = viewableBy == null ? null : new HashMap<>( viewableBy );
        this.owner = owner;
    }

    /**
     * @return the id
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the group
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * @return the text color
     */
    public String getForeground()
    {
        return foreground;
    }

    /**
     * @return the background color
     */
    public String getBackground()
    {
        return background;
    }

    /**
     * @return the widgets
     */
    public List<DashboardWidgetDefinition> getWidgets()
    {
        return widgets;
    }

    /**
     * @return who may edit
     */
    public Map<String, Object> getEditableBy()
    {
        return editableBy;
    }

    /**
     * @return who may view, or null
     */
    public Map<String, Object> getViewableBy()
    {
        return viewableBy;
    }

    /**
     * @return the owner or null
     */
    public GUID getOwner()
    {
        return owner;
    }
}
