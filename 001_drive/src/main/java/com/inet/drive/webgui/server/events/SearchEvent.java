/*
 * Handles a websocket search message by queuing its ListFolderRequest under the sending
 * connection's polling ID, tagged as FOLDER_CONTENTS_PAGE; no reply is sent from here.
 */
package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Forward search of a term to the request queue of the current polling connection.
 */
public class SearchEvent extends WebSocketEvent<ListFolderRequest>
{

    @Override
    public void handle( WebSocketEventHandler reporter, WebsocketConnection connection, ListFolderRequest request ) throws IOException
    {
        // handle only delegates, so forwardSearch can be called directly with the same arguments
        // and behaves the same.
        forwardSearch( reporter, connection, request );
    }

    public void forwardSearch( WebSocketEventHandler reporter, WebsocketConnection connection,
                                ListFolderRequest request ) throws IOException
    {
        // The log call sits inside an assert, so the message is built and logged only when
        // assertions are enabled.
        assert DriveEventSender
                .logDebug( "Request: " + getEventName() + ", searchTerm: " + request.getId() ); //$NON-NLS-1$ //$NON-NLS-2$
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.FOLDER_CONTENTS_PAGE, request );
    }

    @Override
    public String getEventName()
    {
        return "drive.search"; //$NON-NLS-1$
    }

}
