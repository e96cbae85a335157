// Stand-in for the host platform: the SVG viewer page that precedes the SVG pages of an export.
package com.inet.report.svg;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * SVG viewer helpers.
 */
public class SVGUtils
{
    /**
     * @param props the request properties
     * @return the refresh interval in seconds (property "autorefresh"), 0 for none
     */
    public static int getAutoRefresh( Properties props )
    {
        try
        {
            return Integer.parseInt( props.getProperty( "autorefresh", "0" ).trim() );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * @param pageCount the number of pages
     * @param withNavigation whether the page navigates between the pages
     * @param name the report name
     * @param autoRefresh the refresh interval in seconds
     * @return the viewer page as a file entry "&lt;name&gt;.html" (length-prefixed like the page entries)
     */
    public static byte[] getSvgViewerPackage( int pageCount, boolean withNavigation, String name, int autoRefresh )
    {
        StringBuilder html = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" ).append( name ).append( "</title>" );
        if( autoRefresh > 0 )
        {
            html.append( "<meta http-equiv=\"refresh\" content=\"" ).append( autoRefresh ).append( "\">" );
        }
        html.append( "</head><body>" );
        for( int i = 1; i <= pageCount; i++ )
        {
            html.append( "<img src=\"" ).append( i ).append( ".svg\" alt=\"" ).append( i ).append( "\"><br>" );
        }
        html.append( "</body></html>" );
        byte[] nameData = ( name + ".html" ).getBytes( StandardCharsets.UTF_8 );
        byte[] data = html.toString().getBytes( StandardCharsets.UTF_8 );
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes( com.inet.report.util.RenderDataUtils.intToByteArray( nameData.length ) );
        out.writeBytes( nameData );
        out.writeBytes( com.inet.report.util.RenderDataUtils.intToByteArray( data.length ) );
        out.writeBytes( data );
        return out.toByteArray();
    }
}
