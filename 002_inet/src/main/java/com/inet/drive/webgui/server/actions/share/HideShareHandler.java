package com.inet.drive.webgui.server.actions.share;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.events.DriveEventType;
import com.inet.drive.webgui.server.state.StateManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Handles the "drive.share.hide" websocket event. It hides shared entries only for the account
 * logged in on the current thread.
 */
public class HideShareHandler extends WebSocketEvent<HideShareHandler.HideShareHandlerData>
{
    /**
     * Hides the shared entries with the given ids from the current user.
     * @param eventHandler the event handler
     * @param connection the connection
     * @param data id array of entries to hide from the current user.
     * @throws IOException if an I/O error occurs
     */
    public void hideShares( WebSocketEventHandler eventHandler, WebsocketConnection connection, HideShareHandlerData data )
            throws IOException
    {
        // Without a logged-in account nothing is hidden and no event is sent.
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if (currentUserAccountID == null) {
            return;
        }

        ShareManager manager = ShareManager.getInstance();
        // Each id is hidden for the current user only. If ids was never set, this throws
        // NullPointerException before any share is hidden. An empty set hides nothing but still
        // sends the event below.
        data.ids.forEach( id -> manager.hideShareFromUser( id, currentUserAccountID ) );

        // Sent once after all ids are hidden, and only to the current user, whether or not any id
        // matched.
        DriveEntry sharedWithMe = Drive.getInstance().resolve( "SharedWithMe" );
        StateManager.getInstance()
                .sendEvent( currentUserAccountID, DriveEventType.ENTRY_CHANGED,
                    sharedWithMe );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName()
    {
        return "drive.share.hide";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Object data ) throws IOException
    {
        // The incoming data must be a HideShareHandlerData, otherwise the cast throws
        // ClassCastException.
        hideShares( eventHandler, connection, (HideShareHandlerData)data );
    }

    @JsonData
    public static class HideShareHandlerData
    {
        @Nonnull
        private Set<@Nonnull String> ids;

        public HideShareHandlerData()
        {
            // empty constructor for json
        }

        public HideShareHandlerData( @Nonnull String... ids )
        {
            // Set.of throws on a duplicate or null id and returns an unmodifiable set.
            this.ids = Set.of( ids );
        }
    }
}
