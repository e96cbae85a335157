// Stand-in for the host platform: the report servlet for reports in the drive at /drivereport/<path>: it checks the
// execute permission of the report (PermissionChecker) and redirects to the viewer servlet with report=drive:<path>.
package com.inet.report.servlets;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionChecker;

/**
 * Runs reports stored in the drive.
 */
public class DrivePluginServlet extends HttpServlet implements PluginServlet
{
    @Override
    public String getPathSpec()
    {
        return "/drivereport/*";
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String path = req.getPathInfo();
        if( path == null || path.length() < 2 )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        try
        {
            URL url = new URL( "drive:" + path );
            PermissionChecker.checkExecuteRight( url );
            String query = req.getQueryString();
            resp.sendRedirect( "/report/?report=" + URLEncoder.encode( url.toExternalForm(), StandardCharsets.UTF_8 ) + ( query == null ? "" : "&" + query ) );
        }
        catch( AccessDeniedException e )
        {
            ServletErrorHandler.sendErrorPage( req, resp, e );
        }
    }
}
