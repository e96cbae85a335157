/*
 * Turns a client's selection of a drive entry ID into a queued TREE_FOR_ENTRY request for the
 * sender's polling connection. It first checks that the ID resolves in the drive, and it drops
 * invalid selections silently without a reply.
 */
package com.inet.drive.webgui.server.events;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * An entry in the drive is selected.
 */
public class SelectEntryEvent extends WebSocketEvent<String>
{

    @Override
    public void handle( WebSocketEventHandler reporter, WebsocketConnection connection, String selectedEntryID ) throws IOException
    {
        selectEntry( reporter, connection, selectedEntryID );
    }

    public void selectEntry( WebSocketEventHandler reporter, WebsocketConnection connection, String selectedEntryID ) throws IOException
    {
        Drive drive = DriveHolder.getDrive();
        // A missing ID ends the handling before resolve is called.
        if( selectedEntryID == null )
        {
            return;
        }
        DriveEntry selectedEntry = drive.resolve( selectedEntryID );
        if( selectedEntry == null )
        {
            return;
        }
        // Only an entry whose own ID equals the requested ID is accepted. If resolve returns an
        // entry with a different ID, nothing is queued.
        if( !selectedEntryID.equals( selectedEntry.getID() ) )
        {
            return;
        }
        assert DriveEventSender
                .logDebug( "Request: " + getEventName() + ", folderID: " + selectedEntryID ); //$NON-NLS-1$ //$NON-NLS-2$
        // The resolved DriveEntry itself is queued as the payload, not the ID string.
        RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.TREE_FOR_ENTRY, selectedEntry );
    }

    @Override
    public String getEventName()
    {
        return "drive.selectEntry"; //$NON-NLS-1$
    }

}
