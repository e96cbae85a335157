// Stand-in for the host platform: the Java report viewer's printing of rendered pages onto a Graphics. It paints the
// page records of the render stream (texts, lines, boxes, images; see renderer.java.PageWriter) in the plainest way.
package com.inet.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints rendered pages.
 */
public class PrinterJobProgress implements Printable
{
    private final RenderData data;

    /**
     * @param owner the window that owns the progress display or null
     * @param job the printer job or null
     * @param attributes the print attributes
     * @param data the rendered report
     */
    public PrinterJobProgress( Component owner, PrinterJob job, PrintRequestAttributeSet attributes, RenderData data )
    {
        this.data = data;
    }

    /**
     * Shows an error of the printing.
     * @param t the error
     */
    public void showError( Throwable t )
    {
        t.printStackTrace();
    }

    /**
     * Paints a page of the render stream, scaled from twips to the size of the page format.
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex )
    {
        byte[] page;
        try
        {
            page = data.getPageData( pageIndex );
        }
        catch( Exception e )
        {
            return NO_SUCH_PAGE;
        }
        if( page == null )
        {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D)graphics.create();
        try
        {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            Reader in = new Reader( page );
            in.varInt(); // version
            in.varInt(); // the general header: id 0, size, versions
            in.skip( in.varInt() );
            while( true )
            {
                int tag = in.varInt();
                if( tag == 0 )
                {
                    break;
                }
                Reader body = new Reader( in.bytes( in.varInt() ) );
                switch( tag )
                {
                    case 6: // page options: version, width, height, left, right, top, bottom margins, orientation
                        body.varInt();
                        int width = body.varInt(), height = body.varInt();
                        int pageWidth = width + body.varInt() + body.varInt();
                        int pageHeight = height + body.varInt() + body.varInt();
                        if( body.varInt() == 2 )
                        {
                            int tmp = pageWidth;
                            pageWidth = pageHeight;
                            pageHeight = tmp;
                        }
                        g.scale( pageFormat.getWidth() / pageWidth, pageFormat.getHeight() / pageHeight );
                        break;
                    case 0x20: // text: x, y, width, text, font name, style, size, colour
                        int x = body.varInt(), y = body.varInt();
                        body.varInt();
                        String text = body.string();
                        String fontName = body.string();
                        int style = body.varInt(), size = body.varInt(), color = body.varInt();
                        Font font = new Font( fontName, style & (Font.BOLD | Font.ITALIC), 1 ).deriveFont( (float)Math.max( size, 1 ) );
                        g.setFont( font );
                        g.setColor( new Color( color ) );
                        if( text != null )
                        {
                            g.drawString( text, x, y + g.getFontMetrics().getAscent() );
                        }
                        break;
                    case 0x21: // line: x, y, width, height, back colour, style, colour, line width
                        int lx = body.varInt(), ly = body.varInt(), lw = body.varInt(), lh = body.varInt();
                        body.varInt();
                        int lineStyle = body.varInt(), lineColor = body.varInt(), lineWidth = body.varInt();
                        if( lineStyle != 0 )
                        {
                            g.setColor( new Color( lineColor ) );
                            g.setStroke( new BasicStroke( Math.max( lineWidth, 15 ) ) );
                            g.drawLine( lx, ly, lx + lw, ly + lh );
                        }
                        break;
                    case 0x22: // box: x, y, width, height, back colour, style, colour, line width
                        int bx = body.varInt(), by = body.varInt(), bw = body.varInt(), bh = body.varInt();
                        int back = body.varInt(), boxStyle = body.varInt(), boxColor = body.varInt(), boxLine = body.varInt();
                        if( back != -1 )
                        {
                            g.setColor( new Color( back ) );
                            g.fillRect( bx, by, bw, bh );
                        }
                        if( boxStyle != 0 && boxColor != -1 )
                        {
                            g.setColor( new Color( boxColor ) );
                            g.setStroke( new BasicStroke( Math.max( boxLine, 15 ) ) );
                            g.drawRect( bx, by, bw, bh );
                        }
                        break;
                    case 0x23: // image: x, y, width, height, type, data
                        int ix = body.varInt(), iy = body.varInt(), iw = body.varInt(), ih = body.varInt();
                        body.string();
                        BufferedImage image = ImageIO.read( new ByteArrayInputStream( body.bytes( body.varInt() ) ) );
                        if( image != null )
                        {
                            g.drawImage( image, ix, iy, iw, ih, null );
                        }
                        break;
                    default:
                        // global options, group tree nodes and other records do not paint
                }
            }
            return PAGE_EXISTS;
        }
        catch( IOException | RuntimeException e )
        {
            showError( e );
            return NO_SUCH_PAGE;
        }
        finally
        {
            g.dispose();
        }
    }

    /**
     * Reads the values of the render stream: variable length ints (7 bits per byte, low bits first) and strings
     * (length, UTF-8; length -1 for null).
     */
    private static class Reader
    {
        private final byte[] data;

        private int          pos;

        Reader( byte[] data )
        {
            this.data = data;
        }

        int varInt()
        {
            int value = 0;
            int shift = 0;
            int b;
            do
            {
                b = data[pos++] & 0xFF;
                value |= (b & 0x7F) << shift;
                shift += 7;
            }
            while( (b & 0x80) != 0 );
            return value;
        }

        byte[] bytes( int length )
        {
            byte[] result = java.util.Arrays.copyOfRange( data, pos, pos + length );
            pos += length;
            return result;
        }

        void skip( int length )
        {
            pos += length;
        }

        String string()
        {
            int length = varInt();
            return length < 0 ? null : new String( bytes( length ), StandardCharsets.UTF_8 );
        }
    }
}
