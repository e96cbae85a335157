package com.inet.drive.webgui.server.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.mimetypes.GetMimeTypeImage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Service to load images for folders and mount points.
 * 
 */
public class FolderImageMethod extends ServiceMethod<Void, Void>
{
    /**
     * Determined once when the class is loaded. A plugin loaded later is not seen.
     */
    private static final boolean oauthLoaded;

    static
    {
        oauthLoaded = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );
    }
    
    /**
     * Write image data into the {@link HttpServletResponse}.
     *
     * @param request the http request that contains the image name and the size information
     * @param response the http response that has the image data written to
     * @param data empty
     * @return null
     * @throws IOException a io error
     */
    public final Void serveImage( HttpServletRequest request, HttpServletResponse response, Void data )
                    throws IOException
    {
        String sizeStr = request.getParameter( "size" );
        // Defaults to 32. A missing or non-numeric size keeps 32.
        int size = 32;
        try
        {
            size = ( sizeStr == null ) ? 32 : Integer.parseInt( sizeStr );
        }
        catch( NumberFormatException e )
        {
            // ignore
        }
        
        String paramImage = request.getParameter( "name" );
        String image = paramImage != null ? paramImage : "file";

        AngularContentService.serveStaticContent( request, response,
                                                  resolveImageURL( size, image ), "", 86400000L );
        return null;
    }

    /**
     * Names are lowercased and "share" is an alias for "mount". "mountr_<provider>" gives the
     * provider icon. "mountf_<provider>" gives the mount icon with the provider icon drawn over
     * it, cached in persistence. Any other name is looked up as a bundled "<name>_<size>.png",
     * then "<name>_32.png", and finally the MIME type image.
     */
    public static URL resolveImageURL( int size, String image )
    {
        URL res = null;
        if( image != null )
        {
            image = image.toLowerCase();
        }
        if( "share".equals( image ) )
        {
            image = "mount";
        }
        if( image != null && image.startsWith( "mountr_" ) )
        {
            res = resolveOauthIcon( image.substring( "mountr_".length() ) );
        }
        else if( image != null && image.startsWith( "mountf_" ) )
        {
            String oauthname = image.substring( "mountf_".length() );
            if( oauthname.indexOf( '/' ) >= 0 || oauthname.indexOf( '\\' ) >= 0 )
            {
                // a provider name is a single path element of the image cache
                return resolveOauthIcon( oauthname );
            }
            if( !isOauthProvider( oauthname ) )
            {
                // every other name gets the same fallback overlay, so one cache file serves them all
                oauthname = "";
            }
            if( FolderImageMethod.class.getResource( "/com/inet/drive/webgui/server/images/mount_" + size + ".png" ) == null )
            {
                size = 32;
            }
            // The cache key includes the size of the bundled mount icon used, e.g. size 48 gives
            // "providerimages/<provider>_48.png". A later request for the same provider and size
            // reuses the stored file.
            @Nonnull PersistenceEntry cachedImage =  Persistence.getInstance().resolve("providerimages/" + oauthname + "_" + size + ".png");
            if(cachedImage.exists())
            {
                return cachedImage.toURL();
            }
            // get overlay oauth icon
            URL servicelogo = resolveOauthIcon( oauthname );
            // get mount icon
            try
            {
                BufferedImage serviceImg = ImageIO.read( servicelogo );
                // merge

                URL imgURL = FolderImageMethod.class.getResource("/com/inet/drive/webgui/server/images/mount_" + size + ".png");
                // For a size with no bundled mount icon the 32 px icon is used, so the image
                // is cached under size 32.
                if(imgURL == null)
                {
                    imgURL = FolderImageMethod.class.getResource("/com/inet/drive/webgui/server/images/mount_32.png");
                }
                // this is the background, is square and has the size of the image
                BufferedImage baseImg = ImageIO.read( imgURL );
                // determine the location and size of the oauth icon
                // the oauth icon fits two times horizontal and vertical in to the mount icon
                // the oauth icon should be on top with some space from the right and bottom
                int imgSize = baseImg.getWidth();
                // For imgSize 32: l = -1, t = 96 / 7 = 13, and the overlay is 16 by 16. It covers
                // x -1 to 15 and y 13 to 29.
                int l = -imgSize / 32;
                int t = (imgSize * 3) / 7;
                Graphics2D g = (Graphics2D)baseImg.getGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage( serviceImg, l, t, imgSize / 2, imgSize / 2, null );

                // store the merged image in the persistence as cache
                try (OutputStream outputStream = cachedImage.getOutputStream())
                {
                    // The merged image is stored before its URL is returned. An IOException while
                    // reading or writing falls back to the plain provider logo.
                    ImageIO.write( baseImg, "png", outputStream );
                }
                return cachedImage.toURL();
            }

            catch( IOException e )
            {
                // fall back to the service logo
                return servicelogo;
            }
        }
        else if( !StringFunctions.isEmpty( image ) )
        {
            res = FolderImageMethod.class.getResource( "/com/inet/drive/webgui/server/images/" + image + "_" + size + ".png" );
            if( res == null )
            {
                // fallback for unknown image sizes
                res = FolderImageMethod.class.getResource( "/com/inet/drive/webgui/server/images/" + image + "_32.png" );
            }
        }
        // Also reached for an empty name and for bundled names with no matching file.
        if( res == null )
        {
            // fallback is MimeType provider
            res = GetMimeTypeImage.getImage( size, image );
        }
        return res;
    }

    private static boolean isOauthProvider( String oauthname )
    {
        if( oauthLoaded )
        {
            for( OauthConnectionProvider connectionProvider : ServerPluginManager.getInstance().get( OauthConnectionProvider.class ) )
            {
                if( connectionProvider.getName().equals( oauthname ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static URL resolveOauthIcon( String oauthname )
    {
        // Without the OAuth plugin, or when no provider name matches exactly, the generic server
        // icon is returned.
        if( oauthLoaded )
        {
            List<OauthConnectionProvider> extension = ServerPluginManager.getInstance().get( OauthConnectionProvider.class );
            for( OauthConnectionProvider connectionProvider : extension )
            {
                if( connectionProvider.getName().equals( oauthname ) )
                {
                    return connectionProvider.getIconURL();
                }
            }
        }
        //fallback
        return FolderImageMethod.class.getResource( "/com/inet/drive/webgui/client/images/server_32.png" );
    }

    /**
     * Gets the method name.
     * 
     * @return the method name
     */
    @Override
    public String getMethodName()
    {
        return "drive.getfolderimage";
    }

    /**
     * Gets the method type.
     * 
     * @return the method type
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input )
            throws IOException
    {
        return serveImage( request, response, input );
    }
}
