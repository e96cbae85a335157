// Stand-in for the host platform: is told when a web socket connection of a client opens or closes.
package com.inet.http.websocket;

/**
 * Listener for web socket connections.
 */
public interface WebSocketConnectionListener
{
    /**
     * @param pollingID the id of the opened connection
     */
    public void connectionOpened( String pollingID );

    /**
     * @param pollingID the id of the closed connection
     */
    public void connectionClosed( String pollingID );
}
