/*
 * Returns display details for one mount: its provider's display name, the remote location, the
 * local drive paths it is mounted at, and whether the remote side answered. Only administrators or
 * the mount's owner may read them. The remote lookup prefers a stored remote id over the
 * configured path, and connection failures are reported in the result instead of being thrown.
 * Provider names come from the OAuth connection providers when that plugin is loaded, otherwise
 * from client message keys.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.webgui.server.data.MountDescriptionDetails;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Server side rest endpoint to provide details for mounts
 */
public class MountDetailsHandler extends ServiceMethod<SingleIDData, MountDescriptionDetails>
{

    /**
     * Evaluated once when the class loads; the OAuth provider API is queried only when the
     * "oauth.connection" plugin is present.
     */
    private static final boolean oauthPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    /**
     * Get the details of a single mount by a given ID
     *
     * @param req {@link HttpServletRequest}
     * @param res {@link HttpServletResponse}
     * @param mountData the MountID
     * @return {@link MountDescriptionDetails} that will be transmitted as JSON
     * @throws IOException if anything goes wrong
     */
    @Override
    public MountDescriptionDetails invoke( HttpServletRequest req, HttpServletResponse res,
                                           SingleIDData mountData ) throws IOException
    {
        MountManager mountManager = MountManager.getInstance();
        GUID mountID = GUID.valueOf( mountData.getId() );
        MountDescription description = mountManager.getMount( mountID );
        if( description == null )
        {
            throw new ClientMessageException(
                DrivePlugin.MSG.getMsg( "mount.error.notregistered", new Object[]{ mountData.getId() } ) );
        }
        // Non-administrators may only see mounts whose user id equals their own account id.
        if( !SystemPermissionChecker.isAdministrator()
            && !Objects.equals( description.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            throw new ClientMessageException(
                DrivePlugin.MSG.getMsg( "mount.error.nodetailspermission", new Object[]{ description.getName() } ) );
        }

        boolean connectionAvailable = true;
        String remotePathDisplay;
        try
        {
            // A "MOUNT_ID" entry in the provider configuration identifies the remote entry by id;
            // the stored path is resolved only when it is absent.
            Object mountID2 = description.getProviderConfig().get( "MOUNT_ID" );
            DriveEntry remoteEntry;
            if( mountID2 != null )
            {
                remoteEntry = description.resolveID( null, mountID2.toString() );
            }
            else
            {
                remoteEntry = description.resolvePath( null, description.getPath() );
            }

            if( remoteEntry != null )
            {
                remotePathDisplay = remoteEntry.getPath();
                // A blank remote path stands for the remote root and is shown as "/".
                if( remotePathDisplay.isBlank() )
                {
                    remotePathDisplay = "/";
                }
            }
            else
            {
                // A missing remote entry, like a DriveIOException below, puts a message in place
                // of the path and sets connectionAvailable to false instead of failing the
                // request.
                remotePathDisplay = DrivePlugin.MSG.getMsg( "mount.error.remotepathmissing" );
                connectionAvailable = false;
            }
        }
        catch( DriveIOException e )
        {
            remotePathDisplay = DrivePlugin.MSG.getMsg( "mount.error.cannotconnect" );
            connectionAvailable = false;
        }

        //Now resolve all mount points in the local namespace
        List<String> localEntries = new ArrayList<>();
        // A mount can be attached at several paths; each one that resolves shows its drive path,
        // and one that does not is shown as "/" plus the raw path, e.g. "abc" becomes "/abc".
        for( String mountPath : mountManager.getMountPaths( mountID ) )
        {
            DriveEntry localEntry = Drive.getInstance().resolve( mountPath );
            if( localEntry != null )
            {
                localEntries.add( localEntry.getPath() );
            }
            else
            {
                localEntries.add( "/" + mountPath );
            }
        }

        Map<String, OauthConnectionProvider> oauthProviders;
        if( oauthPluginLoaded )
        {
            List<OauthConnectionProvider> providers = ServerPluginManager.getInstance()
                .get( OauthConnectionProvider.class );
            // Collectors.toMap throws IllegalStateException if two providers share a name.
            oauthProviders = providers.stream().collect( Collectors.toMap( p -> p.getName(), p -> p ) );
        }
        else
        {
            oauthProviders = new HashMap<>();
        }

        String providerDisplayName;
        String provider = description.getProvider();
        // OAuth providers are matched by name; any other provider is looked up under
        // "drive.gui.mount.name." plus its name.
        if( oauthProviders.containsKey( provider ) )
        {
            providerDisplayName = oauthProviders.get( provider ).getDisplayName();
        }
        else
        {
            providerDisplayName = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name." + provider );
            // A result containing "$" is treated as having no usable translation and is replaced
            // by the generic unknown-provider text with the provider name.
            if( providerDisplayName.contains( "$" ) )
            {
                providerDisplayName = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.unknown", provider );
            }
        }

        return new MountDescriptionDetails( mountData.getId(), providerDisplayName, remotePathDisplay, localEntries,
                                            connectionAvailable );
    }

    @Override
    public String getMethodName()
    {
        return "drive.mounts.details";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }
}
