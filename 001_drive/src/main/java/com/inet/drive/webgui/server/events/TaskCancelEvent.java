package com.inet.drive.webgui.server.events;

import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.state.ProgressManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * React to the events: <br>
 * drive.task.cancel
 */
public class TaskCancelEvent extends WebSocketEvent<SingleIDData>
{
  /**
   * Receive the incoming events to cancel server-side tasks
   * 
   * @param websocketEventHandler
   * @param websocketConnection
   * @param data
   * @throws IOException
   *           if it could not be send
   */
  public void cancelTask( WebSocketEventHandler websocketEventHandler, WebsocketConnection websocketConnection,
                          SingleIDData data )
    throws IOException
  {
    // Logs only when assertions are enabled; logDebug must return true, or the assert throws.
    assert DriveEventSender.logDebug( "Request: " + getEventName() + " ID:" + data.getId() );
    // Cancels by the client-supplied task ID; no ownership check is made here.
    ProgressManager.getInstance().cancelProgress( data.getId() );
  }

  @Override
  public String getEventName()
  {
    return "drive.task.cancel";
  }

  @Override
  public void handle( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, SingleIDData data )
    throws IOException
  {
    cancelTask( webSocketEventHandler, websocketConnection, data );
  }
}
