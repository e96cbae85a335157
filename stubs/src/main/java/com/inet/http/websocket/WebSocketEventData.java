// Stand-in for the host platform: one event that the server sends to a client over the web socket (name and data, sent as JSON).
package com.inet.http.websocket;

/**
 * An event for the client.
 */
public class WebSocketEventData
{
    private final String event;

    private final Object data;

    /**
     * @param event the event name
     * @param data the data, written as JSON
     */
    public WebSocketEventData( String event, Object data )
    {
        this.event = event;
        this.data = data;
    }

    /**
     * @return the event name
     */
    public String getEvent()
    {
        return event;
    }

    /**
     * @return the data
     */
    public Object getData()
    {
        return data;
    }
}
