package com.inet.report.renderer.doc.controller;

import com.inet.cache.image.SerializableImage;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;
import com.inet.shared.utils.WeakValueMap;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Draws an image with all layout specific params to the layout
 */
public class DrawImage extends LayoutDrawCommand
{

    /**
     * This map is static and shared by all commands, and its values are weakly held. Byte-array
     * keys match by identity only, so a hit needs the same array instance.
     */
    private static final WeakValueMap<byte[], Image> imageCache = new WeakValueMap( new HashMap<>() );

    private final byte[] imageBytes;

    private final Image image;

    private final Rectangle bounds;

    private final Rectangle clipBounds;

    private final String cacheKey;

    private final Adornment adornment;

    private final String url;

    private final String target;

    /**
     * Creates a new image draw command with the following parameters.
     *
     * @param image as an Image
     * @param imageBytes alternative to the image image data in encoded form
     * @param cacheKey name for caching
     * @param bounds bounds of the draw area
     * @param clipBounds clip bounds
     * @param adornment a adornment to apply
     * @param url an URL to set
     * @param target the target frame
     * @param unifiedKey key for unification
     */
    public DrawImage( Image image, byte[] imageBytes, String cacheKey, Rectangle bounds, Rectangle clipBounds,
                      Adornment adornment, String url, String target, String unifiedKey )
    {
        if( cacheKey != null )
        {
            // Bytes already stored under this key replace the passed ones. That makes commands
            // with the same key share one array and so hit the image cache.
            byte[] bytes = RenderContext.imageByteCache.get().get( cacheKey );
            if( bytes != null )
            {
                imageBytes = bytes;
            }
            else if( imageBytes != null )
            {
                RenderContext.imageByteCache.get().put( cacheKey, imageBytes );
            }

            // An image is cached only when both the image and its bytes exist. A cached image
            // replaces the passed one.
            if( imageBytes != null && image != null )
            {
                Image cachedImage = imageCache.get( imageBytes );
                if( cachedImage != null )
                {
                    image = cachedImage;
                }
                else
                {
                    imageCache.put( imageBytes, image );
                }
            }
        }
        // The field is null only when neither an image nor bytes were given. Otherwise both are
        // wrapped together with the unification key.
        this.image = image == null && imageBytes == null ? null : new SerializableImage( image, imageBytes, unifiedKey );

        this.imageBytes = imageBytes;
        this.cacheKey = cacheKey;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
    }

    @Override
    void draw( Layout layout ) throws ReportException
    {
        byte[] imageBytes = this.imageBytes;
        byte[] newImageBytes = layout.drawImage( image, imageBytes, cacheKey, bounds, clipBounds, adornment, url, target );
        // Bytes the layout returns replace the cached entry for this key, and later commands with
        // the same key pick them up.
        if( newImageBytes != null && cacheKey != null )
        {
            RenderContext.imageByteCache.get().put( cacheKey, newImageBytes );
        }
    }

    @Override
    public String toString()
    {
        return "DrawImage[" + bounds + "]"; //NON-NLS
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public Rectangle getClipBounds()
    {
        return clipBounds;
    }

}
