/*
 * Replays a recorded graphics buffer onto a layout at stored bounds. draw first asks the layout
 * for a Graphics2D over the area and, if one is returned, rotates it and plays the buffer into it.
 * If the layout returns null or the attempt throws, the buffer is instead painted into a reduced
 * BufferedImage, which is handed to the layout as an image over the same rectangle. update lets
 * the owner move, resize or re-link the command after creation, and applyRotation serves both
 * paths.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Draws a graphic to the layout, or as an image if the layout can not provide a graphics
 */
public class DrawGraphics extends LayoutDrawCommand
{

    private int x;

    private int y;

    private int width;

    private int height;

    private Adornment adornment;

    private final BufferedGraphics2D graphics;

    private String url;

    private String target;

    /**
     * Rotation in degrees, set only through update, so it stays 0 for a command that is never
     * updated; 90, 180 and 270 get their own pivot handling in applyRotation.
     */
    private int rotation;

    /**
     *
     * @param x x pos
     * @param y y pos
     * @param width width
     * @param height height
     * @param adornment adornment
     * @param graphics graphics to draw
     * @param url url
     * @param target target
     */
    DrawGraphics( int x, int y, int width, int height, Adornment adornment, BufferedGraphics2D graphics, String url,
                  String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.graphics = graphics;
        this.url = url;
        this.target = target;
    }

    void update( int x, int y, int width, int height, Adornment adornment, int rotation, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
        this.rotation = rotation;
    }

    @Override
    void draw( Layout layout ) throws ReportException
    {
        Graphics2D d = null;
        try
        {
            d = layout.createGraphics( this.x, this.y, this.width, this.height, this.adornment, this.url, this.target );
            if( d != null )
            {
                applyRotation( d );
                graphics.drawTo( d );
                d.dispose();
                return;
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            // A Graphics2D obtained before the failure is handed back with the exception so the
            // layout can discard it; a failure inside createGraphics itself leaves d null, and
            // nothing is handed back.
            if( d != null )
            {
                layout.removeGraphics( d, e );
            }
        }

        // Fallback path. Both sides must be at least 15 so that dividing by 15 gives an image of
        // at least one pixel per side; smaller areas are not drawn at all.
        if( width >= 15 && height >= 15 )
        {
            BufferedImage image = new BufferedImage( width / 15, height / 15,
                                                     BufferedImage.TYPE_INT_ARGB );
            Graphics2D d1 = image.createGraphics();
            Color color = ColorUtils.toJavaColor( adornment.getBackColor() );
            if( color != null )
            {
                d1.setColor( color );
                d1.fillRect( 0, 0, width, height );
            }
            d1.setColor( Color.BLACK );
            Shape clip = graphics.getDeviceClip();
            if( clip != null )
            {
                Rectangle bounds = clip.getBounds();
                // Shifts the drawing by the negated clip origin, so content recorded at the clip's
                // top-left corner lands at the image's 0,0.
                d1.translate( -bounds.x, -bounds.y );
            }
            applyRotation( d1 );
            d1.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            graphics.drawTo( d1 );
            d1.dispose();
            Rectangle rectangle = new Rectangle( this.x, this.y, this.width, this.height );
            layout.drawImage( image, null, null, rectangle, rectangle, adornment, url, target );
        }
    }

    private void applyRotation( Graphics2D d )
    {
        if( rotation != 0 )
        {
            int width, height;
            // For 90 and 270 the sides are swapped before the pivot is computed. Example: a 3000
            // by 1500 area at 90 degrees gives width 1500 and height 3000, so cx is 50 and cy is
            // 100.
            if( rotation == 180 )
            {
                width = this.width;
                height = this.height;
            }
            else
            {
                width = this.height;
                height = this.width;
            }
            int cx = width / 15 / 2;
            int cy = height / 15 / 2;
            // For 90 the pivot becomes (cx, cx) and for 270 it becomes (cy, cy); continuing the
            // example, 90 degrees rotates about 50,50.
            switch( rotation )
            {
                case 90:
                    cy = cx;
                    break;
                case 270:
                    cx = cy;
                    break;
            }
            // The angle is negated before it is applied, so Graphics2D turns the drawing the
            // opposite way from the positive angle stored in rotation.
            d.rotate( -Math.toRadians( rotation ), cx, cy );
        }
    }

    public int getY()
    {
        return y;
    }

    public void setY( int y )
    {
        this.y = y;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight( int height )
    {
        this.height = height;
    }

    public int getX()
    {
        return x;
    }

    public void setX( int x )
    {
        this.x = x;
    }
}
