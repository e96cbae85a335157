// Stand-in for the host platform: the metrics of a font (name, style, size in twips) measured with java.awt; all
// lengths are twips (1/20 point).
package com.inet.font.layout;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.HashMap;

/**
 * Metrics of a font, lengths in twips.
 */
public class FontLayout
{
    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    private final String                   name;

    private final int                      style;

    private final int                      sizeTwips;

    private transient Font                 font;

    private int                            extraLeading;

    /**
     * @param name the font name
     * @param style the java.awt.Font style bits (bold 1, italic 2)
     * @param sizeTwips the size in twips
     */
    public FontLayout( String name, int style, int sizeTwips )
    {
        this.name = name;
        this.style = style;
        this.sizeTwips = sizeTwips;
    }

    /** @return the font name */
    public String getName()
    {
        return name;
    }

    /** @return the style bits */
    public int getStyle()
    {
        return style;
    }

    /** @return the size in twips */
    public int getSizeTwips()
    {
        return sizeTwips;
    }

    /** @return the font layout this one stands for (itself) */
    public FontLayout unwrap()
    {
        return this;
    }

    /** @return the Java font in points */
    public Font getJavaFont()
    {
        if( font == null )
        {
            font = new Font( name, style & ( Font.BOLD | Font.ITALIC ), 1 ).deriveFont( sizeTwips / 20f );
        }
        return font;
    }

    private LineMetrics lineMetrics()
    {
        return getJavaFont().getLineMetrics( "Xg", FRC );
    }

    /**
     * @param s a text
     * @return its width
     */
    public int stringWidth( String s )
    {
        return s == null || s.isEmpty() ? 0 : Math.round( (float)getJavaFont().getStringBounds( s, FRC ).getWidth() * 20 );
    }

    /**
     * @param s a text with special characters (tabs count as nothing)
     * @return its width
     */
    public int stringWidthSpecial( String s )
    {
        return s == null ? 0 : stringWidth( s.replace( "\t", "" ) );
    }

    /**
     * @param ch a character
     * @return its width
     */
    public int charWidth( int ch )
    {
        return stringWidth( new String( Character.toChars( ch ) ) );
    }

    /** @return the ascent */
    public int getAscent()
    {
        return Math.round( lineMetrics().getAscent() * 20 );
    }

    /** @return the descent */
    public int getDescent()
    {
        return Math.round( lineMetrics().getDescent() * 20 );
    }

    /** @return the leading, with the extra leading */
    public int getLeading()
    {
        return Math.round( lineMetrics().getLeading() * 20 ) + extraLeading;
    }

    /** @return the indent of italic glyphs at the top of a line */
    public int getItalicIndent()
    {
        return ( style & Font.ITALIC ) != 0 ? Math.round( getAscent() * 0.2f ) : 0;
    }

    /** @return whether the font uses a symbol code page */
    public boolean isSymbolCodePage()
    {
        return false;
    }

    /** @param lead leading added to the font's own */
    public void setExtraLeading( int lead )
    {
        extraLeading = lead;
    }

    /** @return the added leading */
    public int getExtraLeading()
    {
        return extraLeading;
    }

    /**
     * @param ch a character
     * @return whether the font has a glyph for it
     */
    public boolean canDisplay( char ch )
    {
        return getJavaFont().canDisplay( ch );
    }

    /** @return the fallback font layouts per character (none in the stand-in) */
    public HashMap<Character, FontLayout> getCharToFontLayoutMap()
    {
        return new HashMap<>();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof FontLayout ) )
        {
            return false;
        }
        FontLayout other = (FontLayout)obj;
        return name.equals( other.name ) && style == other.style && sizeTwips == other.sizeTwips;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + style * 7 + sizeTwips;
    }

    @Override
    public String toString()
    {
        return name + "," + style + "," + sizeTwips;
    }
}
