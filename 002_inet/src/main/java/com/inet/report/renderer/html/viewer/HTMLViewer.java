package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * An html renderer for the report viewer.
 */
@PublicApi
public interface HTMLViewer
{

    /**
     * Key of the html viewer css resource.
     */
    public static final String THEME_APP_KEY = "htmlviewer.styles.css";

    /**
     * Key of the html viewer javascript resource.
     */
    public static final String HTMLVIEWER_SCRIPTS = "htmlviewer.js";

    /**
     * Send the html viewer to the client.
     *
     * @param request the http request which was send by the client
     * @param response the http response
     * @param out the {@link OutputStream}
     * @param properties report request properties
     * @exception IOException is thrown if the report content could not be streamed to the out stream
     */
    public void sendHtmlViewer( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties properties )
        throws IOException;

}
