/*
 * Serves an image for a drive entry: its real thumbnail when one is ready, otherwise a predefined
 * icon chosen by entry type or file extension. The request parameters "entryid", "entryname" and
 * "large" drive the choice. Icons are 64 pixels, or 128 with large=true, while thumbnails use the
 * px96 or px512 size. Nothing is written when there is no current user account.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.mimetypes.GetMimeTypeImage;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ThumbnailMethod extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "drive.getthumbnail";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        return serveThumbnail( request, response, input );
    }

    public Void serveThumbnail( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException {
        GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // Without a user account the method returns without writing any content to the response.
        if( userAccountID == null ) {
            return null;
        }

        String entryId = request.getParameter( "entryid" );
        String entryName = request.getParameter( "entryname" );

        // Boolean.parseBoolean gives true only for "true", ignoring case; a missing parameter
        // yields false.
        boolean isLarge = Boolean.parseBoolean( request.getParameter( "large" ) );

        DriveEntry entry = null;
        if( entryId != null && !entryId.isBlank() ) {
            entry = DriveHolder.getDrive().resolve( entryId );
        }

        // This size applies only to icons, not to real thumbnails.
        int size = isLarge ? 128 : 64;
        if( entry == null ) {
            // Serve a default entry image
            String fileType = null;
            // The dot must come after the first character. For example, "report.pdf" gives "pdf"
            // and "a.tar.gz" gives "gz", while ".profile" gives no type.
            if( entryName != null && entryName.lastIndexOf( '.' ) > 0 ) {
                fileType = entryName.substring( entryName.lastIndexOf( '.' ) + 1 );
            }

            // Used when no id was sent, the id was blank, or it did not resolve; the icon is then
            // chosen from the entry name alone.
            URL url = FolderImageMethod.resolveImageURL( size, fileType );
            AngularContentService.serveStaticContent( request, response, url, "", true );
            return null;
        }

        if( entry.hasFeature( Thumbnail.class ) ) {
            // use the thumbnail
            Thumbnail thumbnailFeature = entry.getFeature( Thumbnail.class );
            if( thumbnailFeature != null ) {
                try {
                    InputStream thumbnail = thumbnailFeature.getThumbnail( isLarge ? Thumbnail.Size.px512 : Thumbnail.Size.px96 );
                    // Both a null stream and WILL_RENDER_ASYNC fall through to a predefined icon,
                    // so the client still gets an image while a thumbnail is pending.
                    if( thumbnail != null && thumbnail != Thumbnail.WILL_RENDER_ASYNC ) {
                        AngularContentService.serveStaticContent( request, response, thumbnail, entry.getLastModified(), "", true );
                        return null;
                    }
                } catch( IOException e ) {
                    // A failed thumbnail read is logged at debug level and likewise falls back to
                    // an icon.
                    DrivePlugin.LOGGER.debug( e );
                }
            }
        }

        // Use a predefined image
        entryName = entry.getName();
        DriveGuiEntry.EntryType entryType;
        try {
            // If the type cannot be determined, the entry is shown with the MOUNT_ERROR icon.
            entryType = DriveGuiEntry.EntryType.fromEntry( entry );
        } catch (Exception ex) {
            entryType = DriveGuiEntry.EntryType.MOUNT_ERROR;
            DrivePlugin.LOGGER.debug( ex );
        }

        // Differentiate folder types
        String selector;
        URL url;
        if( entryType != DriveGuiEntry.EntryType.CONTENT ) {
            // The lowercased enum name serves as the selector, for example "mount". For MOUNT and
            // SHARE entries it is replaced by the mount key when one exists.
            selector = entryType.name().toLowerCase();
            if( entryType == DriveGuiEntry.EntryType.MOUNT || entryType == DriveGuiEntry.EntryType.SHARE ) {
                String mountKey = DriveEntryHelper.getMountKey( entry );
                if( mountKey != null ) {
                    selector = mountKey;
                }
            }
            url = FolderImageMethod.resolveImageURL( size, selector );
        } else {
            // without an extension the whole name is used
            if( entryName.lastIndexOf( '.' ) > 0 ) {
                entryName = entryName.substring( entryName.lastIndexOf( '.' ) + 1 );
            }
            url = GetMimeTypeImage.getImage( size, entryName );
        }
        AngularContentService.serveStaticContent( request, response, url, "", true );
        return null;
    }
}
