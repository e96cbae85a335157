/*
 * Builds the data for the mount-point dialog: the current user's existing mounts, each marked
 * invalid when its connector is not installed or its OAuth provider is not configured, plus one
 * creation entry for each usable mount factory. OAuth providers and configured provider IDs are
 * gathered once per call when the OAuth connection plugin is loaded; otherwise empty collections
 * are used, so every later OAuth lookup finds nothing. Valid existing mounts get a details text of
 * provider name and path. Both lists are sorted and returned together with whether the caller
 * holds the configuration permission.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountEntryFactory;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.server.oauth.OAuthDriveEntry;
import com.inet.drive.webgui.server.data.AvailableMountPoinsResponse;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.id.GUID;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * ServiceHandler to retrieve connections to create new mount points for.
 *
 */
public class ListConnectionsHandler extends ServiceMethod<Void, AvailableMountPoinsResponse>
{

  /**
   * Read once when the class is initialised, so requests never recheck whether the plugin is
   * loaded.
   */
  private static final boolean oauthLoaded = ServerPluginManager.getInstance().isPluginLoaded("oauth.connection");

  /**
   * Lists the existing mount points of the current user and the connections for which new mount points can be created.
   */
  public AvailableMountPoinsResponse listConnections( HttpServletRequest request, HttpServletResponse response,
                                                      Void mountDescription ) throws IOException
  {
    Map<String, OauthConnectionProvider> providers;
    Set<String> configuredIds;
    if( oauthLoaded )
    {
      // Keyed by provider name so it can be matched against a mount's provider and a factory's
      // extension name; Collectors.toMap throws IllegalStateException if two providers share a
      // name.
      providers = ServerPluginManager.getInstance()
                                     .get( OauthConnectionProvider.class )
                                     .stream()
                                     .collect( Collectors.toMap( p -> p.getName(), p -> p ) );
      configuredIds = OauthAccessTokenManager.getConfiguredProviderIDs().stream().collect( Collectors.toSet() );
    }
    else
    {
      providers = new HashMap<String, OauthConnectionProvider>();
      configuredIds = new HashSet<String>();
    }

    List<MountEntryFactory> entries = ServerPluginManager.getInstance().get( MountEntryFactory.class );
    // Extension names of all installed mount factories; an existing mount whose provider is not
    // among them has no connector.
    Set<String> providerNames = entries.stream().map( factory -> factory.getExtensionName() ).collect( Collectors.toSet() );

    boolean isAdmin = SystemPermissionChecker.isAdministrator();

    List<MountDescriptionData> mounts = new ArrayList<>();
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    for( MountDescription mount : MountManager.getInstance().getMountsForUser( userID.toString() ) )
    {
      String provider = mount.getProvider();
      MountDescriptionData data = new MountDescriptionData( mount, providers.containsKey( provider ) );
      // The missing-connector check comes first, then the unconfigured-OAuth check; only mounts
      // that pass both get a details text.
      if( !providerNames.contains( provider ) )
      {
        String errorMsg = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.error.noconnector", provider );
        data.setInvalid( errorMsg );
      }
      else if( providers.containsKey( provider ) && !configuredIds.contains( provider ) )
      {
        // Only providers found in the OAuth map are checked against the configured IDs, so
        // non-OAuth mounts can never be flagged here.
        String errorMsg = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.error.notconfigured",
                                                         providers.get( provider ).getDisplayName() );
        data.setInvalid( errorMsg );
      }
      else
      {
        // valid mount points need additional information about the path
        String providerName;
        if( providers.containsKey( provider ) )
        {
          providerName = providers.get( provider ).getDisplayName();
        }
        else
        {
          providerName = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name." + provider );
        }
        // Display path falls back from path to path ID to the localized root label when each is
        // null or blank.
        String pathFilter = data.getPath();
        if( pathFilter == null || pathFilter.isBlank() )
        {
          pathFilter = data.getPathID();
        }
        if( pathFilter == null || pathFilter.isBlank() )
        {
          pathFilter = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.root" );
        }
        // Non-admins see only the provider name for mounts that are not user mounts; otherwise,
        // with a path of "/docs", the details read "<provider name> : /docs".
        data.setDetails( providerName + ( !data.isUserMount() && !isAdmin ? "" : ( " : " + pathFilter ) ) );
      }

      mounts.add( data );
    }

    List<MountDescriptionData> newMounts = new ArrayList<>();
    for( MountEntryFactory entry : entries )
    {
      // Never reassigned below, so every creation entry is built with this flag set.
      boolean oauth = true;
      String name = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.name." + entry.getExtensionName() );

      boolean configured = true;
      String invalidText = null;
      // OAuth factories are skipped when no provider of that name is registered, which covers
      // every OAuth factory when the plugin is absent; an unconfigured provider is still listed
      // but marked invalid.
      if( entry instanceof OAuthDriveEntry )
      {
        String providerName = entry.getExtensionName();
        if( !providers.containsKey( providerName ) )
        {
          continue;
        }
        if( !configuredIds.contains( providerName ) )
        {
          configured = false;
          name = providers.get( providerName ).getDisplayName();
          invalidText = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.error.notconfigured", name );
        }
        else
        {
          name = providers.get( providerName ).getDisplayName();
        }
      }
      MountDescriptionData data = new MountDescriptionData( name,
                                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.mount.create",
                                                                                           name ),
                                                            entry.getExtensionName(), "", "", oauth,
                                                            providers.containsKey( entry.getExtensionName() ) );
      if( !configured )
      {
        data.setInvalid( invalidText );
      }
      newMounts.add( data );
    }
    // Both lists use the natural ordering of MountDescriptionData.
    Collections.sort( mounts );
    Collections.sort( newMounts );

    // This checks the configuration permission specifically, unlike the isAdministrator result
    // used for the details text above.
    boolean serverAdmin = SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    return new AvailableMountPoinsResponse( mounts, newMounts, serverAdmin );
  }

  @Override
  public String getMethodName()
  {
    return "drive.mounts.listconnections";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o) throws IOException {
    // Void has no instances, so the cast succeeds only when the argument is null.
    return listConnections(httpServletRequest, httpServletResponse, (Void) o);
  }

}
