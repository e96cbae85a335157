/*
 * Streams the icon of the mount provider named by the "provider" request parameter straight into
 * the response. When the lookup fails or the provider returns no URL, a bundled server image is
 * served instead. The method always returns null, because the output goes to the servlet response.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.mount.MountProvider;
import com.inet.error.BaseErrorCode;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class ProviderIconMethod extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "drive.providericon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        return serveProviderIcon( request, response, input );
    }

    public Void serveProviderIcon( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        String providerName = request.getParameter( "provider" );
        URL url = null;
        try {
            // Any failure is swallowed and logged only at debug level, whether the parameter is
            // absent or no provider matches the name. That leaves url null, so the default icon is
            // served.
            MountProvider provider = ServerPluginManager.getInstance().getSingleInstanceByName( MountProvider.class, providerName, false);
            url = provider.getIconUrl();
        } catch (Exception ex) {
            if( DrivePlugin.LOGGER.isDebug()) {
                DrivePlugin.LOGGER.debug( ex );
            }
        }
        // Covers both a failed lookup and a provider whose getIconUrl returns null.
        if( url == null ) {
            url = getClass().getResource("/com/inet/drive/webgui/client/images/server_32.png");
        }
        try {
            AngularContentService.serveStaticContent( request, response, url, "/drive", true );
        } catch (FileNotFoundException e) {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            AngularContentService.handleError( request, response, getMethodName(), "/drive", BaseErrorCode.AccessDeniedOrFileNotExists, e );
        }
        return null;
    }
}
