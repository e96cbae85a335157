// Stand-in for the host platform: registry for extensions that plug-ins add at run time; kept per type in registration order.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of dynamic extensions.
 */
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    /**
     * @return the single instance
     */
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     * @param type the type
     * @param instance the extension
     * @param <T> the type
     */
    public synchronized <T> void register( Class<T> type, T instance )
    {
        extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( instance );
    }

    /**
     * Removes an extension.
     * @param type the type
     * @param instance the extension
     * @param <T> the type
     */
    public synchronized <T> void unregister( Class<T> type, T instance )
    {
        List<Object> list = extensions.get( type );
        if( list != null )
        {
            list.remove( instance );
        }
    }

    /**
     * @param type the type
     * @param <T> the type
     * @return a new list of the registered extensions
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type )
    {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }
}
