// Stand-in for the host platform: finds the MIME type of a file from its name (suffix table, then the JDK's table),
// and the file name patterns of a MIME type.
package com.inet.http.utils;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of file names.
 */
public class MimeTypes
{
    private static final Map<String, String> TYPES = new HashMap<>();

    static
    {
        String[][] types = { { "txt", "text/plain" }, { "html", "text/html" }, { "htm", "text/html" }, { "css", "text/css" },
                        { "js", "application/javascript" }, { "json", "application/json" }, { "xml", "application/xml" },
                        { "csv", "text/csv" }, { "md", "text/markdown" }, { "pdf", "application/pdf" }, { "zip", "application/zip" },
                        { "gz", "application/gzip" }, { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
                        { "gif", "image/gif" }, { "bmp", "image/bmp" }, { "svg", "image/svg+xml" }, { "webp", "image/webp" },
                        { "ico", "image/x-icon" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" }, { "mp3", "audio/mpeg" },
                        { "wav", "audio/wav" }, { "mp4", "video/mp4" }, { "webm", "video/webm" }, { "doc", "application/msword" },
                        { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
                        { "xls", "application/vnd.ms-excel" },
                        { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
                        { "ppt", "application/vnd.ms-powerpoint" },
                        { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
                        { "odt", "application/vnd.oasis.opendocument.text" }, { "rtf", "application/rtf" } };
        for( String[] type : types )
        {
            TYPES.put( type[0], type[1] );
        }
    }

    /**
     * Finds the MIME type of file content from its first bytes: PNG, JPEG, GIF, BMP, PDF, zip, SVG, other XML.
     * @param data the content
     * @return the MIME type (a constant string), "application/octet-stream" if unknown
     */
    public static String getMimeTypeFromData( byte[] data )
    {
        if( data == null || data.length < 4 )
        {
            return "application/octet-stream";
        }
        int b0 = data[0] & 0xFF, b1 = data[1] & 0xFF, b2 = data[2] & 0xFF, b3 = data[3] & 0xFF;
        if( b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G' )
        {
            return "image/png";
        }
        if( b0 == 0xFF && b1 == 0xD8 )
        {
            return "image/jpeg";
        }
        if( b0 == 'G' && b1 == 'I' && b2 == 'F' )
        {
            return "image/gif";
        }
        if( b0 == 'B' && b1 == 'M' )
        {
            return "image/bmp";
        }
        if( b0 == '%' && b1 == 'P' && b2 == 'D' && b3 == 'F' )
        {
            return "application/pdf";
        }
        if( b0 == 'P' && b1 == 'K' )
        {
            return "application/zip";
        }
        String head = new String( data, 0, Math.min( data.length, 512 ), java.nio.charset.StandardCharsets.UTF_8 ).trim();
        if( head.startsWith( "<svg" ) || (head.startsWith( "<?xml" ) && head.contains( "<svg" )) )
        {
            return "image/svg+xml";
        }
        if( head.startsWith( "<?xml" ) )
        {
            return "text/xml; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /**
     * @param fileName a file name or path
     * @return the MIME type, "application/octet-stream" if unknown
     */
    public static String getMimeType( String fileName )
    {
        if( fileName == null )
        {
            return "application/octet-stream";
        }
        int dot = fileName.lastIndexOf( '.' );
        if( dot >= 0 )
        {
            String type = TYPES.get( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ) );
            if( type != null )
            {
                return type;
            }
        }
        String type = URLConnection.guessContentTypeFromName( fileName );
        return type != null ? type : "application/octet-stream";
    }

    /**
     * @param mimeType a MIME type
     * @return the file name patterns of the suffixes with this type, e.g. "*.pdf"
     */
    public static java.util.Set<String> getFileFilters( String mimeType )
    {
        java.util.Set<String> filters = new java.util.TreeSet<>();
        String type = mimeType == null ? "" : mimeType.split( ";" )[0].trim();
        for( Map.Entry<String, String> entry : TYPES.entrySet() )
        {
            if( entry.getValue().equals( type ) )
            {
                filters.add( "*." + entry.getKey() );
            }
        }
        return filters;
    }
}
