package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * Describes a details panel extension for the client: the client shows the panel with this display
 * name and loads its template by the name with the service method
 * "drive.getdetailspanelextensiontemplate".
 */
@JsonData
public class DetailsPanelExtensionDescription
{

    /**
     * The extension name of the details panel extension.
     */
    private String name;

    /**
     * The localized display name of the panel.
     */
    private String displayName;

    /**
     * The localized description of the panel.
     */
    private String description;

    /**
     * Creates the description of a details panel extension.
     *
     * @param name the extension name
     * @param displayName the localized display name
     * @param description the localized description
     */
    public DetailsPanelExtensionDescription( String name, String displayName, String description )
    {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
    }
}
