// Stand-in for the host platform: handler of one event that clients send over the web socket ({"event":name,"data":...});
// the host converts the data from JSON to T and calls handle as the user of the connection.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * Handler of a client event.
 * @param <T> the type of the event data
 */
public abstract class WebSocketEvent<T>
{
    /**
     * @return the name of the event
     */
    public abstract String getEventName();

    /**
     * Handles the event.
     * @param eventHandler the host's event handler, to send answers
     * @param connection the connection of the client
     * @param data the event data
     * @throws IOException if sending fails
     */
    public abstract void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, T data ) throws IOException;
}
