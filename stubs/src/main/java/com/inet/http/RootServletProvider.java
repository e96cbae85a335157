// Stand-in for the host platform: a plug-in's answer for requests to the root path "/" (the stand-in host serves no root page).
package com.inet.http;

/**
 * Provides the servlet for the root path.
 */
public interface RootServletProvider
{
}
