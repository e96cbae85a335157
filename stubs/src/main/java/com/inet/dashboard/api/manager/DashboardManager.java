// Stand-in for the host platform: keeps the saved dashboards (JSON files in <data dir>/dashboards), shows widgets to clients (register/unregister) and hands the data widgets send to the client.
package com.inet.dashboard.api.manager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.inet.config.HostSettings;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;

/**
 * Dashboards and the widgets shown to clients.
 */
public class DashboardManager
{
    private static final DashboardManager                                 INSTANCE   = new DashboardManager();

    private final Map<GUID, DashboardDefinition>                          dashboards = new ConcurrentHashMap<>();

    private final Map<ClientWidgetKey, Object>                            lastData   = new ConcurrentHashMap<>();

    private final Map<String, BiConsumer<GUID, Object>>                   listeners  = new ConcurrentHashMap<>();

    /**
     * @return the single instance
     */
    public static DashboardManager getInstance()
    {
        return INSTANCE;
    }

    private boolean                                                       loaded;

    /**
     * Saves a dashboard; one with the same id is replaced.
     * @param definition the dashboard
     */
    public synchronized void save( DashboardDefinition definition )
    {
        load();
        try
        {
            Path dir = Files.createDirectories( folder() );
            Files.writeString( dir.resolve( definition.getID() + ".json" ), new Json().toJson( definition ), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        dashboards.put( definition.getID(), definition );
    }

    /**
     * @param id the dashboard id
     * @return the saved dashboard or null
     */
    public synchronized DashboardDefinition get( GUID id )
    {
        load();
        return dashboards.get( id );
    }

    /**
     * @return all saved dashboards
     */
    public synchronized List<DashboardDefinition> getAll()
    {
        load();
        return new ArrayList<>( dashboards.values() );
    }

    private static Path folder()
    {
        return HostSettings.dataDir().resolve( "dashboards" );
    }

    /**
     * Reads the saved dashboards once.
     */
    private void load()
    {
        if( loaded )
        {
            return;
        }
        loaded = true;
        if( !Files.isDirectory( folder() ) )
        {
            return;
        }
        try( Stream<Path> files = Files.list( folder() ) )
        {
            for( Path file : files.filter( f -> f.getFileName().toString().endsWith( ".json" ) ).toList() )
            {
                try
                {
                    DashboardDefinition definition = new Json().fromJson( Files.readString( file, StandardCharsets.UTF_8 ), DashboardDefinition.class );
                    dashboards.put( definition.getID(), definition );
                }
                catch( IOException | RuntimeException e )
                {
                    LogManager.getLogger( "Dashboard" ).error( "The dashboard " + file + " could not be read", e );
                }
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Shows a widget in a client, as the current user: the widget must be available to that user; it is registered and starts
     * sending data.
     * @param clientID the client connection
     * @param widget the widget type
     * @param definition the widget instance
     * @param listener receives the data for this client (widget id, data), or null to keep only the last data
     */
    public void show( String clientID, DashboardWidget widget, DashboardWidgetDefinition definition, BiConsumer<GUID, Object> listener )
    {
        if( !widget.isAvailable() )
        {
            throw new IllegalStateException( "The widget " + widget.getExtensionName() + " is not available for the current user." );
        }
        if( listener != null )
        {
            listeners.put( clientID, listener );
        }
        widget.register( clientID, definition );
    }

    /**
     * Removes a widget from a client.
     * @param clientID the client connection
     * @param widget the widget type
     * @param definition the widget instance
     */
    public void hide( String clientID, DashboardWidget widget, DashboardWidgetDefinition definition )
    {
        widget.unregister( clientID, definition );
        lastData.remove( new ClientWidgetKey( clientID, definition.getID() ) );
    }

    /**
     * Hands data of a widget to the client that shows it.
     * @param key the client and widget
     * @param data the data
     */
    public void deliver( ClientWidgetKey key, Object data )
    {
        if( data != null )
        {
            lastData.put( key, data );
        }
        BiConsumer<GUID, Object> listener = listeners.get( key.clientID() );
        if( listener != null )
        {
            listener.accept( key.widgetID(), data );
        }
    }

    /**
     * @param key the client and widget
     * @return the last data sent to that client for that widget, or null
     */
    public Object getLastData( ClientWidgetKey key )
    {
        return lastData.get( key );
    }
}
