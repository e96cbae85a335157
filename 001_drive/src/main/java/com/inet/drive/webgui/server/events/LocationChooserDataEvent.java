package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.FolderListRequest;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Sends the folder data for the location chooser
 * 
 *
 */
public class LocationChooserDataEvent extends WebSocketEvent<FolderListRequest> {
    /**
     * Sends the folder data for the location chooser
     * 
     * @param eventHandler
     *            the handler
     * @param connection
     *            the client connection
     * @param payload
     *            the folder ID
     * @throws IOException
     *             if send message fails for fail old socket or server errors
     */
    public void sendLocationChooserData( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                                         FolderListRequest payload ) throws IOException {
        // The request is forwarded unchanged; the folder data is built by the
        // LOCATION_CHOOSER_DATA sender for this polling ID.
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.LOCATION_CHOOSER_DATA,
                                            payload );
    }

    @Override
    public String getEventName() {
        // The client sends this name to reach this handler; both sides must agree on it.
        return "drive.locationchooser.getdata";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        FolderListRequest payload ) throws IOException {
        sendLocationChooserData( eventHandler, connection, payload );
    }
}
