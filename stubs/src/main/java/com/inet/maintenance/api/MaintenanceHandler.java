// Stand-in for the host platform: a server method of the maintenance application; the host calls invoke with the request read from the client.
package com.inet.maintenance.api;

import com.inet.http.ClientMessageException;

/**
 * A request handler of the maintenance application.
 * @param <Q> the request type
 * @param <R> the response type
 */
public abstract class MaintenanceHandler<Q, R>
{
    /**
     * @return the name of the method the client calls
     */
    public abstract String getMethodName();

    /**
     * Handles a request.
     * @param request the request, may be null
     * @return the response
     * @throws ClientMessageException a message for the user
     */
    public abstract R invoke( Q request ) throws ClientMessageException;
}
