/*
 * Serves the icon of a mount provider. When the OAuth connection plugin is loaded, the provider
 * parameter is compared by name with the registered OauthConnectionProviders and the first match
 * supplies the icon; otherwise, or without a match, a bundled generic server icon is served.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.error.BaseErrorCode;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serve the icon of a provider via REST endpoint.
 */
public class ProviderIconHandler extends ServiceMethod<Void, Void>
{

    /**
     * A flag if the oauth connection plugin is loaded or not.
     */
    private static final boolean oauthPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    @Override
    public String getMethodName()
    {
        return "drive.providericon";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse res, Void object ) throws IOException
    {
        String provider = req.getParameter( "provider" );
        URL iconURL = null;
        if( oauthPluginLoaded )
        {
            List<OauthConnectionProvider> oauthConnectionProviders = ServerPluginManager.getInstance()
                .get( OauthConnectionProvider.class );
            for( OauthConnectionProvider oauthConnectionProvider : oauthConnectionProviders )
            {
                // A missing provider parameter matches no name and so ends with the fallback icon.
                if( oauthConnectionProvider.getName().equals( provider ) )
                {
                    iconURL = oauthConnectionProvider.getIconURL();
                    break;
                }
            }
        }
        if( iconURL == null )
        {
            // A matched provider that reports a null icon URL also falls back to this icon.
            iconURL = getClass().getResource( "/com/inet/drive/webgui/client/images/server_32.png" );
        }
        try
        {
            AngularContentService.serveStaticContent( req, res, iconURL, "/drive", true );
        }
        catch( FileNotFoundException e )
        {
            res.setStatus( HttpServletResponse.SC_NOT_FOUND );
            AngularContentService.handleError( req, res, getMethodName(), "/drive",
                                               BaseErrorCode.AccessDeniedOrFileNotExists, e );
        }
        return null;
    }

}
