// Stand-in for the host platform: keeps the open web socket connections, dispatches client frames {"event":name,"data":...}
// to the registered WebSocketEvents (as the user of the connection) and sends server events to the connections.
package com.inet.http.websocket;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Hub of the web socket connections.
 */
public class WebSocketEventHandler
{
    /** Name of the event that tells a client the polling id of its connection. */
    public static final String POLLING_ID_EVENT = "pollingid";

    /** Name of the event that tells a client that its event failed. */
    public static final String ERROR_EVENT = "error";

    private static final Logger LOG = Logger.getLogger( WebSocketEventHandler.class.getName() );

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final List<WebSocketConnectionListener> listeners = new ArrayList<>();

    /**
     * @return the single instance
     */
    public static WebSocketEventHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param listener is told about opened and closed connections
     */
    public void addConnectionListener( WebSocketConnectionListener listener )
    {
        synchronized( listeners )
        {
            listeners.add( listener );
        }
    }

    /**
     * @param listener the listener to remove
     */
    public void removeConnectionListener( WebSocketConnectionListener listener )
    {
        synchronized( listeners )
        {
            listeners.remove( listener );
        }
    }

    /**
     * @param pollingID the id of a connection
     * @return the open connection or null
     */
    public WebsocketConnection getConnection( String pollingID )
    {
        return pollingID == null ? null : connections.get( pollingID );
    }

    /**
     * Sends an event to a client. The supplier is called at once on the calling thread (callers mark their request as done
     * right after this call); if it returns null or the client has no open connection, nothing is sent.
     * @param pollingID the id of the connection
     * @param event creates the event
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> event )
    {
        try
        {
            WebSocketEventData data = event.get();
            WebsocketConnection connection = getConnection( pollingID );
            if( data != null && connection != null )
            {
                connection.send( toFrame( data.getEvent(), data.getData() ) );
            }
        }
        catch( IOException e )
        {
            LOG.log( Level.FINE, "sending an event failed", e );
        }
    }

    /**
     * Registers an opened connection, tells the client its polling id and then the listeners.
     * @param connection the connection
     * @throws IOException if sending fails
     */
    public void connectionOpened( WebsocketConnection connection ) throws IOException
    {
        connections.put( connection.getPollingID(), connection );
        connection.send( toFrame( POLLING_ID_EVENT, connection.getPollingID() ) );
        for( WebSocketConnectionListener listener : listeners() )
        {
            listener.connectionOpened( connection.getPollingID() );
        }
    }

    /**
     * Removes a closed connection and tells the listeners.
     * @param pollingID the id of the connection
     */
    public void connectionClosed( String pollingID )
    {
        if( connections.remove( pollingID ) != null )
        {
            for( WebSocketConnectionListener listener : listeners() )
            {
                listener.connectionClosed( pollingID );
            }
        }
    }

    private List<WebSocketConnectionListener> listeners()
    {
        synchronized( listeners )
        {
            return new ArrayList<>( listeners );
        }
    }

    /**
     * Handles a frame of a client: finds the WebSocketEvent by name, converts the data and calls it as the user of the
     * connection. Failures are sent back as an "error" event.
     * @param connection the connection
     * @param frame the text frame {"event":name,"data":...}
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public void dispatch( WebsocketConnection connection, String frame )
    {
        String name = null;
        try
        {
            Json json = new Json();
            Map<String, Object> message = json.fromJson( frame, Map.class );
            name = message == null ? null : (String)message.get( "event" );
            WebSocketEvent event = findEvent( name );
            if( event == null )
            {
                throw new ClientMessageException( "unknown event: " + name );
            }
            Object data = convert( json, message.get( "data" ), dataType( event.getClass() ) );
            try( UserAccountScope scope = connection.getUserAccountID() == null ? null : UserAccountScope.create( connection.getUserAccountID() ) )
            {
                event.handle( this, connection, data );
            }
        }
        catch( Throwable e )
        {
            if( !(e instanceof ClientMessageException) )
            {
                LOG.log( Level.WARNING, "event " + name + " failed", e );
            }
            Map<String, Object> error = new LinkedHashMap<>();
            error.put( "event", name );
            error.put( "message", e.getMessage() != null ? e.getMessage() : e.toString() );
            try
            {
                connection.send( toFrame( ERROR_EVENT, error ) );
            }
            catch( IOException ex )
            {
                LOG.log( Level.FINE, "sending the error failed", ex );
            }
        }
    }

    private static WebSocketEvent<?> findEvent( String name )
    {
        for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) )
        {
            if( event.getEventName().equals( name ) )
            {
                return event;
            }
        }
        return null;
    }

    /**
     * The type of the data of an event: the type argument of WebSocketEvent.
     * @param type the event class
     * @return the data type, Object if unknown
     */
    public static Type dataType( Class<?> type )
    {
        return typeArgument( type, WebSocketEvent.class, 0 );
    }

    /**
     * Finds a type argument of a generic super class, also where a generic class between them passes its own type variable on.
     * @param type the sub class
     * @param generic the generic super class
     * @param index the index of the type argument
     * @return the type argument, Object if unknown
     */
    public static Type typeArgument( Class<?> type, Class<?> generic, int index )
    {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        for( Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass() )
        {
            Type superType = cls.getGenericSuperclass();
            if( superType instanceof ParameterizedType )
            {
                Type[] args = ((ParameterizedType)superType).getActualTypeArguments();
                TypeVariable<?>[] vars = cls.getSuperclass().getTypeParameters();
                for( int i = 0; i < args.length; i++ )
                {
                    bound.put( vars[i], bound.getOrDefault( args[i], args[i] ) );
                }
                if( cls.getSuperclass() == generic )
                {
                    Type arg = bound.get( vars[index] );
                    return arg instanceof Class || arg instanceof ParameterizedType ? arg : Object.class;
                }
            }
        }
        return Object.class;
    }

    /**
     * Converts parsed JSON data to a type.
     * @param json the JSON converter
     * @param data the parsed data (map, list, string, number, boolean or null)
     * @param type the target type
     * @return the converted data
     */
    public static Object convert( Json json, Object data, Type type )
    {
        if( data == null || type == Void.class )
        {
            return null;
        }
        if( type == Object.class || (type == String.class && data instanceof String) )
        {
            return data;
        }
        if( type == String.class )
        {
            return String.valueOf( data );
        }
        return json.fromJson( json.toJson( data ), type );
    }

    /**
     * Creates the frame of an event.
     * @param event the event name
     * @param data the data
     * @return the JSON text
     */
    public static String toFrame( String event, Object data )
    {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put( "event", event );
        frame.put( "data", data );
        return new Json().toJson( frame );
    }
}
