package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Send the single entry of an entry guiID
 * 
 *
 */
public class SingleEntryEvent extends WebSocketEvent<SingleIDData> {

    /**
     * @param eventHandler the handler
     * @param connection the client connection
     * @param data the id of requested entry
     * @throws IOException if send message fails for fail old socket or server errors
     */
    public void sendSingleEntry( WebSocketEventHandler eventHandler, WebsocketConnection connection, SingleIDData data )
            throws IOException {
        // The requested ID is passed on unresolved; the SINGLE_ENTRY sender does the lookup for
        // this connection's polling ID.
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.SINGLE_ENTRY, data );
    }

    @Override
    public String getEventName() {
        // The client sends this name to reach this handler; both sides must agree on it.
        return "drive.singleentry";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, SingleIDData data )
            throws IOException {
        sendSingleEntry( eventHandler, connection, data );
    }

}
