// Stand-in for the host platform: encodes images as PNG (with ImageIO).
package com.inet.graphics.encode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * PNG encoding of images.
 */
public class PNGEncoder
{
    /**
     * @param image the image; a non-buffered image is drawn into a buffered one first
     * @return the PNG data, null if the image has no size yet or can not be encoded
     */
    @Nullable
    public static byte[] getPNGImageData( @Nullable Image image )
    {
        if( image == null )
        {
            return null;
        }
        BufferedImage buffered;
        if( image instanceof BufferedImage )
        {
            buffered = (BufferedImage)image;
        }
        else
        {
            int w = image.getWidth( null );
            int h = image.getHeight( null );
            if( w <= 0 || h <= 0 )
            {
                return null;
            }
            buffered = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = buffered.createGraphics();
            g.drawImage( image, 0, 0, null );
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            return ImageIO.write( buffered, "png", out ) ? out.toByteArray() : null;
        }
        catch( IOException e )
        {
            return null;
        }
    }
}
