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
 * React to the events: <br>
 * drive.conflicts.cancel
 */
public class ConflictsCancelEvent extends WebSocketEvent<SingleStringData>
{
  /**
   * Tell the server to stop a conflicting operation
   * 
   * @param websocketEventHandler
   * @param websocketConnection
   * @param data
   *          the string data that is forwarded with the cancel event
   * @throws IOException
   *           if it could not be send
   */
  public void cancelConflicts( WebSocketEventHandler websocketEventHandler, WebsocketConnection websocketConnection,
                               SingleStringData data )
    throws IOException
  {
    // The cancel goes to the current user's state, not to this connection alone.
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    // The client's string is forwarded unchanged as the payload of the resolve-close event.
    SessionRegistry.getInstance().sendToUser( userID, DriveEventSender.RESOLVE_CLOSE, data.getContent() );
  }

  @Override
  public String getEventName()
  {
    return "drive.conflicts.cancel";
  }

  @Override
  public void handle( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, SingleStringData data )
    throws IOException
  {
    cancelConflicts( webSocketEventHandler, websocketConnection, data );
  }
}
