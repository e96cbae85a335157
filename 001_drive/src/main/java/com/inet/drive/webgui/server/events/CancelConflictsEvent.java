package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Handle cancel conflicts action for drive web gui
 *
 */
public class CancelConflictsEvent extends WebSocketEvent<SingleStringData> {

    /**
     * Cancels the conflicts process of current user if any
     * 
     * @param eventHandler the handler
     * @param connection the client connection
     * @param singleStringData the id of the conflicts
     * @throws IOException if send message fails for fail old socket or server errors
     */
    public void cancelConflicts( WebSocketEventHandler eventHandler, WebsocketConnection connection,
            SingleStringData singleStringData ) throws IOException {

        // Addressed by the current user's account rather than this connection's polling ID. The
        // conflict ID from the payload is sent unchanged with RESOLVE_CLOSE.
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        SessionRegistry.getInstance().sendToUser( currentUserAccountID, DriveEventSender.RESOLVE_CLOSE,
                                                  singleStringData.getContent() );
    }

    @Override
    public String getEventName() {
        // The client sends this name to reach this handler; both sides must agree on it.
        return "drive.conflicts.cancel";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        SingleStringData payload ) throws IOException {
        cancelConflicts( eventHandler, connection, payload );
    }
}
