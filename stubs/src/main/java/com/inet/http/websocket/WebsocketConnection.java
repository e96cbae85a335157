// Stand-in for the host platform: the web socket connection of one client, identified by its polling id; it knows the signed-in
// user and sends text frames.
package com.inet.http.websocket;

import java.io.IOException;

import com.inet.id.GUID;

/**
 * A web socket connection.
 */
public class WebsocketConnection
{
    /**
     * Sends a text frame.
     */
    @FunctionalInterface
    public interface Sender
    {
        /**
         * @param text the frame
         * @throws IOException if sending fails
         */
        public void send( String text ) throws IOException;
    }

    private final String pollingID;

    private final GUID userID;

    private final Sender sender;

    /**
     * @param pollingID the id of the connection
     * @param userID the signed-in user or null
     * @param sender sends text frames
     */
    public WebsocketConnection( String pollingID, GUID userID, Sender sender )
    {
        this.pollingID = pollingID;
        this.userID = userID;
        this.sender = sender;
    }

    /**
     * @return the id of the connection
     */
    public String getPollingID()
    {
        return pollingID;
    }

    /**
     * @return the signed-in user or null
     */
    public GUID getUserAccountID()
    {
        return userID;
    }

    /**
     * Sends a text frame.
     * @param text the frame
     * @throws IOException if sending fails
     */
    public void send( String text ) throws IOException
    {
        synchronized( this )
        {
            sender.send( text );
        }
    }
}
