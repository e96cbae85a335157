// Stand-in for the host platform: renders preview images (thumbnails) of image files with javax.imageio, scaled to a size, as PNG.
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Creates preview images.
 */
public class PreviewGenerator
{
    /**
     * Opens the data of a file.
     */
    @FunctionalInterface
    public interface InputStreamSupplier
    {
        /**
         * @return a new stream of the data
         * @throws IOException if the data can not be read
         */
        public InputStream get() throws IOException;
    }

    /**
     * A rendered preview image.
     */
    public static class ImagePreview
    {
        private final int width;

        private final int height;

        private final String format;

        private final ByteArrayOutputStream data;

        /**
         * @param width the width
         * @param height the height
         * @param format the image format, e.g. "png"
         * @param data the encoded image; null or empty means that there is no preview image
         */
        public ImagePreview( int width, int height, String format, ByteArrayOutputStream data )
        {
            this.width = width;
            this.height = height;
            this.format = format;
            this.data = data;
        }

        /**
         * @return the width
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * @return the height
         */
        public int getHeight()
        {
            return height;
        }

        /**
         * @return the image format
         */
        public String getFormat()
        {
            return format;
        }

        /**
         * @return true if there is an encoded image
         */
        public boolean hasPreviewImage()
        {
            return data != null && data.size() > 0;
        }

        /**
         * @return the encoded image
         */
        public byte[] getData()
        {
            return data == null ? new byte[0] : data.toByteArray();
        }

        /**
         * Writes the encoded image.
         * @param out the target
         * @throws IOException if writing fails
         */
        public void writeTo( OutputStream out ) throws IOException
        {
            if( data != null )
            {
                data.writeTo( out );
            }
        }
    }

    /**
     * Renders a preview of an image file. The longer side gets the given size; smaller images keep their size.
     * @param source opens the image data
     * @param suffix the file suffix, e.g. "jpg"
     * @param size the size of the longer side in pixels
     * @return the preview or null if the data is no readable image
     * @throws IOException if reading fails
     */
    public static ImagePreview generatePreviewImage( InputStreamSupplier source, String suffix, int size ) throws IOException
    {
        BufferedImage image;
        try( InputStream in = source.get() )
        {
            image = in == null ? null : ImageIO.read( in );
        }
        if( image == null )
        {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        double scale = Math.min( 1.0, size / (double)Math.max( width, height ) );
        int w = Math.max( 1, (int)Math.round( width * scale ) );
        int h = Math.max( 1, (int)Math.round( height * scale ) );
        BufferedImage scaled = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scaled.createGraphics();
        try
        {
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.drawImage( image, 0, 0, w, h, null );
        }
        finally
        {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( scaled, "png", out );
        return new ImagePreview( w, h, "png", out );
    }

    /**
     * Renders a preview of an image file.
     * @param source opens the image data
     * @param suffix the file suffix, e.g. "png"
     * @param size the size of the longer side in pixels
     * @param requireExactSize whether the preview must have exactly the size (the stand-in scales down only)
     * @return the preview or null if the data is no readable image
     * @throws IOException if reading fails
     */
    public static ImagePreview generatePreviewImage( InputStreamSupplier source, String suffix, int size, boolean requireExactSize ) throws IOException
    {
        return generatePreviewImage( source, suffix, size );
    }
}
