// Stand-in for the host platform: registers the theme resources of the HTML viewer (the stand-in viewer has none).
package com.inet.report.util.theme;

import com.inet.plugin.ServerPluginManager;

/**
 * Theme resources of the HTML viewer.
 */
public class HtmlViewerThemeRegistrar
{
    /**
     * @param spm the plugin manager
     */
    public static void registerThemeResources( ServerPluginManager spm )
    {
        // no viewer theme in the stand-in
    }
}
