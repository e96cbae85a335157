package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;

/**
 * Transmits an entry for the context menu.
 *
 */
@JsonData
public class ContextMenuExtensionData
{
    /**
     * Unique key of the extension.
     */
    private String key;

    /** 
     * The key of the action. 
     */
    private String actionKey;

    /**
     * Creates a new ContextMenuExtensionData from a extension.
     * @param extension the extension the data is created for.
     */
    public ContextMenuExtensionData( ContextMenuExtension extension )
    {
        // Only these two identifiers are copied; nothing else from the extension is kept.
        key = extension.getExtensionName();
        actionKey = extension.getActionKey();
    }

}
