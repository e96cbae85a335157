package com.inet.drive.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.inet.drive.TestHost;
import com.inet.lib.json.Json;

/**
 * A client of the web GUI as the browser would be one: a web socket to /ws for the events and HTTP calls of the service
 * methods at /drive/?method=..., both signed in as one user.
 */
final class GuiClient implements AutoCloseable
{
    private static final long TIMEOUT = 15000;

    private final String auth;

    private final HttpClient http = HttpClient.newHttpClient();

    private final WebSocket socket;

    private final List<Map<String, Object>> frames = new ArrayList<>();

    /** The polling id that the host told this connection. */
    final String pollingID;

    /**
     * Opens the web socket and waits for the polling id.
     * @param user the user, signed in by basic auth with the password = name
     */
    GuiClient( String user ) throws Exception
    {
        auth = "Basic " + Base64.getEncoder().encodeToString( (user + ':' + user).getBytes( StandardCharsets.UTF_8 ) );
        socket = http.newWebSocketBuilder().header( "Authorization", auth )
                        .buildAsync( URI.create( "ws://127.0.0.1:" + TestHost.port() + "/ws" ), new WebSocket.Listener()
                        {
                            private final StringBuilder text = new StringBuilder();

                            @Override
                            public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last )
                            {
                                text.append( data );
                                if( last )
                                {
                                    Map<String, Object> frame = new Json().fromJson( text.toString(), Map.class );
                                    text.setLength( 0 );
                                    synchronized( frames )
                                    {
                                        frames.add( frame );
                                        frames.notifyAll();
                                    }
                                }
                                webSocket.request( 1 );
                                return null;
                            }
                        } ).get( TIMEOUT, TimeUnit.MILLISECONDS );
        pollingID = (String)await( "pollingid", d -> true );
    }

    /**
     * Sends an event to the server.
     * @param event the event name
     * @param data the data, written as JSON
     */
    void send( String event, Object data ) throws Exception
    {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put( "event", event );
        frame.put( "data", data );
        socket.sendText( new Json().toJson( frame ), true ).get( TIMEOUT, TimeUnit.MILLISECONDS );
    }

    /**
     * Waits for the first event of a name whose data the filter accepts and takes it from the received frames (the server sends
     * the answers of a request from several threads, so their order is not fixed).
     * @param event the event name
     * @param filter tests the data
     * @return the data
     */
    Object await( String event, Predicate<Object> filter ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized( frames )
        {
            while( true )
            {
                for( int i = 0; i < frames.size(); i++ )
                {
                    Map<String, Object> frame = frames.get( i );
                    if( event.equals( frame.get( "event" ) ) && filter.test( frame.get( "data" ) ) )
                    {
                        frames.remove( i );
                        return frame.get( "data" );
                    }
                }
                long wait = end - System.currentTimeMillis();
                if( wait <= 0 )
                {
                    fail( "no event " + event + " in " + frames.stream().map( f -> f.get( "event" ) ).toList() );
                }
                frames.wait( wait );
            }
        }
    }

    /**
     * Waits for an event of a name whose data is a map with a value.
     * @param event the event name
     * @param key the key in the data
     * @param value the value
     * @return the data
     */
    @SuppressWarnings( "unchecked" )
    Map<String, Object> await( String event, String key, Object value ) throws InterruptedException
    {
        return (Map<String, Object>)await( event, d -> d instanceof Map && value.equals( ((Map<?, ?>)d).get( key ) ) );
    }

    /**
     * Calls a service method with JSON data.
     * @param method the method name
     * @param data the data, written as JSON
     * @return the HTTP response
     */
    HttpResponse<String> call( String method, Object data ) throws IOException, InterruptedException
    {
        HttpRequest request = request( "?method=" + method ).header( "Content-Type", "application/json" )
                        .POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( data ) ) ).build();
        return http.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Calls a service method with JSON data that must succeed.
     * @param method the method name
     * @param data the data, written as JSON
     * @return the parsed JSON result
     */
    Object ok( String method, Object data ) throws IOException, InterruptedException
    {
        HttpResponse<String> response = call( method, data );
        assertEquals( 200, response.statusCode(), response.body() );
        return new Json().fromJson( response.body(), Object.class );
    }

    /**
     * Sends a GET request to the servlet.
     * @param query the query after /drive/, e.g. "?method=drive.download&amp;entry=..."
     * @return the response with the body as bytes
     */
    HttpResponse<byte[]> get( String query ) throws IOException, InterruptedException
    {
        return http.send( request( query ).GET().build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    /**
     * Sends a request with a body to the servlet.
     * @param query the query after /drive/
     * @param contentType the content type
     * @param body the body
     * @return the response with the body as text
     */
    HttpResponse<String> post( String query, String contentType, byte[] body ) throws IOException, InterruptedException
    {
        HttpRequest request = request( query ).header( "Content-Type", contentType ).POST( HttpRequest.BodyPublishers.ofByteArray( body ) ).build();
        return http.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    private HttpRequest.Builder request( String query )
    {
        return HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + "/drive/" + query ) ).header( "Authorization", auth );
    }

    /**
     * @param value a query value
     * @return the value URL-encoded
     */
    static String enc( String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Builds a map from key/value pairs.
     * @param keyValues the keys and values
     * @return the map
     */
    static Map<String, Object> map( Object... keyValues )
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for( int i = 0; i < keyValues.length; i += 2 )
        {
            map.put( (String)keyValues[i], keyValues[i + 1] );
        }
        return map;
    }

    @Override
    public String toString()
    {
        synchronized( frames )
        {
            return new Json().toJson( frames );
        }
    }

    @Override
    public void close()
    {
        socket.sendClose( WebSocket.NORMAL_CLOSURE, "" ).orTimeout( TIMEOUT, TimeUnit.MILLISECONDS );
    }
}
