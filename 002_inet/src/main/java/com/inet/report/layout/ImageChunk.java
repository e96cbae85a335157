package com.inet.report.layout;

import com.inet.annotations.InternalApi;

import java.awt.Image;

/**
 * Internal class for representing images chunks.
 */
@InternalApi
public class ImageChunk extends Chunk
{

    Image image;

    int height;

    /**
     * @param image image
     * @param width image width
     * @param height image height
     */
    public ImageChunk( Image image, int width, int height )
    {
        chunkType = IMAGE_CHUNK;
        // The inherited width is set directly. Height exists only in this class, so the image size
        // is the pair getWidth and getHeight.
        this.width = width;
        this.height = height;
        this.image = image;
    }


    /**
     * @return int
     */
    public int getHeight()
    {
        return height;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Image: " + width + "x" + height;
    }


    /**
     * @return Image
     */
    public Image getImage()
    {
        return image;
    }

}
