// Stand-in for the host platform: the web socket endpoint /ws of the web GUI. The handshake is signed in with HTTP basic auth
// (or the session's user); each connection gets a polling id; text frames go to WebSocketEventHandler.dispatch.
package com.inet.plugin;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * Web socket endpoint of the web GUI.
 */
public class HostWebSocketEndpoint extends Endpoint
{
    /** Path of the endpoint. */
    public static final String PATH = "/ws";

    private static final String USER = "drive.user";

    private static final String LOCALE = "drive.locale";

    /**
     * @return the configuration of the endpoint, with the sign-in of the handshake
     */
    public static ServerEndpointConfig config()
    {
        return ServerEndpointConfig.Builder.create( HostWebSocketEndpoint.class, PATH ).configurator( new ServerEndpointConfig.Configurator()
        {
            @Override
            public void modifyHandshake( ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response )
            {
                List<String> auth = request.getHeaders().get( "Authorization" );
                GUID user = auth == null || auth.isEmpty() ? null : HostRequestFilter.authenticate( auth.get( 0 ) );
                if( user == null && request.getHttpSession() instanceof HttpSession )
                {
                    Object sessionUser = ((HttpSession)request.getHttpSession()).getAttribute( HostRequestFilter.SESSION_USER );
                    user = sessionUser instanceof GUID ? (GUID)sessionUser : null;
                }
                sec.getUserProperties().put( USER, user );
                List<String> language = request.getHeaders().get( "Accept-Language" );
                sec.getUserProperties().put( LOCALE, language == null || language.isEmpty() ? null : language.get( 0 ) );
            }
        } ).build();
    }

    @Override
    public void onOpen( Session session, EndpointConfig config )
    {
        GUID user = (GUID)session.getUserProperties().get( USER );
        if( user == null )
        {
            try
            {
                session.close( new CloseReason( CloseReason.CloseCodes.VIOLATED_POLICY, "not signed in" ) );
            }
            catch( Exception e )
            {
                // the connection is gone anyway
            }
            return;
        }
        String language = (String)session.getUserProperties().get( LOCALE );
        Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag( language.split( "[,;]" )[0].trim() );
        String pollingID = UUID.randomUUID().toString();
        session.getUserProperties().put( "drive.pollingid", pollingID );
        WebsocketConnection connection = new WebsocketConnection( pollingID, user, text -> session.getBasicRemote().sendText( text ) );
        session.addMessageHandler( new MessageHandler.Whole<String>()
        {
            @Override
            public void onMessage( String message )
            {
                try( ClientLocale.Scope scope = ClientLocale.scope( locale ) )
                {
                    WebSocketEventHandler.getInstance().dispatch( connection, message );
                }
            }
        } );
        try
        {
            WebSocketEventHandler.getInstance().connectionOpened( connection );
        }
        catch( Exception e )
        {
            WebSocketEventHandler.getInstance().connectionClosed( pollingID );
        }
    }

    @Override
    public void onClose( Session session, CloseReason closeReason )
    {
        Object pollingID = session.getUserProperties().get( "drive.pollingid" );
        if( pollingID != null )
        {
            WebSocketEventHandler.getInstance().connectionClosed( pollingID.toString() );
        }
    }
}
