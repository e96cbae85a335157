// Stand-in for the host platform: a Graphics2D of the report engine that creates its image only when something is drawn, and hands it over when it is disposed.
package com.inet.report.encode;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A Graphics2D for an element of a page. The image behind it is taken from the supplier at the first drawing call;
 * {@link #dispose()} runs the finish action once, which reads the image. Coordinates are twips relative to the element.
 */
public class LazyGraphics extends Graphics2D
{
    private final int x;

    private final int y;

    private final int width;

    private final int height;

    @Nonnull
    private final Supplier<BitmapBuffer> buffer;

    @Nonnull
    private final Runnable finish;

    private final int pageWidth;

    private final int pageHeight;

    private Graphics2D graphics;

    private boolean disposed;

    /**
     * @param x the x of the element on the page
     * @param y the y of the element on the page
     * @param width the width of the element
     * @param height the height of the element
     * @param buffer gives the image to draw into, called at the first drawing call
     * @param finish runs at dispose
     * @param pageWidth the width of the page
     * @param pageHeight the height of the page
     */
    public LazyGraphics( int x, int y, int width, int height, @Nonnull Supplier<BitmapBuffer> buffer, @Nonnull Runnable finish, int pageWidth,
                         int pageHeight )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.finish = finish;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * Returns the graphics of the image, created at the first call.
     */
    private Graphics2D g()
    {
        if( graphics == null )
        {
            graphics = buffer.get().getGraphics();
            graphics.clipRect( 0, 0, Math.min( width, pageWidth - x ), Math.min( height, pageHeight - y ) );
        }
        return graphics;
    }

    @Override
    public Graphics create()
    {
        return g().create();
    }

    @Override
    public void dispose()
    {
        if( !disposed )
        {
            disposed = true;
            finish.run();
        }
    }

    @Override
    public void addRenderingHints( Map<?, ?> p0 )
    {
        g().addRenderingHints( p0 );
    }

    @Override
    public void clearRect( int p0, int p1, int p2, int p3 )
    {
        g().clearRect( p0, p1, p2, p3 );
    }

    @Override
    public void clipRect( int p0, int p1, int p2, int p3 )
    {
        g().clipRect( p0, p1, p2, p3 );
    }

    @Override
    public void clip( Shape p0 )
    {
        g().clip( p0 );
    }

    @Override
    public void copyArea( int p0, int p1, int p2, int p3, int p4, int p5 )
    {
        g().copyArea( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public void drawArc( int p0, int p1, int p2, int p3, int p4, int p5 )
    {
        g().drawArc( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public void drawGlyphVector( GlyphVector p0, float p1, float p2 )
    {
        g().drawGlyphVector( p0, p1, p2 );
    }

    @Override
    public boolean drawImage( Image p0, AffineTransform p1, ImageObserver p2 )
    {
        return g().drawImage( p0, p1, p2 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, Color p3, ImageObserver p4 )
    {
        return g().drawImage( p0, p1, p2, p3, p4 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, int p3, int p4, Color p5, ImageObserver p6 )
    {
        return g().drawImage( p0, p1, p2, p3, p4, p5, p6 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, Color p9, ImageObserver p10 )
    {
        return g().drawImage( p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, ImageObserver p9 )
    {
        return g().drawImage( p0, p1, p2, p3, p4, p5, p6, p7, p8, p9 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, int p3, int p4, ImageObserver p5 )
    {
        return g().drawImage( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public boolean drawImage( Image p0, int p1, int p2, ImageObserver p3 )
    {
        return g().drawImage( p0, p1, p2, p3 );
    }

    @Override
    public void drawImage( BufferedImage p0, BufferedImageOp p1, int p2, int p3 )
    {
        g().drawImage( p0, p1, p2, p3 );
    }

    @Override
    public void drawLine( int p0, int p1, int p2, int p3 )
    {
        g().drawLine( p0, p1, p2, p3 );
    }

    @Override
    public void drawOval( int p0, int p1, int p2, int p3 )
    {
        g().drawOval( p0, p1, p2, p3 );
    }

    @Override
    public void drawPolygon( int[] p0, int[] p1, int p2 )
    {
        g().drawPolygon( p0, p1, p2 );
    }

    @Override
    public void drawPolyline( int[] p0, int[] p1, int p2 )
    {
        g().drawPolyline( p0, p1, p2 );
    }

    @Override
    public void drawRenderableImage( RenderableImage p0, AffineTransform p1 )
    {
        g().drawRenderableImage( p0, p1 );
    }

    @Override
    public void drawRenderedImage( RenderedImage p0, AffineTransform p1 )
    {
        g().drawRenderedImage( p0, p1 );
    }

    @Override
    public void drawRoundRect( int p0, int p1, int p2, int p3, int p4, int p5 )
    {
        g().drawRoundRect( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public void drawString( String p0, float p1, float p2 )
    {
        g().drawString( p0, p1, p2 );
    }

    @Override
    public void drawString( String p0, int p1, int p2 )
    {
        g().drawString( p0, p1, p2 );
    }

    @Override
    public void drawString( AttributedCharacterIterator p0, float p1, float p2 )
    {
        g().drawString( p0, p1, p2 );
    }

    @Override
    public void drawString( AttributedCharacterIterator p0, int p1, int p2 )
    {
        g().drawString( p0, p1, p2 );
    }

    @Override
    public void draw( Shape p0 )
    {
        g().draw( p0 );
    }

    @Override
    public void fillArc( int p0, int p1, int p2, int p3, int p4, int p5 )
    {
        g().fillArc( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public void fillOval( int p0, int p1, int p2, int p3 )
    {
        g().fillOval( p0, p1, p2, p3 );
    }

    @Override
    public void fillPolygon( int[] p0, int[] p1, int p2 )
    {
        g().fillPolygon( p0, p1, p2 );
    }

    @Override
    public void fillRect( int p0, int p1, int p2, int p3 )
    {
        g().fillRect( p0, p1, p2, p3 );
    }

    @Override
    public void fillRoundRect( int p0, int p1, int p2, int p3, int p4, int p5 )
    {
        g().fillRoundRect( p0, p1, p2, p3, p4, p5 );
    }

    @Override
    public void fill( Shape p0 )
    {
        g().fill( p0 );
    }

    @Override
    public Color getBackground()
    {
        return g().getBackground();
    }

    @Override
    public Rectangle getClipBounds()
    {
        return g().getClipBounds();
    }

    @Override
    public Shape getClip()
    {
        return g().getClip();
    }

    @Override
    public Color getColor()
    {
        return g().getColor();
    }

    @Override
    public Composite getComposite()
    {
        return g().getComposite();
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
        return g().getDeviceConfiguration();
    }

    @Override
    public FontMetrics getFontMetrics( Font p0 )
    {
        return g().getFontMetrics( p0 );
    }

    @Override
    public FontRenderContext getFontRenderContext()
    {
        return g().getFontRenderContext();
    }

    @Override
    public Font getFont()
    {
        return g().getFont();
    }

    @Override
    public Paint getPaint()
    {
        return g().getPaint();
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key p0 )
    {
        return g().getRenderingHint( p0 );
    }

    @Override
    public RenderingHints getRenderingHints()
    {
        return g().getRenderingHints();
    }

    @Override
    public Stroke getStroke()
    {
        return g().getStroke();
    }

    @Override
    public AffineTransform getTransform()
    {
        return g().getTransform();
    }

    @Override
    public boolean hit( Rectangle p0, Shape p1, boolean p2 )
    {
        return g().hit( p0, p1, p2 );
    }

    @Override
    public void rotate( double p0, double p1, double p2 )
    {
        g().rotate( p0, p1, p2 );
    }

    @Override
    public void rotate( double p0 )
    {
        g().rotate( p0 );
    }

    @Override
    public void scale( double p0, double p1 )
    {
        g().scale( p0, p1 );
    }

    @Override
    public void setBackground( Color p0 )
    {
        g().setBackground( p0 );
    }

    @Override
    public void setClip( int p0, int p1, int p2, int p3 )
    {
        g().setClip( p0, p1, p2, p3 );
    }

    @Override
    public void setClip( Shape p0 )
    {
        g().setClip( p0 );
    }

    @Override
    public void setColor( Color p0 )
    {
        g().setColor( p0 );
    }

    @Override
    public void setComposite( Composite p0 )
    {
        g().setComposite( p0 );
    }

    @Override
    public void setFont( Font p0 )
    {
        g().setFont( p0 );
    }

    @Override
    public void setPaintMode()
    {
        g().setPaintMode();
    }

    @Override
    public void setPaint( Paint p0 )
    {
        g().setPaint( p0 );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key p0, Object p1 )
    {
        g().setRenderingHint( p0, p1 );
    }

    @Override
    public void setRenderingHints( Map<?, ?> p0 )
    {
        g().setRenderingHints( p0 );
    }

    @Override
    public void setStroke( Stroke p0 )
    {
        g().setStroke( p0 );
    }

    @Override
    public void setTransform( AffineTransform p0 )
    {
        g().setTransform( p0 );
    }

    @Override
    public void setXORMode( Color p0 )
    {
        g().setXORMode( p0 );
    }

    @Override
    public void shear( double p0, double p1 )
    {
        g().shear( p0, p1 );
    }

    @Override
    public void transform( AffineTransform p0 )
    {
        g().transform( p0 );
    }

    @Override
    public void translate( double p0, double p1 )
    {
        g().translate( p0, p1 );
    }

    @Override
    public void translate( int p0, int p1 )
    {
        g().translate( p0, p1 );
    }
}
