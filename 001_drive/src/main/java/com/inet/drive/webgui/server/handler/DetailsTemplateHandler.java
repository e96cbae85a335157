/*
 * Serves the template resource of a details panel extension: the templatekey request parameter
 * names a DetailsPanelExtension registered with the plugin manager, and the URL that extension
 * reports is streamed back as static content.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.webgui.server.details.DetailsPanelExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to serve files linked in the drive.detailspanelextension instance fields
 */
public class DetailsTemplateHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "drive.getdetailspanelextensiontemplate";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse res, Void data ) throws IOException
    {
        String templateKey = req.getParameter( "templatekey" );
        DetailsPanelExtension detailsPanelExtension = ServerPluginManager.getInstance()
            .getSingleInstanceByName( DetailsPanelExtension.class, templateKey, false );

        // The extension supplies the whole resource location, and this handler adds no path of its
        // own.
        URL templateURL = detailsPanelExtension.getTemplateURL();
        // Errors while streaming are logged on the plugin logger and not rethrown, so the caller
        // sees a normal return with whatever had already been written.
        try
        {
            AngularContentService.serveStaticContent( req, res, templateURL, null, "", true );
        }
        catch( IOException e )
        {
            DrivePlugin.LOGGER.error( e );
        }
        return null;
    }
}
