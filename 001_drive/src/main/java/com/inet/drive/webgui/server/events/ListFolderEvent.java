package com.inet.drive.webgui.server.events;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Synchronization;
import com.inet.drive.webgui.server.data.ListFolderRequest;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Provide the content for the list panel;
 *
 */
public class ListFolderEvent extends WebSocketEvent<ListFolderRequest> {

    /**
     * Send the content of a folder for the list panel
     *
     * @param eventHandler     the given handler
     * @param connection       the client connection
     * @param listFolderRequest the folderID
     * @throws IOException if send message fails for fail old socket or server errors
     */
    public void listFolder( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                            ListFolderRequest listFolderRequest ) throws IOException {
        assert DriveEventSender.logDebug( "Request: " + getEventName() + ", folderID: " + listFolderRequest.getId() );

        // Only reload requests resolve the entry; otherwise the contents update is queued right
        // away.
        if( listFolderRequest.isReload() ) {
            // Resolve the entry
            Drive drive = Drive.getInstance();
            DriveEntry entry = drive.resolve( listFolderRequest.getId() );
            // For a missing entry, REMOVED is fired on the session and no contents update follows.
            // The name falls back to "unknown name" and the parent ID is null when the ID does not
            // resolve.
            if( entry == null || !entry.exists() ) {
                // notify the session that the entry was removed
                @Nullable
                SessionRegistry.ClientSession session = SessionRegistry.getInstance().getSession( connection.getPollingID() );
                if( session == null ) {
                    return;
                }
                String name = entry == null ? "unknown name" : entry.getName();
                String parentId = entry == null ? null : entry.getMetaData( MetaData.PARENT_ID );
                session.fireEvent( DriveObserver.EventType.REMOVED,
                                   new DriveObserver.EventType.RemoveEvent( listFolderRequest.getId(), parentId, name ) );
                return;
            }
            // Folders are synchronized before their tree is queued. Non-folder entries skip both
            // steps but still get the contents update.
            if( entry.hasFeature( Folder.class ) ) {
                entry.runFeature( Synchronization.class, sync -> sync.synchronize() );
                // Send the partial tree from the entry upwards
                RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.TREE_FOR_ENTRY, entry);
            }
        }
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.FOLDER_CONTENTS_UPDATE,
                                            listFolderRequest );
    }

    @Override
    public String getEventName() {
        return "drive.listFolder";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        ListFolderRequest payload ) throws IOException {
        listFolder( eventHandler, connection, payload );
    }
}
