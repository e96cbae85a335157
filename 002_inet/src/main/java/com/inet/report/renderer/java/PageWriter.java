package com.inet.report.renderer.java;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * Collects the elements of one page of the render stream (text, lines, boxes, images; coordinates in twips on the page)
 * and writes them as records.
 */
public class PageWriter
{
    /** The tag of a text element. */
    public static final int       TEXT  = 0x20;

    /** The tag of a line element. */
    public static final int       LINE  = 0x21;

    /** The tag of a box element. */
    public static final int       BOX   = 0x22;

    /** The tag of an image element. */
    public static final int       IMAGE = 0x23;

    private final ImageWriterCapabilities capabilities;

    private final List<byte[]>    elements = new ArrayList<>();

    private final List<Integer>   tags     = new ArrayList<>();

    private int                   currentY;

    /**
     * Creates the writer.
     * @param capabilities the capabilities of the render stream
     */
    public PageWriter( @Nonnull ImageWriterCapabilities capabilities )
    {
        this.capabilities = capabilities;
    }

    /**
     * Returns the capabilities of the render stream.
     * @return the capabilities
     */
    public ImageWriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * Returns the bottom of the last element, the position at which a group starts.
     * @return the position in twips
     */
    int getCurrentY()
    {
        return currentY;
    }

    private void add( int tag, MemoryStream body, int bottom )
    {
        tags.add( Integer.valueOf( tag ) );
        elements.add( body.toByteArray() );
        currentY = Math.max( currentY, bottom );
    }

    private static void writeAdornment( MemoryStream body, Adornment adornment )
    {
        if( adornment == null )
        {
            adornment = new Adornment( -1 );
        }
        body.writeUTF8Int( adornment.getBackColor() );
        body.writeUTF8Int( adornment.getTopStyle() );
        body.writeUTF8Int( adornment.getBorderColor() );
        body.writeUTF8Int( adornment.getLineWidth() );
    }

    /**
     * Adds a text.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param text the text
     * @param fontName the font name
     * @param fontStyle the font style flags
     * @param fontSize the font size in twips
     * @param color the colour as RGB
     */
    void addText( int x, int y, int width, String text, String fontName, int fontStyle, int fontSize, int color )
    {
        MemoryStream body = new MemoryStream();
        body.writeUTF8Int( x );
        body.writeUTF8Int( y );
        body.writeUTF8Int( width );
        body.writeStringJava2( text );
        body.writeStringJava2( fontName );
        body.writeUTF8Int( fontStyle );
        body.writeUTF8Int( fontSize );
        body.writeUTF8Int( color );
        add( TEXT, body, y + fontSize );
    }

    /**
     * Adds a line from (x, y) to (x + width, y + height).
     * @param x the start x
     * @param y the start y
     * @param width the horizontal extent
     * @param height the vertical extent
     * @param adornment the line style, colour and width
     */
    void addLine( int x, int y, int width, int height, Adornment adornment )
    {
        MemoryStream body = new MemoryStream();
        body.writeUTF8Int( x );
        body.writeUTF8Int( y );
        body.writeUTF8Int( width );
        body.writeUTF8Int( height );
        writeAdornment( body, adornment );
        add( LINE, body, y + Math.max( 0, height ) );
    }

    /**
     * Adds a box.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param adornment the background and borders
     * @param linkURL a link or null
     */
    void addBox( int x, int y, int width, int height, Adornment adornment, String linkURL )
    {
        MemoryStream body = new MemoryStream();
        body.writeUTF8Int( x );
        body.writeUTF8Int( y );
        body.writeUTF8Int( width );
        body.writeUTF8Int( height );
        writeAdornment( body, adornment );
        body.writeStringJava2( linkURL );
        add( BOX, body, y + height );
    }

    /**
     * Adds an image.
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param imageType the image format, e.g. "png"
     * @param data the image data
     * @param linkURL a link or null
     */
    void addImage( int x, int y, int width, int height, String imageType, byte[] data, String linkURL )
    {
        MemoryStream body = new MemoryStream();
        body.writeUTF8Int( x );
        body.writeUTF8Int( y );
        body.writeUTF8Int( width );
        body.writeUTF8Int( height );
        body.writeStringJava2( imageType );
        body.writeUTF8Int( data.length );
        body.write( data );
        body.writeStringJava2( linkURL );
        add( IMAGE, body, y + height );
    }

    /**
     * Writes the elements of the page and starts the next page.
     * @param stream the page stream
     * @param output the output of the document (fonts are not embedded in this stream)
     */
    public void writeElements( @Nonnull MemoryStream stream, @Nonnull DocumentOutput output )
    {
        for( int i = 0; i < elements.size(); i++ )
        {
            RenderStreamWriter.writeRecord( stream, tags.get( i ).intValue(), elements.get( i ) );
        }
        elements.clear();
        tags.clear();
        currentY = 0;
    }
}
