/*
 * Serves a preview image for a drive entry, with file type icons from MimeTypeImageHandler as
 * fallback. Requests without a current user get nothing. An id that does not resolve gets an icon
 * guessed from the entryname extension; a resolved entry with a ready thumbnail gets that image,
 * and other entries get an icon chosen by entry type or extension. The large flag selects px512
 * thumbnails and 128-pixel icons, otherwise px96 and 64.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serve thumbnails of a given DriveEntry via REST endpoint.
 */
public class ThumbnailHandler extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "drive.getthumbnail";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse res, Void object ) throws IOException
    {
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            return null;
        }
        String id = req.getParameter( "entryid" );
        String name = req.getParameter( "entryname" );
        boolean large = Boolean.parseBoolean( req.getParameter( "large" ) );

        DriveEntry entry = null;
        if( id != null && !id.isBlank() )
        {
            entry = DriveHolder.getDrive().resolve( id );
        }
        int size = large ? 128 : 64;

        if( entry == null )
        {
            String ext = null;
            // The extension is the text after the last dot, but only if that dot is not the first
            // character: "report.pdf" gives "pdf", ".profile" gives none and so the generic file
            // icon.
            if( name != null && name.lastIndexOf( '.' ) > 0 )
            {
                ext = name.substring( name.lastIndexOf( '.' ) + 1 );
            }
            AngularContentService.serveStaticContent( req, res, MimeTypeImageHandler.mimeTypeImageUrl( size, ext ), "",
                                                      true );
            return null;
        }
        if( entry.hasFeature( Thumbnail.class ) )
        {
            Thumbnail thumbnailFeature = entry.getFeature( Thumbnail.class );
            try (InputStream stream = thumbnailFeature
                .getThumbnail( large ? Thumbnail.Size.px512 : Thumbnail.Size.px96 ))
            {
                // A null stream or the WILL_RENDER_ASYNC marker means no image is ready, so the
                // type icon below is served; read errors are logged and fall back the same way.
                if( stream != null && stream != Thumbnail.WILL_RENDER_ASYNC )
                {
                    AngularContentService.serveStaticContent( req, res, stream, entry.getLastModified(), "", true );
                    return null;
                }
            }
            catch( IOException e )
            {
                DrivePlugin.LOGGER.error( e );
            }
        }
        name = entry.getName();
        DriveGuiEntry.EntryType type = DriveGuiEntry.EntryType.fromEntry( entry );

        URL url;
        // Non-content entries use their lowercase entry type name as the icon name.
        if( type != DriveGuiEntry.EntryType.CONTENT )
        {
            url = MimeTypeImageHandler.mimeTypeImageUrl( size, type.name().toLowerCase() );
        }
        else
        {
            // Content uses its name's extension; a name without such a dot is passed whole, so
            // "Makefile" tries makefile icons before the file icon.
            if( name.lastIndexOf( '.' ) > 0 )
            {
                name = name.substring( name.lastIndexOf( '.' ) + 1 );
            }
            url = MimeTypeImageHandler.mimeTypeImageUrl( size, name );
        }
        AngularContentService.serveStaticContent( req, res, url, "", true );
        return null;
    }
}
