package com.inet.drive.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * A client of the web GUI as the browser would be one: a web socket to /ws for the events and HTTP calls of the service
 * methods at /drive/?method=..., both signed in as one user. The static methods make the HTTP calls without a web socket
 * and set up the entries of a test through the drive.
 */
public final class GuiClient implements AutoCloseable
{
    private static final long TIMEOUT = 15000;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String user;

    private final WebSocket socket;

    private final List<Map<String, Object>> frames = new ArrayList<>();

    /** The polling id that the host told this connection. */
    public final String pollingID;

    /**
     * Opens the web socket and waits for the polling id.
     * @param user the user, signed in by basic auth with the password = name
     */
    public GuiClient( String user ) throws Exception
    {
        this.user = user;
        socket = HTTP.newWebSocketBuilder().header( "Authorization", TestHost.auth( user ) )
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
        pollingID = (String)await( WebSocketEventHandler.POLLING_ID_EVENT );
    }

    /**
     * Sends drive.connect, as the client does on start.
     * @return the answer to drive.connect
     */
    @SuppressWarnings( "unchecked" )
    public Map<String, Object> connect() throws Exception
    {
        send( "drive.connect", null );
        return (Map<String, Object>)await( "drive.connect" );
    }

    /**
     * Sends an event to the server.
     * @param event the event name
     * @param data the data, written as JSON
     */
    public void send( String event, Object data ) throws Exception
    {
        socket.sendText( WebSocketEventHandler.toFrame( event, data ), true ).get( TIMEOUT, TimeUnit.MILLISECONDS );
    }

