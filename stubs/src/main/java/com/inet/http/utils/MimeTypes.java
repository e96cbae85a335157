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
