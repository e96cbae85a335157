package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Layouts define the arrangement the document. It defines where and how graphic elements will be placed. A layout is
 * equal to a structure tree. If a layouter opens a unit it will also close this unit. "Branches" are not required to be
 * defined. Only the leaf items must be closed, because only unclosed leafs might brake the tree structure.
 * 
 *
 */
@InternalApi
public interface Layout {

    /**
     * Draws an image element inside a content-box.
     * 
     * @param i the image to draw
     * @param image the image data as byte array or null if it should not be displayed. Additionally this is only set
     *            when using the field imageType.
     * @param imageType the image type or null if it should not be displayed
     * @param target the target position on page for this image
     * @param clip the cropped bounds
     * @param adornment the adornment to surround this image with
     * @param linkURL an optional hyperlink to set on the opened content
     * @param bookmarkName of the content
     * @return barcode info or null if no barcode is detected
     * @throws ReportException on error
     */
    public byte[] drawImage( Image i, byte[] image, String imageType, Rectangle target, Rectangle clip,
            Adornment adornment, String linkURL, String bookmarkName ) throws ReportException;

    /**
     * Creates a graphics context at a position in inside a content-area.
     * 
     * @param left in twips
     * @param top in twips, pixel-algined
     * @param width in twips
     * @param height in twips, pixel-algined
     * @param adornment the adornment to surround the generated content
     * @param imageMapURL an optional hyperlink to set on the opened content
     * @param bookmarkName of the content
     * @return the created graphics context
     * @throws ReportException on error
     */
    public Graphics2D createGraphics( int left, int top, int width, int height, Adornment adornment, String imageMapURL,
            String bookmarkName ) throws ReportException;

    /**
     * Removes the graphics object from the list of uncompleted graphic objects. This is usually done after the complete
     * creation of the graphic, because the output on document is limited in nesting and otherwise breaks the hierarchy
     * of creation-nesting. The implementation of this method must close opened tags, implicitly created by
     * {@link #createGraphics(int, int, int, int, Adornment, String, String)}
     * 
     * @param g2d the graphics object to use
     * @param t error on draw
     */
    public void removeGraphics( Graphics2D g2d, Exception t );

}
