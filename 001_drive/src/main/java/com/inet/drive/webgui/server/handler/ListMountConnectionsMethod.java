/*
 * Builds two lists of mount entries for the current user: the mount descriptions that already
 * exist, and the mount providers the user can still create a mount with. collectMountEntries fills
 * both lists as out-parameters. hasMountsAvailable only tests whether either list is non-empty,
 * while listConnections sorts both and wraps them in a response together with the configuration
 * permission flag. Both entry points require the drive mount permission before any provider is
 * consulted. OAuth providers count only when the oauth connection plugin was loaded when the class
 * was initialized; otherwise empty lookups stand in for them.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.api.mount.MountProvider;
import com.inet.drive.webgui.pluginapi.MountUIHelper;
import com.inet.drive.webgui.server.data.AvailableMountPoinsResponse;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import com.inet.drive.server.oauth.OauthMountProvider;
import com.inet.drive.server.persistence.PersistenceMountProvider;
import com.inet.drive.server.sharing.SharingMountProvider;

/**
 * Return a list of all existing connections and a list of all possible mount types.
 */
public class ListMountConnectionsMethod extends ServiceMethod<Void, AvailableMountPoinsResponse>  {

    /**
     * Static final, so it is evaluated once at class initialization and keeps that value for the
     * lifetime of the class.
     */
    private static final boolean oauthPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    /**
     * Can the current user do any mount?
     *
     * @return true if the current user has permission to do any mount.
     */
    public static boolean hasMountsAvailable() {
        // Returns early, so a user without mount permission never causes provider or mount
        // lookups.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_MOUNT_PERMISSION ) ) {
            return false;
        }
        List<MountDescriptionData> configuredMounts = new ArrayList<>();
        List<MountDescriptionData> availableMounts = new ArrayList<>();

