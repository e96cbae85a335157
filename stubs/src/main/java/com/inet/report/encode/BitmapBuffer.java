// Stand-in for the host platform: an image in memory that the report engine draws into (sizes in twips, 15 twips a pixel) and encodes as PNG.
package com.inet.report.encode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * An image to draw into. Sizes and drawing coordinates are twips; the image has one pixel per 15 twips (96 dpi).
 */
public class BitmapBuffer
{
    /** twips per pixel */
    private static final int TWIPS_PER_PIXEL = 15;

    @Nonnull
    private final BufferedImage image;

    private Graphics2D graphics;

    /**
     * @param width the width in twips
     * @param height the height in twips
     * @param transparent true for a transparent background, false for white
     */
    public BitmapBuffer( int width, int height, boolean transparent )
    {
        int w = Math.max( 1, (width + TWIPS_PER_PIXEL - 1) / TWIPS_PER_PIXEL );
        int h = Math.max( 1, (height + TWIPS_PER_PIXEL - 1) / TWIPS_PER_PIXEL );
        image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        if( !transparent )
        {
            Graphics2D g = image.createGraphics();
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, w, h );
            g.dispose();
        }
    }

    /**
     * @return the graphics of the image; coordinates are twips
     */
    @Nonnull
    public Graphics2D getGraphics()
    {
        if( graphics == null )
        {
            graphics = image.createGraphics();
            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics.scale( 1.0 / TWIPS_PER_PIXEL, 1.0 / TWIPS_PER_PIXEL );
        }
        return graphics;
    }

    /**
     * @return the image
     */
    @Nonnull
    public BufferedImage getImage()
    {
        return image;
    }

    /**
     * @return the image as PNG
     */
    @Nonnull
    public byte[] toByteArray()
    {
        if( graphics != null )
        {
            graphics.dispose();
            graphics = null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write( image, "png", out );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }
}
