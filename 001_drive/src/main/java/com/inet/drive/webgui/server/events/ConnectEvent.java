package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

/**
 * Handles the "connect" event by sending an "open session" task, sending back
 * the connect acknowledgment event, sending the tree data and then sending the
 * current ProgressStartEvent for task, if the connected client is the client
 * responsible for the progress;
 * 
 *
 */
public class ConnectEvent extends WebSocketEvent<Void> {

    /**
     * Start a session and send the connection data
     * 
     * @param eventHandler the handler
     * @param connection the client connection
     * @throws IOException if send message fails for fail old socket or server errors
     */
    public void connect( WebSocketEventHandler eventHandler, WebsocketConnection connection, Void payload )
            throws IOException {
        assert DriveEventSender.logDebug( "Request: " + getEventName() );

        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // The session is opened before anything is queued for this polling ID. The connect
        // acknowledgment, then the tree, then the start events are queued in that order.
        SessionRegistry.getInstance().openSession( connection.getPollingID(), currentUserAccountID );
        // send connect ack
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.CONNECT, null );
        // send tree
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.TREE, null );
        // restart progress bar
        List<ProgressStartEvent> startEvents =
            ProgressManager.getInstance().getStartEventsForUser( currentUserAccountID );
        // On every connect, start events for all of the user's tasks are queued again, but only to
        // this polling ID.
        if( !startEvents.isEmpty() ) {
            for( ProgressStartEvent startEvent : startEvents ) {
                RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.PROGRESS_START,
                                                    startEvent );
            }
        }
    }

    @Override
    public String getEventName() {
        // The client sends this name to reach this handler; both sides must agree on it.
        return "drive.connect";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Void payload )
            throws IOException {
        connect( eventHandler, connection, payload );
    }

}
