/*
 * Gathers every ContextMenuExtension the plugin manager provides into one shared static list,
 * ordered by priority and then by action key. loadContextMenus must run before getContextMenus,
 * which otherwise returns null, and each load replaces the list.
 */
package com.inet.drive.webgui.server.utils;

import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContextMenuRegistry
{
    private static List<ContextMenuExtension> contextMenus;
    
    /**
     * Load all context menu entries from the core and the plugins into the list.
     * 
     */
    public static void loadContextMenus()
    {
        contextMenus = ServerPluginManager.getInstance().get( ContextMenuExtension.class );
        Collections.sort( contextMenus, new Comparator()
        {

            public int compareExtensions( ContextMenuExtension e1, ContextMenuExtension e2 )
            {
                // Ascending priority decides first, so an extension with priority 10 comes before
                // one with 20; only equal priorities fall back to comparing action keys.
                int priority = Integer.compare( e1.getPriority(), e2.getPriority() );
                if( priority != 0 )
                {
                    return priority;
                }
                return e1.getActionKey().compareTo( e2.getActionKey() );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                // The raw Comparator receives Objects, so this cast hands them to the typed
                // comparison above.
                return compareExtensions( (ContextMenuExtension)o1, (ContextMenuExtension)o2 );
            }
        } );
    }

    /**
     * Get the loaded ContextMenuExtensions.
     * 
     * @return the ContextMenuExtensions
     */
    public static List<ContextMenuExtension> getContextMenus()
    {
        return contextMenus;
    }
}
