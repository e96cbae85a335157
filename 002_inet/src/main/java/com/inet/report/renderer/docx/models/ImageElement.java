package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * A picture placed on the page: the image (or its encoded bytes), the bounds of the element, the visible part of the
 * image, the background and border, and a link.
 */
public class ImageElement {

    @Nullable
    private final BufferedImage image;

    private final byte @Nullable [] data;

    private final Rectangle bounds;

    private final Rectangle imgBounds;

    @Nullable
    private final Adornment adornment;

    @Nullable
    private final Hyperlink link;

    @Nullable
    private final String imageKey;

    /**
     * @param image the image, may be null if the bytes are given
     * @param data the encoded image (PNG, JPEG ...), may be null if the image is given
     * @param bounds the bounds of the element in twips
     * @param imgBounds the bounds of the whole image in twips; parts outside the element are cropped
     * @param adornment background and border, may be null
     * @param link the link, may be null
     * @param imageKey a key that is equal for equal images, may be null
     */
    public ImageElement( @Nullable BufferedImage image, byte @Nullable [] data, Rectangle bounds, Rectangle imgBounds, @Nullable Adornment adornment,
                         @Nullable Hyperlink link, @Nullable String imageKey ) {
        this.image = image;
        this.data = data;
        this.bounds = bounds;
        this.imgBounds = imgBounds;
        this.adornment = adornment;
        this.link = link;
        this.imageKey = imageKey;
    }

    @Nullable
    public BufferedImage getImage() {
        return image;
    }

    public byte @Nullable [] getData() {
        return data;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public Rectangle getImgBounds() {
        return imgBounds;
    }

    @Nullable
    public Adornment getAdornment() {
        return adornment;
    }

    @Nullable
    public Hyperlink getLink() {
        return link;
    }

    @Nullable
    public String getImageKey() {
        return imageKey;
    }
}
