/*
 * Builds the details shown for one mount description. It applies the same existence and
 * owner-or-administrator checks used for deleting, collects a path for every mount made from the
 * description, and finds a display name for its provider. The provider name is first looked up
 * among the OAuth connection providers when that plugin is loaded, then among MountProvider
 * extensions, with a localized unknown-provider text as the last fallback. The result carries an
 * empty name and editable set to true.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.webgui.server.data.MountDescriptionDetails;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MountDetailsMethod extends ServiceMethod<SingleIDData, MountDescriptionDetails>
{
    /**
     * Read once when the class loads, so whether the OAuth plugin counts as loaded is fixed for
     * the class's lifetime.
     */
    private static final boolean oauthLoaded;

    static
    {
        oauthLoaded = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );
    }

    /**
     * Get the details of a mount description.
     *
     * @param request the http request
     * @param response the http response
     * @param id of the mount description
     * @return the details of the mount description
     * @throws IOException a io error
     */
    public MountDescriptionDetails getMountDetails( HttpServletRequest request, HttpServletResponse response,
                                                    SingleIDData id )
            throws IOException
    {
        MountManager manager = MountManager.getInstance();

        GUID mountDescriptionId = GUID.valueOf( id.getId() );
        MountDescription mountDescription = manager.getMountDescription( mountDescriptionId );
        if( mountDescription == null )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.notregistered", id.getId() ) );
        }
        if( !SystemPermissionChecker.isAdministrator() && !Objects.equals( mountDescription.getUserID(), UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.nodetailspermission", mountDescription.getName() ) );
        }
        // name and editable keep these fixed values and are passed unchanged into the result.
        String name = "";
        boolean editable = true;
        List<String> pathStrings = new ArrayList<>();
        for( String entryID : manager.getMountsIDForDescriptionID( mountDescriptionId ) )
        {
            DriveEntry entry = Drive.getInstance().resolve( entryID );
            // A mount id that no longer resolves to a drive entry is listed as a slash plus the
            // id, e.g. id abc gives /abc, so every mount still shows up.
            if( entry != null )
            {
                pathStrings.add( entry.getPath() );
            }
            else
            {
                pathStrings.add( "/" + entryID );
            }
        }

        // map the OAuth providers by name
        Map<String, OauthConnectionProvider> oauths;
        if( oauthLoaded )
        {
            List<OauthConnectionProvider> extensions = ServerPluginManager.getInstance().get( OauthConnectionProvider.class );
            // Collectors.toMap throws IllegalStateException if two OAuth providers share a name,
            // and this line is outside the try below.
            oauths = extensions.stream().collect( Collectors.toMap( ( prov ) -> prov.getName(), ( prov ) -> prov ) );
        }
        else
        {
            // An empty map sends every provider name to the MountProvider lookup below.
            oauths = new HashMap<>();
        }
        String providerName = mountDescription.getProvider();
        String provider;
        if( oauths.containsKey( providerName ) )
        {
            OauthConnectionProvider oauthConnectionProvider = oauths.get( providerName );
            provider = oauthConnectionProvider.getDisplayName();
        }
        else
        {
            String providerID = mountDescription.getProvider();
            try
            {
                // An IllegalStateException from this lookup is caught below and produces the
                // unknown-provider text with the raw provider id.
                MountProvider instance = ServerPluginManager.getInstance().getSingleInstanceByName( MountProvider.class,
                                                                                                    mountDescription.getProvider(),
                                                                                                    false );
                provider = instance.getDisplayName();
            }
            catch( IllegalStateException ex )
            {
                provider = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name.unknown", providerID );
            }
        }

        // The original id string from the request is returned, not the parsed GUID.
        return new MountDescriptionDetails( id.getId(), provider, name, pathStrings, editable );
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

    @Override
    public MountDescriptionDetails invoke( HttpServletRequest request, HttpServletResponse response, SingleIDData input )
            throws IOException
    {
        return getMountDetails( request, response, input );
    }

}