    /**
     * Waits for the first event of a name whose data the filter accepts and takes it from the received frames (the server sends
     * the answers of a request from several threads, so their order is not fixed). An error event ends the wait with a failure.
     * @param event the event name
     * @param filter tests the data
     * @return the data
     */
    public Object await( String event, Predicate<Object> filter ) throws InterruptedException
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
                    if( WebSocketEventHandler.ERROR_EVENT.equals( frame.get( "event" ) ) )
                    {
                        fail( "error event while waiting for " + event + ": " + frame );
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
     * Waits for the first event of a name.
     * @param event the event name
     * @return the data
     */
    public Object await( String event ) throws InterruptedException
    {
        return await( event, d -> true );
    }

    /**
     * Waits for an event of a name whose data is a map with a value.
     * @param event the event name
     * @param key the key in the data
     * @param value the value
     * @return the data
     */
    @SuppressWarnings( "unchecked" )
    public Map<String, Object> await( String event, String key, Object value ) throws InterruptedException
    {
        return (Map<String, Object>)await( event, d -> d instanceof Map && value.equals( ((Map<?, ?>)d).get( key ) ) );
    }

    /**
     * Calls a service method with JSON data as the user of this client.
     * @param method the method name
     * @param data the data, written as JSON
     * @return the HTTP response
     */
    public HttpResponse<String> call( String method, Object data ) throws IOException, InterruptedException
    {
        return call( user, method, data );
    }

    /**
     * Calls a service method with JSON data that must succeed, as the user of this client.
     * @param method the method name
     * @param data the data, written as JSON
     * @return the parsed JSON result
     */
    public Map<String, Object> ok( String method, Object data ) throws IOException, InterruptedException
    {
        return ok( user, method, data );
    }

    /**
     * Sends a GET request to the servlet as the user of this client.
     * @param query the query after /drive/, e.g. "?method=drive.download&amp;entry=..."
     * @return the response with the body as bytes
     */
    public HttpResponse<byte[]> get( String query ) throws IOException, InterruptedException
    {
        return get( user, query );
    }

    /**
     * Sends a request with a body to the servlet as the user of this client.
     * @param query the query after /drive/
     * @param contentType the content type
     * @param body the body
     * @return the response with the body as text
     */
    public HttpResponse<String> post( String query, String contentType, byte[] body ) throws IOException, InterruptedException
    {
        return post( user, query, contentType, body );
    }

    /**
     * Calls a service method with JSON data.
     * @param user the user
     * @param method the method name
     * @param data the data, written as JSON
     * @return the HTTP response
     */
    public static HttpResponse<String> call( String user, String method, Object data ) throws IOException, InterruptedException
    {
        return post( user, "?method=" + method, "application/json", bytes( new Json().toJson( data ) ) );
    }

    /**
     * Calls a service method with JSON data that must succeed.
     * @param user the user
     * @param method the method name
     * @param data the data, written as JSON
     * @return the parsed JSON result, null for none
     */
    @SuppressWarnings( "unchecked" )
    public static Map<String, Object> ok( String user, String method, Object data ) throws IOException, InterruptedException
    {
        HttpResponse<String> response = call( user, method, data );
        assertEquals( 200, response.statusCode(), method + ": " + response.body() );
        return new Json().fromJson( response.body(), Map.class );
    }

    /**
     * Sends a GET request to the servlet.
     * @param user the user
     * @param query the query after /drive/, e.g. "?method=drive.download&amp;entry=..."
     * @return the response with the body as bytes
     */
    public static HttpResponse<byte[]> get( String user, String query ) throws IOException, InterruptedException
    {
        return HTTP.send( TestHost.request( user, "/drive/" + query ).GET().build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    /**
     * Sends a request with a body to the servlet.
     * @param user the user
     * @param query the query after /drive/
     * @param contentType the content type
     * @param body the body
     * @return the response with the body as text
     */
    public static HttpResponse<String> post( String user, String query, String contentType, byte[] body ) throws IOException, InterruptedException
    {
        HttpRequest request = TestHost.request( user, "/drive/" + query ).header( "Content-Type", contentType ).POST( HttpRequest.BodyPublishers.ofByteArray( body ) ).build();
        return HTTP.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Creates a folder in the home folder of a user.
     * @param user the user
     * @param name a name unique for the test
     * @return the folder
     */
    public static DriveEntry homeFolder( String user, String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return TestHost.home().getFeature( Folder.class ).createChild( name );
        }
    }

    /**
     * Creates a folder as a user.
     * @param user the user
     * @param parentID the id of the parent folder
     * @param name the folder name
     * @return the folder
     */
    public static DriveEntry folder( String user, String parentID, String name ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return Drive.getInstance().resolve( parentID ).getFeature( Folder.class ).createChild( name );
        }
    }

    /**
     * Creates a file as a user.
     * @param user the user
     * @param folderID the id of the folder
     * @param name the file name
     * @param content the content
     * @return the file
     */
    public static DriveEntry file( String user, String folderID, String name, byte[] content ) throws Exception
    {
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            return Drive.getInstance().resolve( folderID ).getFeature( Folder.class ).createChild( new DataEntry( name, new ByteArrayInputStream( content ) ) );
        }
    }

    /**
     * Creates a text file as a user.
     * @param user the user
     * @param folderID the id of the folder
     * @param name the file name
     * @param text the content
     * @return the file
     */
    public static DriveEntry file( String user, String folderID, String name, String text ) throws Exception
    {
        return file( user, folderID, name, bytes( text ) );
    }

    /**
     * @param text a text
     * @return its UTF-8 bytes
     */
    public static byte[] bytes( String text )
    {
        return text.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * @param width the width
     * @param height the height
     * @return a PNG picture of noise (which compresses badly, so the file size grows with the picture)
     */
    public static byte[] png( int width, int height ) throws Exception
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Random random = new Random( 1 );
        for( int x = 0; x < width; x++ )
        {
            for( int y = 0; y < height; y++ )
            {
                image.setRGB( x, y, random.nextInt() );
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }

    /**
     * @param value a query value
     * @return the value URL-encoded
     */
    public static String enc( String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    /**
     * Builds a map from key/value pairs.
     * @param keyValues the keys and values
     * @return the map
     */
    public static Map<String, Object> map( Object... keyValues )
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
