/*
 * Serves the HTML template of a DetailsPanelExtension. The templatekey request parameter picks the
 * extension by name through ServerPluginManager, and the template URL it returns is streamed to
 * the response by AngularContentService.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.details.DetailsPanelExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

/**
 * Service providing the template for DetailPanelExtensions.
 * 
 */
public class DetailsTemplateMethod extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "drive.getdetailspanelextensiontemplate";
    }

    @Override
    public short getMethodType()
    {
        // Type 2, like the other handlers here that write straight to the response instead of
        // returning data.
        return 2;
    }

    /**
     * Downloads html content that is defined by an extension.
     * 
     * @param request the request
     * @param response the response
     * @param data Void
     * @return Void
     * @throws IOException a io error
     */
    public Void serveTemplate( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        String templatekey = request.getParameter( "templatekey" );
        ServerPluginManager instance = ServerPluginManager.getInstance();
        DetailsPanelExtension extension = instance.getSingleInstanceByName( DetailsPanelExtension.class, templatekey,
                                                                            false );
        URL resource = extension.getTemplateURL();
        try
        {
            AngularContentService.serveStaticContent( request, response, resource, null, "", true );
        }
        catch( IOException e )
        {
            // An IOException while streaming is only logged at debug level, so the call still
            // returns null.
            DrivePlugin.LOGGER.debug( e );
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input )
            throws IOException
    {
        return serveTemplate( request, response, input );
    }
}
