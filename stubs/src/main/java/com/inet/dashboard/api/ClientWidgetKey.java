// Stand-in for the host platform: identifies one widget shown in one client connection of a dashboard.
package com.inet.dashboard.api;

import com.inet.id.GUID;

/**
 * Key of a widget instance in a client: the client (connection) id and the widget id.
 * @param clientID the id of the client connection
 * @param widgetID the id of the widget definition
 */
public record ClientWidgetKey( String clientID, GUID widgetID )
{
}
