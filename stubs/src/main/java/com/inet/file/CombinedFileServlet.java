// Stand-in for the host platform: serves the combined files (scripts, styles, HTML) that plug-ins register as
// CombinedFileDescription, at /<module>/<name>; files of the same module and name are joined in priority order.
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class CombinedFileServlet extends HttpServlet
{
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String path = req.getRequestURI().substring( req.getContextPath().length() + 1 );
        int slash = path.indexOf( '/' );
        List<CombinedFileDescription> files = ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                        .filter( file -> slash > 0 && file.getModule().equals( path.substring( 0, slash ) ) && file.getName().equals( path.substring( slash + 1 ) ) )
                        .sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ).toList();
        if( files.isEmpty() )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for( CombinedFileDescription file : files )
        {
            content.write( file.getFile().getContent() );
        }
        resp.setContentType( files.get( 0 ).getFile().getContentType() );
        resp.getOutputStream().write( content.toByteArray() );
    }
}
