/*
 * Looks up the origin of a mounted entry and, when that origin resolves, queues a RedirectEvent to
 * it for the sender's polling connection. The entry is resolved, its Mount feature is asked for an
 * origin ID, and the origin is resolved again. Any failed step ends the handling with no reply.
 */
package com.inet.drive.webgui.server.events;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.drive.webgui.server.state.RequestQueue;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Event to look up the original of a mounted or shared entry and redirect the client to it.
 */
public class ShareGotoEvent extends WebSocketEvent<SingleIDData>
{

    @Override
    public void handle( WebSocketEventHandler reporter, WebsocketConnection connection, SingleIDData request ) throws IOException
    {
        gotoShare( reporter, connection, request );
    }

    public void gotoShare( WebSocketEventHandler reporter, WebsocketConnection connection, SingleIDData request ) throws IOException
    {
        // This logs before the null check on the ID, and only when assertions are enabled.
        assert DriveEventSender.logDebug( "Request: " + getEventName() + " ID:" + request.getId() );
        String id = request.getId();
        if( id == null )
        {
            return;
        }
        DriveEntry entry = DriveHolder.getDrive().resolve( id );
        if( entry == null )
        {
            return;
        }
        // An origin ID is returned only when the mount's provider key is PERSISTENCE_PROVIDER or
        // sharing. In every other case, and from the fallback callback, the result is null, which
        // skips the redirect.
        String originID = entry.executeFeature( Mount.class, mount -> {
            String key = mount.getProviderKey();
            if( key.equals( "PERSISTENCE_PROVIDER" ) || key.equals( "sharing" ) )
            {
                return mount.getOriginID();
            }
            return null;
        }, () -> {
            return null;
        } );
        if( originID != null )
        {
            // The origin is resolved again so that no redirect is queued to an ID the drive cannot
            // resolve.
            DriveEntry originEntry = DriveHolder.getDrive().resolve( originID );
            if( originEntry == null )
            {
                return;
            }
            RequestQueue.getInstance().enqueue( connection.getPollingID(), DriveEventSender.REDIRECT,
                                                new RedirectEvent( originID, null ) );
        }
    }

    @Override
    public String getEventName()
    {
        return "drive.share.goto"; //$NON-NLS-1$
    }

}
