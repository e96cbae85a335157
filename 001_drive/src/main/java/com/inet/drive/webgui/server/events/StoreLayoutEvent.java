/*
 * Stores the file listing layout sent by the client in the current user's account data, as a JSON
 * string under DriveModule.listLayoutField. handle only delegates to saveLayout.
 */
package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.DriveModule;
import com.inet.drive.webgui.server.data.ListLayoutData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Event to store the layout of the file listing in the user data.
 */
public class StoreLayoutEvent extends WebSocketEvent<ListLayoutData>
{

    @Override
    public void handle( WebSocketEventHandler reporter, WebsocketConnection connection, ListLayoutData layout ) throws IOException
    {
        saveLayout( reporter, connection, layout );
    }

    public void saveLayout( WebSocketEventHandler reporter, WebsocketConnection connection, ListLayoutData layout ) throws IOException
    {
        // A new MutableUserData carries only the layout field. The update therefore passes just
        // this one value, for the account that UserManager reports as current while the event is
        // handled.
        MutableUserData userData = new MutableUserData();
        userData.put( DriveModule.listLayoutField, new Json().toJson( layout ) );
        UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccountID(), userData );
    }

    @Override
    public String getEventName()
    {
        return "drive.store.layout"; //$NON-NLS-1$
    }

}
