// Stand-in for the host platform: position and size of a widget on the dashboard grid.
package com.inet.dashboard.api.model;

/**
 * Grid position of a widget.
 * @param x column
 * @param y row
 * @param width width in columns
 * @param height height in rows
 */
public record DashboardWidgetPosition( int x, int y, int width, int height )
{
}
