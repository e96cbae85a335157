package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Cancel a running task;<br>
 * 
 *
 */
public class CancelTaskEvent extends WebSocketEvent<SingleIDData>{

    /**
     * Cancel a running task
     * 
     * @param eventHandler
     *            the handler
     * @param connection
     *            the client connection
     * @param data
     *            the ID of the task to cancel
     * @throws IOException
     *             if send message fails for fail old socket or server errors
     */
    public void cancelTask( WebSocketEventHandler eventHandler, WebsocketConnection connection, SingleIDData data )
            throws IOException {
        // Runs only when assertions are enabled; the assert fails if logDebug returns false.
        assert DriveEventSender.logDebug( "Request: " + getEventName() + " ID:" + data.getId() );

        // Cancels by task ID alone; the connection and handler are not consulted.
        ProgressManager.getInstance().cancelProgress( data.getId() );
    }

    @Override
    public String getEventName() {
        return "drive.task.cancel";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, SingleIDData data )
            throws IOException {
        cancelTask( eventHandler, connection, data );
    }

}
