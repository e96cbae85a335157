package com.inet.drive.webgui.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.inet.drive.TestHost;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;

/**
 * A web socket client of the running program, signed in as a user: sends frames {event,data} and waits for named events.
 */
final class WsClient implements AutoCloseable
{
    private final BlockingQueue<Map<String, Object>> frames = new LinkedBlockingQueue<>();

    private final WebSocket socket;

    private final String pollingID;

    private final Map<?, ?> connectData;

    /**
     * Connects and sends drive.connect, as the client does on start.
     * @param user the user
     */
    WsClient( String user ) throws Exception
    {
        StringBuilder text = new StringBuilder();
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ':' + user).getBytes( StandardCharsets.UTF_8 ) ) )
                        .buildAsync( URI.create( "ws://127.0.0.1:" + TestHost.port() + "/ws" ), new WebSocket.Listener()
                        {
                            @Override
                            public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last )
                            {
                                text.append( data );
                                if( last )
                                {
                                    frames.add( new Json().fromJson( text.toString(), Map.class ) );
                                    text.setLength( 0 );
                                }
                                webSocket.request( 1 );
                                return null;
                            }
                        } ).get( 10, TimeUnit.SECONDS );
        pollingID = (String)await( WebSocketEventHandler.POLLING_ID_EVENT );
        send( "drive.connect", null );
        connectData = (Map<?, ?>)await( "drive.connect" );
    }

    /**
     * @return the answer to drive.connect
     */
    Map<?, ?> connectData()
    {
        return connectData;
    }

    /**
     * @return the polling id of the connection
     */
    String pollingID()
    {
        return pollingID;
    }

    /**
     * Sends an event.
     * @param event the event name
     * @param data the data, as JSON object
     */
    void send( String event, Object data ) throws Exception
    {
        socket.sendText( WebSocketEventHandler.toFrame( event, data ), true ).get( 10, TimeUnit.SECONDS );
    }

    /**
     * Waits for an event, skipping others.
     * @param event the event name
     * @return its data
     */
    Object await( String event ) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while( System.currentTimeMillis() < end )
        {
            Map<String, Object> frame = frames.poll( 200, TimeUnit.MILLISECONDS );
            if( frame != null && event.equals( frame.get( "event" ) ) )
            {
                return frame.get( "data" );
            }
            if( frame != null && WebSocketEventHandler.ERROR_EVENT.equals( frame.get( "event" ) ) )
            {
                throw new AssertionError( "error event: " + frame );
            }
        }
        throw new AssertionError( "no event " + event );
    }

    @Override
    public void close()
    {
        socket.sendClose( WebSocket.NORMAL_CLOSURE, "" );
    }
}
