// Stand-in for the host platform: finds the icon of a file type: the resource
// /com/inet/remote/gui/angular/mimetypes/images/<suffix>_<size>.png, else file_<size>.png (blank
// placeholders in sizes 16, 32, 64 and 128); null if the host has no such icon.
package com.inet.remote.gui.angular.mimetypes;

import java.net.URL;
import java.util.Locale;

/**
 * Icons of file types.
 */
public class GetMimeTypeImage
{
    /**
     * @param size the icon size
     * @param nameOrSuffix a file suffix or name
     * @return the icon or null
     */
    public static URL getImage( int size, String nameOrSuffix )
    {
        String suffix = nameOrSuffix == null ? "" : nameOrSuffix.toLowerCase( Locale.ROOT );
        int dot = suffix.lastIndexOf( '.' );
        if( dot >= 0 )
        {
            suffix = suffix.substring( dot + 1 );
        }
        URL url = GetMimeTypeImage.class.getResource( "images/" + suffix + '_' + size + ".png" );
        return url != null ? url : GetMimeTypeImage.class.getResource( "images/file_" + size + ".png" );
    }
}
