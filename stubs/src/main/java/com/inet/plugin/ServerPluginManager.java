// Stand-in for the host platform: the plug-in manager. It keeps the extensions that plug-ins register per type,
// knows which plug-ins are loaded (setting drive.host.plugins plus the plug-ins that the start loaded) and runs hooks for them.
package com.inet.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.inet.config.HostSettings;

/**
 * Registry of the extensions of all plug-ins.
 */
public class ServerPluginManager
{
    /**
     * The stand-in host always runs inside a servlet container.
     */
    public static final boolean IS_SERVLET_API = true;

    /**
     * Host plug-ins that the stand-in provides itself (the web GUI, web API, maintenance, task planner, dashboard, theme, setup
     * wizard, users manager, statistics, OAuth connections and help).
     */
    public static final String DEFAULT_HOST_PLUGINS = "remotegui,webapi.core,maintenance,taskplanner,dashboard,theme,setupwizard,"
                    + "usersandgroupsmanager,statistics,oauth.connection,help";

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    private final Set<String> loadedPlugins = new LinkedHashSet<>();

    private volatile boolean initFinish;

    /**
     * Creates the manager with the host plug-ins named by the setting drive.host.plugins.
     */
    protected ServerPluginManager()
    {
        for( String id : HostSettings.get( "drive.host.plugins", DEFAULT_HOST_PLUGINS ).split( "," ) )
        {
            if( !id.isBlank() )
            {
                loadedPlugins.add( id.trim() );
            }
        }
    }

    /**
     * @return the single instance
     */
    public static ServerPluginManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     * @param type the extension type
     * @param instance the extension
     * @param <T> the extension type
     */
    public <T> void register( Class<T> type, T instance )
    {
        if( instance == null )
        {
            throw new IllegalArgumentException( "extension is null for " + type.getName() );
        }
        synchronized( extensions )
        {
            extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( instance );
        }
    }

    /**
     * Removes a registered extension.
     * @param type the extension type
     * @param instance the extension
     * @param <T> the extension type
     */
    public <T> void unregister( Class<T> type, T instance )
    {
        synchronized( extensions )
        {
            List<Object> list = extensions.get( type );
            if( list != null )
            {
                list.remove( instance );
            }
        }
    }

    /**
     * Returns all extensions of a type in the order of registration.
     * @param type the extension type
     * @param <T> the extension type
     * @return a new mutable list, never null
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type )
    {
        synchronized( extensions )
        {
            List<Object> list = extensions.get( type );
            return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
        }
    }

    /**
     * Returns the first extension of a type.
     * @param type the extension type
     * @param <T> the extension type
     * @return the extension or null if none is registered
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Returns the extension of a type with the given extension name.
     * @param type the extension type
     * @param name the extension name
     * @param ignoreCase true to compare the names without case
     * @param <T> the extension type
     * @return the extension
     * @throws IllegalStateException if no extension has the name
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean ignoreCase )
    {
        for( T extension : get( type ) )
        {
            String extensionName = extensionName( extension );
            if( extensionName != null && (ignoreCase ? extensionName.equalsIgnoreCase( name ) : extensionName.equals( name )) )
            {
                return extension;
            }
        }
        throw new IllegalStateException( "No extension '" + name + "' of type " + type.getName() );
    }

    /**
     * The name of an extension: NamedExtension.getExtensionName() or a public getExtensionName() method.
     */
    private static String extensionName( Object extension )
    {
        if( extension instanceof NamedExtension )
        {
            return ((NamedExtension)extension).getExtensionName();
        }
        try
        {
            Method method = extension.getClass().getMethod( "getExtensionName" );
            Object result = method.invoke( extension );
            return result == null ? null : result.toString();
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            return null;
        }
    }

    /**
     * @param pluginId the plug-in id
     * @return true if the plug-in is loaded
     */
    public boolean isPluginLoaded( String pluginId )
    {
        synchronized( loadedPlugins )
        {
            return loadedPlugins.contains( pluginId );
        }
    }

    /**
     * Marks plug-ins as loaded (used by the start).
     * @param pluginIds the plug-in ids
     */
    public void addLoadedPlugins( String... pluginIds )
    {
        synchronized( loadedPlugins )
        {
            loadedPlugins.addAll( Arrays.asList( pluginIds ) );
        }
    }

    /**
     * Runs the code if the plug-in is loaded.
     * @param pluginId the plug-in id
     * @param executable the code
     */
    public void runIfPluginLoaded( String pluginId, Executable executable )
    {
        if( isPluginLoaded( pluginId ) )
        {
            executable.execute();
        }
    }

    /**
     * Creates and runs the code if the plug-in is loaded. The supplier is only called if the plug-in is loaded, so the
     * code may use classes of that plug-in.
     * @param pluginId the plug-in id
     * @param executable creates the code
     */
    public void runIfPluginLoaded( String pluginId, Supplier<Executable> executable )
    {
        if( isPluginLoaded( pluginId ) )
        {
            executable.get().execute();
        }
    }

    /**
     * @return true after all plug-ins ran init
     */
    public boolean isInitFinish()
    {
        return initFinish;
    }

    /**
     * Sets the init state (used by the start).
     * @param finished true after all plug-ins ran init
     */
    public void setInitFinish( boolean finished )
    {
        initFinish = finished;
    }

    /**
     * Removes all extensions and the init state (used by the start when it stops).
     */
    public void clear()
    {
        synchronized( extensions )
        {
            extensions.clear();
        }
        initFinish = false;
    }

    /**
     * @return the id of the core plug-in (setting drive.core.plugin, default "drive")
     */
    public String getCorePluginId()
    {
        return HostSettings.get( "drive.core.plugin", "drive" );
    }

    /**
     * @param type the extension type
     * @param <T> the type
     * @return the first registered extension of the type or null
     */
    public <T> T getOptionalInstance( Class<T> type )
    {
        return getSingleInstance( type );
    }

    /**
     * @param pluginId the plug-in id
     * @return the description of a loaded plug-in
     * @throws IllegalArgumentException if the plug-in is not loaded
     */
    public ServerPluginDescription getPluginDescription( String pluginId )
    {
        if( !isPluginLoaded( pluginId ) )
        {
            throw new IllegalArgumentException( "Plugin not loaded: " + pluginId );
        }
        return new ServerPluginDescription( pluginId, ServerPluginManager.class.getClassLoader() );
    }
}
