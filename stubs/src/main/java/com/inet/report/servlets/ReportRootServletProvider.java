// Stand-in for the host platform: offers the report viewer servlet for the root path.
package com.inet.report.servlets;

import com.inet.http.RootServletProvider;

/**
 * Root servlet provider of the report server.
 */
public class ReportRootServletProvider implements RootServletProvider
{
    private final ReportPluginServlet servlet;

    /**
     * @param servlet the viewer servlet
     */
    public ReportRootServletProvider( ReportPluginServlet servlet )
    {
        this.servlet = servlet;
    }

    /** @return the viewer servlet */
    public ReportPluginServlet getServlet()
    {
        return servlet;
    }
}
