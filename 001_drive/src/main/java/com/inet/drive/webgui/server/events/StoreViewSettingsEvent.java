/*
 * Stores the view settings sent by the client in the current user's account data, serialized to
 * JSON under DriveModule.clientSettingsField. It follows the same steps as the layout store and
 * differs only in the field and the payload type.
 */
package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.DriveModule;
import com.inet.drive.webgui.server.data.ViewSettings;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * The client sends view settings to server for storing in user data.
 */
public class StoreViewSettingsEvent extends WebSocketEvent<ViewSettings>
{
    @Override
    public void handle( WebSocketEventHandler reporter, WebsocketConnection connection, ViewSettings settings ) throws IOException
    {
        saveViewSettings( reporter, connection, settings );
    }

    public void saveViewSettings( WebSocketEventHandler reporter, WebsocketConnection connection,
                                   ViewSettings settings ) throws IOException
    {
        // Only the settings field is put into the new MutableUserData. The update goes to the
        // account that UserManager reports as current when the event is handled.
        MutableUserData userData = new MutableUserData();
        userData.put( DriveModule.clientSettingsField, new Json().toJson( settings ) );
        UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccountID(), userData );
    }

    @Override
    public String getEventName()
    {
        // This fixed name identifies the event for this handler.
        return "drive.store.viewsettings";
    }

}
