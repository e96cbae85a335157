// Stand-in for the host platform: HTTP helpers of the report servlets (response header, error of a cached rendering, entry lengths).
package com.inet.report.util;

import java.io.IOException;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;

/**
 * HTTP helpers.
 */
public class WebUtils
{
    /**
     * Sets status, content type and length.
     * @param req the request
     * @param resp the response
     * @param props the request properties
     * @param status the HTTP status
     * @param length the content length or -1 if unknown
     * @param contentType the content type
     */
    public static void sendHeader( HttpServletRequest req, HttpServletResponse resp, Properties props, int status, int length, String contentType )
    {
        resp.setStatus( status );
        if( contentType != null )
        {
            resp.setContentType( contentType );
        }
        if( length >= 0 )
        {
            resp.setContentLength( length );
        }
    }

    /**
     * Sends the failure of a cached rendering as error response.
     * @param req the request
     * @param resp the response
     * @param key the key
     * @return true if an error was sent
     * @throws IOException if sending fails
     */
    public static boolean isEncodedError( HttpServletRequest req, HttpServletResponse resp, ReportCacheKey key ) throws IOException
    {
        Throwable cause;
        try
        {
            cause = Cache.getCache().getFailureCause( key );
        }
        catch( KeyNotFoundException e )
        {
            cause = e;
        }
        if( cause == null )
        {
            return false;
        }
        resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( cause.getMessage() ) );
        return true;
    }

    /**
     * Reads a 4 byte length, low byte first (as MemoryStream.writeInverseInt and RenderDataUtils.intToByteArray write it).
     * @param data the data
     * @param pos the position
     * @return the value
     */
    public static int readHtmlInt( byte[] data, int pos )
    {
        return ( data[pos] & 0xFF ) | ( ( data[pos + 1] & 0xFF ) << 8 ) | ( ( data[pos + 2] & 0xFF ) << 16 ) | ( ( data[pos + 3] & 0xFF ) << 24 );
    }
}
