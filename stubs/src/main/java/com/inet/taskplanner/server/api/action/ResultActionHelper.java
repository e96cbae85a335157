// Stand-in for the host platform: resolves the placeholders ({date}, {time}, {filename} and extra ones) in file names and paths of task results.
package com.inet.taskplanner.server.api.action;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Placeholder resolution for result file names and folders.
 */
public class ResultActionHelper
{
    /**
     * @return the current date as used in file names
     */
    public String getCurrentDate()
    {
        return new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() );
    }

    /**
     * @return the current time as used in file names
     */
    public String getCurrentTime()
    {
        return new SimpleDateFormat( "HH-mm-ss" ).format( new Date() );
    }

    /**
     * Resolves the placeholders of a file name.
     * @param file the file name with placeholders
     * @param versionSeparator the separator before a version number (not used for the name itself)
     * @param extraParts values of further placeholders {key}, or null
     * @return the file name
     */
    public String resolveFilenamePlaceholder( String file, String versionSeparator, Map<String, String> extraParts )
    {
        String result = replaceDateTime( file );
        if( extraParts != null )
        {
            for( Map.Entry<String, String> e : extraParts.entrySet() )
            {
                result = result.replace( '{' + e.getKey() + '}', e.getValue() == null ? "" : e.getValue() );
            }
        }
        return result;
    }

    /**
     * Resolves the placeholders of a text, e.g. a folder.
     * @param file the file name, the value of {filename}
     * @param text the text with placeholders
     * @return the resolved text
     */
    public String resolvePlaceholder( String file, String text )
    {
        return replaceDateTime( text ).replace( "{filename}", file == null ? "" : file );
    }

    private String replaceDateTime( String text )
    {
        String result = text;
        if( result.contains( "{date}" ) )
        {
            result = result.replace( "{date}", getCurrentDate() );
        }
        if( result.contains( "{time}" ) )
        {
            result = result.replace( "{time}", getCurrentTime() );
        }
        return result;
    }

    /**
     * Normalizes a path: backslashes become slashes, double slashes are removed.
     * @param path the path
     * @return the normalized path
     */
    public static String normalize( String path )
    {
        String result = path.replace( '\\', '/' );
        while( result.contains( "//" ) )
        {
            result = result.replace( "//", "/" );
        }
        return result;
    }
}
