// Stand-in for the host platform: the report viewer servlet at /report. It turns the request parameters into properties,
// finds the client command by "cmd" (or the export format "export_fmt" with cmd=export) in the RendererFactoryManager and
// lets it answer from the page cache; the report is loaded into the cache by its "report" URL when it is not there.
// (The engine's rendering of reports into pages is not part of this program; the cache ends each report at once with a message.)
package com.inet.report.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;

/**
 * The report viewer servlet.
 */
public class ReportPluginServlet extends HttpServlet implements PluginServlet
{
    @Override
    public String getPathSpec()
    {
        return "/report/*";
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        Properties props = new Properties();
        for( Enumeration<String> names = req.getParameterNames(); names.hasMoreElements(); )
        {
            String name = names.nextElement();
            props.setProperty( name, req.getParameter( name ) );
        }
        String cmd = props.getProperty( "cmd", "" );
        String format = props.getProperty( "export_fmt" );
        try
        {
            ToClientCmd handler;
            if( "export".equals( cmd ) && format != null )
            {
                RendererFactoryManager.getInstance().getDocumentRenderer( format ).decodeContentTypeAndFormat( format, props );
                handler = RendererFactoryManager.getInstance().getDocumentRenderer( format ).getToClientCmd( format );
            }
            else
            {
                handler = RendererFactoryManager.getInstance().getToClientHandlerByCommand( cmd );
            }
            if( handler == null )
            {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "Unknown command: " + cmd );
                return;
            }
            Cache cache = Cache.getCache();
            PropertiesChecker checker = Cache.getPropertiesChecker();
            handler.handle( cache, req, resp, resp.getOutputStream(), () -> cache.getKey( props, checker, req ), props, props.getProperty( "page" ), checker );
        }
        catch( AccessDeniedException e )
        {
            ServletErrorHandler.sendErrorPage( req, resp, e );
        }
        catch( IllegalStateException e )
        {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        }
        catch( Exception e )
        {
            ServletErrorHandler.sendErrorPage( req, resp, e );
        }
    }
}
