package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.UserOrGroupNameRequest;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Sends the name of an user or group
 * 
 *
 */
public class UserOrGroupNameEvent extends WebSocketEvent<UserOrGroupNameRequest> {

    /**
     * @param eventHandler the handler
     * @param connection the client connection
     * @param data the user or group guid
     * @throws IOException
     *             if send message fails for fail old socket or server errors
     */
    public void sendUserOrGroupName( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                                     UserOrGroupNameRequest data ) throws IOException {
        // Only the exact string "user" selects USER_NAME. Any other type, including null, is
        // treated as a group; the constant-first equals avoids a NullPointerException.
        if( "user".equals( data.getType() ) ) {
            RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.USER_NAME, data.getId() );
        } else {
            RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.GROUP_NAME, data.getId() );
        }   
    }

    @Override
    public String getEventName() {
        return "drive.userorgroupname";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        UserOrGroupNameRequest data ) throws IOException {
        sendUserOrGroupName( eventHandler, connection, data );
    }
}
