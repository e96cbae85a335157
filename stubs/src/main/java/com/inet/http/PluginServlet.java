// Stand-in for the host platform: a servlet that a plug-in registers; the start mounts it at getPathSpec().
package com.inet.http;

import jakarta.servlet.Servlet;

/**
 * A servlet of a plug-in.
 */
public interface PluginServlet extends Servlet
{
    /**
     * @return the servlet path spec, e.g. "/drive/*"
     */
    public String getPathSpec();
}
