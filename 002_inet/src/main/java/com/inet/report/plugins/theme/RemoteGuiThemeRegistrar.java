package com.inet.report.plugins.theme;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Register the less files for a remote gui theme. 
 */
public class RemoteGuiThemeRegistrar {

    /**
     * Register the less files for a remote gui theme if the theme plugin is loaded. A plain css file is registered in any case.
     * 
     * @param pluginManager the interface to register file
     */
    @SuppressWarnings("unchecked")
    public static void registerRemoteGuiTheme(ServerPluginManager pluginManager) {
        if (pluginManager.isPluginLoaded("theme")) {
            try {
                // The class is loaded through the theme plugin's class loader because it is only
                // reachable there, so this class needs no compile-time dependency on the theme
                // plugin.
                Class<?> themeResourceClass = pluginManager.getPluginDescription("theme").getClassLoader().loadClass("com.inet.theme.server.ThemeResource");
                final Constructor<?> constructor = themeResourceClass.getConstructor(String.class, URL.class);
                URL source = RemoteGuiThemeRegistrar.class.getResource("css/reporting_remotegui.less");
                Object themeFile = constructor.newInstance("remotegui", source);
                pluginManager.register((Class)themeResourceClass, themeFile);
            } catch (Throwable t) {
                LogManager.getConfigLogger().warn("Theme resources of Reporting not registered for Remote GUI.");
                LogManager.getConfigLogger().warn(t);
            }
        }
        
        // This is registered whether or not the theme plugin is loaded.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/css; charset=utf-8"); //$NON-NLS-1$
        combinedFile.add(RemoteGuiThemeRegistrar.class.getResource("css/reporting_remotegui.css"));
        pluginManager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", combinedFile));
    }

}
