package com.inet.drive.webgui.server.events;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;
import java.util.List;

/**
 * Sends entry details of one or more entries of a polling session
 * 
 *
 */
public class EntryDetailsEvent extends WebSocketEvent<MultipleEntriesRequest> {

    /**
     * Sends the details of the request
     * 
     * @param eventHandler the handler
     * @param connection the client connection
     * @param request the selected entries
     * @throws IOException if send message fails for fail old socket or server errors
     */
    public void sendEntryDetails( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                                  MultipleEntriesRequest request ) throws IOException {
        String pollingID = connection.getPollingID();
        SessionRegistry.ClientSession session = SessionRegistry.getInstance().getSession( pollingID );
        // Without a session for this polling ID, nothing is sent.
        if( session == null ) {
            return;
        }

        // Outside search mode only existing entries are selected; in search mode nonexistent ones
        // are kept too.
        boolean onlyExisting = !session.isSearchMode();
        List<DriveEntry> entriesToSend = request.getSelectedEntries( onlyExisting, true );
        // Exactly one entry gets an entry-details event, using the search variant in search mode.
        // Zero or several entries, including an empty selection, go out as SELECTION_DETAILS with
        // the list.
        if( entriesToSend.size() == 1 ) {
            if( session.isSearchMode() ) {
                RequestQueue.getInstance().enqueue( pollingID, DriveEventSender.ENTRY_DETAILS_SEARCH,
                                                    entriesToSend.get( 0 ) );
            } else {
                RequestQueue.getInstance().enqueue( pollingID, DriveEventSender.ENTRY_DETAILS, entriesToSend.get( 0 ) );
            }
        } else {
            RequestQueue.getInstance().enqueue( pollingID, DriveEventSender.SELECTION_DETAILS, entriesToSend );
        }

    }

    @Override
    public String getEventName() {
        return "drive.getentrydetails";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        MultipleEntriesRequest request ) throws IOException {
        sendEntryDetails( eventHandler, connection, request );
    }

}
