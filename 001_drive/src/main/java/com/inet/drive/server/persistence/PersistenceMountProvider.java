/*
 * Supplies a mount provider that turns mount descriptions into DriveLinkEntry objects bound to the
 * server drive held by DriveHolder. It also supplies the localized display name and the server
 * icon shown for this provider kind.
 */
package com.inet.drive.server.persistence;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.server.ServerDrive;
import com.inet.drive.webgui.server.DriveHolder;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for volumes to persistence of the given server.
 * 
 */
public class PersistenceMountProvider implements MountProvider<DriveEntry>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        // Fixed key under which this provider is registered; getDisplayName looks up its message
        // with the same suffix.
        return "PERSISTENCE_PROVIDER";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriveEntry resolve( @Nullable DriveEntry parent,
                               @Nonnull MountDescription mountDescription,
                               @Nonnull String firstPathOrID,
                               @Nonnull String secondPathOrID )
    {
        // The drive in DriveHolder must be a ServerDrive, because it is cast before use. The
        // parent and both path-or-ID strings are passed through to the link entry unchanged.
        return new DriveLinkEntry( (ServerDrive)DriveHolder.getDrive(), parent, mountDescription, firstPathOrID, secondPathOrID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDisplayName()
    {
        return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.PERSISTENCE_PROVIDER" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable URL getIconUrl()
    {
        // Looked up as a classpath resource, so null is returned when the image is not on the
        // classpath.
        return this.getClass().getResource( "/com/inet/drive/webgui/client/images/server_32.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCache( @Nonnull MountDescription mountDescription )
    {

    }
}
