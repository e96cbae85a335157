package com.inet.report.renderer.html.viewer;

import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Default html viewer implementation for the general report viewer.
 */
public class DefaultHtmlViewer implements HTMLViewer
{

    /**
     * Instance of the default html viewer.
     */
    private static HTMLViewer instance;

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendHtmlViewer( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties properties )
        throws IOException
    {
        byte[] data = RenderDataUtils.getHtmlViewerData( request, response );
        // With no data the method returns without setting headers or writing anything.
        if( data == null )
        {
            return;
        }

        String contentType = "text/html; charset=utf-8";
        response.setContentType( contentType );

        // The length given is the byte count of data, which is exactly what is written next.
        WebUtils.sendHeader( request, response, properties, HttpServletResponse.SC_OK, data.length, contentType );

        out.write( data );
    }

    /**
     * Returns the Default html viewer instance.
     *
     * @return the Default html viewer instance
     */
    public static synchronized HTMLViewer getInstance()
    {
        // Synchronized so that concurrent first calls create only one instance.
        if( instance == null )
        {
            instance = new DefaultHtmlViewer();
        }
        return instance;
    }
}
