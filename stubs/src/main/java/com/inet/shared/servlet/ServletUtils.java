// Stand-in for the host platform: servlet helpers; sets the Content-Disposition header with an RFC 6266 / RFC 5987 file name.
package com.inet.shared.servlet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet helpers.
 */
public class ServletUtils
{
    /**
     * Sets the Content-Disposition header.
     * @param response the response
     * @param fileName the file name
     * @param inline true to show the content in the browser, false to download it
     */
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline )
    {
        String name = fileName == null ? "download" : fileName;
        StringBuilder ascii = new StringBuilder();
        for( char c : name.toCharArray() )
        {
            ascii.append( c >= 0x20 && c < 0x7f && c != '"' && c != '\\' ? c : '_' );
        }
        String encoded = URLEncoder.encode( name, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition", (inline ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded );
    }
}