        // check for available mount providers
        new ListMountConnectionsMethod().collectMountEntries( configuredMounts, availableMounts );
        // check connections
        return !availableMounts.isEmpty() || !configuredMounts.isEmpty();
    }

    /**
     * List all existing connections and all available {@link MountProvider}
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param entry unused
     * @return the existing connections and the available mount types, or null without mount permission
     * @throws IOException if the response could not be build
     */
    public AvailableMountPoinsResponse listConnections( @Nonnull HttpServletRequest request, HttpServletResponse response, Void entry ) throws IOException {
        // Unlike hasMountsAvailable, this returns null instead of false when the permission is
        // missing.
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_MOUNT_PERMISSION ) ) {
            return null;
        }
        List<MountDescriptionData> configuredMounts = new ArrayList<>();
        List<MountDescriptionData> availableMounts = new ArrayList<>();
        collectMountEntries( configuredMounts, availableMounts );

        // Having nothing to show is reported as a ClientMessageException rather than as an empty
        // response.
        if( availableMounts.isEmpty() && configuredMounts.isEmpty() ) {
            throw new ClientMessageException( "There are no mount plugins available to be configured" );
        }

        // Both lists use the natural ordering of MountDescriptionData.
        Collections.sort( configuredMounts );
        Collections.sort( availableMounts );
        // The third argument tells the response whether the user also holds the general
        // configuration permission.
        return new AvailableMountPoinsResponse( configuredMounts, availableMounts, SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) );
    }

    /**
     * Adds one entry to configuredMounts for each of the user's mount descriptions, skipping
     * internal persistence and sharing ones, each carrying either details or an invalid reason.
     * Then adds one "create" entry to availableMounts for each provider the user is allowed to
     * use.
     */
    private void collectMountEntries( List<MountDescriptionData> configuredMounts, List<MountDescriptionData> availableMounts ) {
        // check for available oauth providers
        Map<String, OauthConnectionProvider> authProvider;
        Set<String> uiProvider;
        if( oauthPluginLoaded ) {
            // Keys OAuth connection providers by name. If two providers share a name,
            // Collectors.toMap throws IllegalStateException, and that exception is not caught in
            // this method.
            authProvider = ServerPluginManager.getInstance().get( OauthConnectionProvider.class ).stream().collect( Collectors.toMap( s -> s.getName(), s -> s ) );
            uiProvider = OauthAccessTokenManager.getConfiguredProviderIDs().stream().collect( Collectors.toSet() );
        } else {
            // Empty collections keep the later containsKey and contains checks valid. As a result,
            // every entry gets a false OAuth flag, and every OauthMountProvider is skipped in the
            // second loop.
            authProvider = new HashMap<>();
            uiProvider = new HashSet<>();
        }

        // check for available mount providers
        List<MountProvider> mountProviders = ServerPluginManager.getInstance().get( MountProvider.class );

        // Admins see the connection count on every description, not only on their own user mounts.
        boolean isAdmin = SystemPermissionChecker.isAdministrator();
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();

        // check connections
        MountManager mountManager = MountManager.getInstance();
        List<MountDescription> userMounts = mountManager.getMountDescriptions( accountID );
        for( MountDescription desc : userMounts ) {
            String providerName = desc.getProvider();
            // Internal providers are recognised here by provider name, but in the second loop by
            // their class.
            if( "PERSISTENCE_PROVIDER".equals( providerName ) ||  "sharing".equals( providerName ) ) {
                // skip internals
                continue;
            }

            // The second argument marks whether the provider name matches a loaded OAuth
            // connection provider.
            MountDescriptionData data = new MountDescriptionData( desc, authProvider.containsKey( providerName ) );
            try {
                // An IllegalStateException from this lookup is handled by the catch below, which
                // marks the entry with the no-connector message.
                @Nonnull MountProvider mountProvider = ServerPluginManager.getInstance().getSingleInstanceByName( MountProvider.class, data.getProvider(), false );
                boolean hasPermission = mountProvider.userHasPermission( accountID );
                // A description the user may no longer use stays listed but is marked invalid. The
                // continue skips the add at the end, so the entry is added only once.
                if (!hasPermission) {
                    Permission[] requiredPermissions = mountProvider.getRequiredPermissions();
                    String mountTitle = mountProvider.getDisplayName();
                    // A provider with no listed permissions gets a general message. Otherwise only
                    // the first required permission is named, even if there are several.
                    if (requiredPermissions == null || requiredPermissions.length == 0) {
                        data.setInvalid( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.permission.general", mountTitle ) );
                    } else {
                        String permissionTitle = mountProvider.getRequiredPermissions()[0].getDisplayName();
                        data.setInvalid( DrivePlugin.MSG_SERVER.getMsg( "drive.mount.permission.mount",  permissionTitle, mountTitle) );
                    }
                    configuredMounts.add( data );
                    continue;
                }
                if( mountProvider instanceof OauthMountProvider ) {
                    OauthMountProvider oauthMountProvider = (OauthMountProvider)mountProvider;
                    // A non-null check message marks the OAuth mount invalid. OAuth mounts never
                    // get a config directive or a mount config.
                    String checkMessage = oauthMountProvider.checkConnection();
                    if( checkMessage != null ) {
                        data.setInvalid( checkMessage );
                    } else {
                        @Nonnull List<String> mountsIDForDescriptionID = mountManager.getMountsIDForDescriptionID( data.getId() );
                        // For example, a provider "P" whose description is used by 3 mounts,
                        // viewed by its owner or an admin, gets "P : " followed by the connections
                        // message for 3. With zero mounts, or when viewed by another user, the
                        // details are just "P".
                        data.setDetails( oauthMountProvider.getDisplayName() + ((data.isUserMount() || isAdmin) && mountsIDForDescriptionID.size()>0 ? ( " : " + DrivePlugin.MSG_SERVER.getMsg("drive.mount.connections", mountsIDForDescriptionID.size() )) : "") );
                    }
                } else {
                    @Nonnull List<String> mountsIDForDescriptionID = mountManager.getMountsIDForDescriptionID( data.getId() );
                    data.setDetails( mountProvider.getDisplayName() + ((data.isUserMount() || isAdmin) && mountsIDForDescriptionID.size()>0 ? ( " : " + DrivePlugin.MSG_SERVER.getMsg("drive.mount.connections", mountsIDForDescriptionID.size() )) : "") );
                    data.setConfigDirective( mountProvider.getConfigurationUIDirective() );
                    // The stored configuration is sent with its password replaced by
                    // MountUIHelper.mockPasswordForUI.
                    data.setMountConfig( MountUIHelper.mockPasswordForUI( desc ) );
                }
            } catch( IllegalStateException e ) {
                // The entry is still added after the catch, carrying this error message.
                data.setInvalid( DrivePlugin.MSG_CLIENT.getMsg("drive.gui.mount.error.noconnector", providerName ) );
            }
            configuredMounts.add( data );
        }

        // for all available mount providers add an item
        for( MountProvider mp : mountProviders ) {
            if( mp instanceof PersistenceMountProvider || mp instanceof SharingMountProvider ) {
                // skip internals
                continue;
            }
            if( !mp.userHasPermission( accountID )) {
                continue;
            }

            String displayName = mp.getDisplayName();
            boolean enablePermission = true;
            String invalidMessage = null;
            // An OAuth provider with no matching connection provider is dropped. One whose
            // connection provider exists but is not among the configured IDs is listed, but marked
            // invalid with the not-configured message.
            if( mp instanceof OauthMountProvider ) {
                // check if an oauth connection provider exists for the extension
                String providerID = mp.getExtensionName();
                if (!authProvider.containsKey( providerID )) {
                    // the oauth provider is missing, no mount possible
                    continue;
                }
                if (!uiProvider.contains( providerID )) {
                    // configure oauth first
                    enablePermission = false;
                    invalidMessage = DrivePlugin.MSG_CLIENT.getMsg("drive.gui.mount.error.notconfigured", displayName );
                }
            }
            // Whether the extension name matches a loaded OAuth connection provider is passed as
            // the last argument, the same flag computed for existing descriptions.
            MountDescriptionData availableMount = new MountDescriptionData( displayName, DrivePlugin.MSG_CLIENT.getMsg("drive.gui.mount.create", displayName ), mp.getExtensionName(), mp.getDisplayName(), true, authProvider.containsKey( mp.getExtensionName() ) );
            // As in the first loop, only non-OAuth providers receive a configuration directive.
            if( !(mp instanceof OauthMountProvider) ) {
                availableMount.setConfigDirective( mp.getConfigurationUIDirective() );
            }
            if( !enablePermission ) {
                availableMount.setInvalid( invalidMessage );
            }
            availableMounts.add( availableMount );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "drive.mounts.listconnections";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AvailableMountPoinsResponse invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        return listConnections( request, response, input );
    }
}
