/*
 * Starts the program through TestHost and drives it the way a browser and a plug-in would. As
 * alice, signed in by basic auth, it fetches the drive page, its script and the web API and checks
 * each status, content type or body. It then opens a web socket, sends a drive.connect event and
 * waits for a frame that carries the same event. Finally, as admin, it writes a file through the
 * Drive API and reads it back through a drive: URL.
 */
package com.inet.drive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.inet.drive.api.Drive;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The program started as its main starts it: the stand-in host loads DrivePlugin and serves its page, web API and web socket.
 */
public class StartTest
{
    @Test
    public void startServesPageApiWebSocketAndDriveUrls() throws Exception
    {
        // This first TestHost call starts the program lazily through port(), so the later calls,
        // including the web socket URL, reach the same server.
        HttpResponse<String> page = TestHost.http( "alice", "GET", "/drive/", null );
        assertEquals( 200, page.statusCode() );
        // orElse("") turns a missing header into a failed assertion instead of an exception.
        assertTrue( page.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/html" ) );

        HttpResponse<String> script = TestHost.http( "alice", "GET", "/remotegui/drive.js", null );
        assertEquals( 200, script.statusCode() );
        assertTrue( script.headers().firstValue( "Content-Type" ).orElse( "" ).contains( "javascript" ) );

        HttpResponse<String> api = TestHost.http( "alice", "GET", "/api/drive", null );
        assertEquals( 200, api.statusCode() );
        // The body is passed as the failure message, so a mismatch shows what the API returned.
        assertTrue( api.body().contains( "Drive" ), api.body() );

        // The listener runs on the client's threads, so the queue hands each text frame over to
        // the test thread.
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The web socket builder does not use TestHost.request, so the Authorization header is
        // built here in the same form as TestHost.auth: basic auth with the user name as the
        // password.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "alice:alice".getBytes( StandardCharsets.UTF_8 ) ) )
                        .buildAsync( URI.create( "ws://127.0.0.1:" + TestHost.port() + "/ws" ), new WebSocket.Listener()
                        {
                            @Override
                            public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last )
                            {
                                frames.add( data.toString() );
                                // Each callback asks for one more message; without this request
                                // the socket would deliver no further frames.
                                webSocket.request( 1 );
                                return null;
                            }
                        } ).get( 10, TimeUnit.SECONDS );
        socket.sendText( "{\"event\":\"drive.connect\",\"data\":{}}", true ).get( 10, TimeUnit.SECONDS );
        boolean connected = false;
        // Takes frames until one carries the drive.connect event; other frames are skipped. The
        // loop ends early when poll returns null after 10 seconds without a frame, and then the
        // assertion below fails.
        for( String frame; !connected && (frame = frames.poll( 10, TimeUnit.SECONDS )) != null; )
        {
            connected = frame.contains( "\"event\":\"drive.connect\"" );
        }
        assertTrue( connected, "drive.connect is answered" );
        socket.sendClose( WebSocket.NORMAL_CLOSURE, "" );

        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            Drive.getInstance().createOrReplace( "/started.txt", new java.io.ByteArrayInputStream( "up".getBytes( StandardCharsets.UTF_8 ) ) );
            // The drive: URL is opened while the admin scope is still open, on the same thread
            // that created the file.
            try( InputStream in = new URL( "drive:/started.txt" ).openStream() )
            {
                assertEquals( "up", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
            }
        }
    }
}
