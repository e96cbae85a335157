/*
 * JSON data model holding three layout flags for the view, each initialized to true.
 */
package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * The settings for the layout
 *
 */
@JsonData
public class ViewSettings
{

    private boolean detailsVisible = true;

    private boolean listView = true;

    private boolean showTitle = true;

}
