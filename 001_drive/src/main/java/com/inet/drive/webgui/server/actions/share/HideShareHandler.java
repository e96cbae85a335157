/*
 * Handles the "drive.share.hide" websocket event for the logged-in user. Each share id in the data
 * is hidden for that user through ShareManager. The "SharedWithMe" entry is then resolved and sent
 * to the user as an entry-details event. A connection that is not logged in is ignored.
 */
package com.inet.drive.webgui.server.actions.share;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Hides shares for the current user.
 *
 */
public class HideShareHandler extends WebSocketEvent<HideShareHandler.HideShareHandlerData> {

    public void hideShares( WebSocketEventHandler handler, WebsocketConnection conn, HideShareHandlerData data )
            throws IOException {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if (currentUserAccountID == null) {
            return; // not logged in => do not send any events
        }
        ShareManager shareManager = ShareManager.getInstance();
        // Shares are hidden only for the current account, not for other recipients.
        data.ids.forEach(s -> shareManager.hideShare(s, currentUserAccountID));
        DriveEntry entry = Drive.getInstance().resolve( "SharedWithMe" );
        // Sent after all ids are hidden, so the details reflect the new state.
        SessionRegistry.getInstance().sendToUser( currentUserAccountID, DriveEventSender.ENTRY_DETAILS, entry );
    }

    @Override
    public String getEventName()
    {
      return "drive.share.hide";
    }

    @Override
    public void handle( WebSocketEventHandler handler, WebsocketConnection conn, HideShareHandlerData data )
            throws IOException {
        hideShares( handler, conn, data );
    }

    @JsonData
    public static class HideShareHandlerData
    {
        @Nonnull
        private Set<@Nonnull String> ids;

        /**
         * Leaves ids unset so that JSON deserialisation can fill them.
         */
        public HideShareHandlerData()
        {

        }

        public HideShareHandlerData( @Nonnull String... ids )
        {
            // Set.of throws on a null element or a duplicate id, and the resulting set cannot be
            // modified.
            this.ids = Set.of( ids );
        }

    }
}
