// Stand-in for the host platform: the HTML viewer page and the length-prefixed file entries of HTML/SVG responses.
package com.inet.report.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.plugin.ServerPluginManager;

/**
 * Helpers for the HTML viewer data.
 */
public class RenderDataUtils
{
    /**
     * @return the start page of the HTML viewer (the stand-in has no viewer scripts: a page that shows the first report page)
     */
    public static byte[] getHtmlViewerData()
    {
        return ( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Report</title></head>"
                        + "<body><iframe src=\"1.html\" style=\"border:0;width:100%;height:100%\"></iframe></body></html>" ).getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * @param req the request
     * @param resp the response
     * @return the start page of the HTML viewer
     */
    public static byte[] getHtmlViewerData( HttpServletRequest req, HttpServletResponse resp )
    {
        return getHtmlViewerData();
    }

    /**
     * Writes a file entry: name length, UTF-8 name, data length, data.
     * @param out the destination
     * @param name the file name
     * @param data the file data
     * @throws IOException if writing fails
     */
    public static void writeFileData( ByteArrayOutputStream out, String name, byte[] data ) throws IOException
    {
        byte[] nameData = name.getBytes( StandardCharsets.UTF_8 );
        out.write( intToByteArray( nameData.length ) );
        out.write( nameData );
        out.write( intToByteArray( data.length ) );
        out.write( data );
    }

    /**
     * @param value the value
     * @return 4 bytes, low byte first
     */
    public static byte[] intToByteArray( int value )
    {
        return new byte[] { (byte)value, (byte)( value >>> 8 ), (byte)( value >>> 16 ), (byte)( value >>> 24 ) };
    }

    /**
     * The stand-in has no viewer scripts to register.
     * @param spm the plugin manager
     */
    public static void registerViewerScriptExtensions( ServerPluginManager spm )
    {
        // no viewer scripts in the stand-in
    }
}
