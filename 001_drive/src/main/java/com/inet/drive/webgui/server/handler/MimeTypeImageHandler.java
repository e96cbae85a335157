/*
 * Serves file type icons from PNG images bundled on the classpath. The request gives an optional
 * size and type name, and mimeTypeImageUrl resolves them through a chain of fallbacks; the
 * thumbnail handler calls the same method for its own fallback icons.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to serve a mime type image.
 */
public class MimeTypeImageHandler extends ServiceMethod<Void, Void>
{
    @Override
    public final Void invoke( HttpServletRequest req, HttpServletResponse res, Void data )
        throws IOException
    {

        int size;
        String sizeParameter = req.getParameter( "size" );
        // Missing parameters default to size 32 and the generic "file" icon.
        if( sizeParameter != null )
        {
            size = Integer.parseInt( sizeParameter );
        }
        else
        {
            size = 32;
        }

        String mimeType = req.getParameter( "name" );
        if( mimeType == null )
        {
            mimeType = "file";
        }

        // The last argument, 86400L * 1000, equals one day in milliseconds.
        AngularContentService.serveStaticContent( req, res, mimeTypeImageUrl( size, mimeType ), "", 86400L * 1000 );

        return null;
    }

    /**
     * Get the {@link URL} to a image for a given file type
     *
     * @param size with for the url
     * @param type nickname for the type
     * @return {@link URL} to the icon for the file type
     */
    public static URL mimeTypeImageUrl( int size, String type )
    {
        // Tries four resources and returns the first found: type at the requested size, type at
        // 32, file at the requested size, file at 32. For size 16 and "PDF" that is pdf_16.png,
        // pdf_32.png, file_16.png, file_32.png; a null or empty type starts at the file icons. The
        // result is null only if none of them exists.
        URL url = null;
        if( type != null )
        {
            type = type.toLowerCase();
        }

        if( !StringFunctions.isEmpty( type ) )
        {
            url = MimeTypeImageHandler.class
                .getResource( "/com/inet/drive/webgui/server/images/mimetypes/" + type + "_" + size + ".png" );
            if( url == null )
            {
                url = MimeTypeImageHandler.class
                    .getResource( "/com/inet/drive/webgui/server/images/mimetypes/" + type + "_" + 32 + ".png" );
            }
        }

        if( url == null )
        {
            url = MimeTypeImageHandler.class
                .getResource( "/com/inet/drive/webgui/server/images/mimetypes/file_" + size + ".png" );
        }

        if( url == null )
        {
            url = MimeTypeImageHandler.class
                .getResource( "/com/inet/drive/webgui/server/images/mimetypes/file_" + 32 + ".png" );
        }
        return url;
    }

    @Override
    public String getMethodName()
    {
        return "drive.getmimetypeimage";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

}
