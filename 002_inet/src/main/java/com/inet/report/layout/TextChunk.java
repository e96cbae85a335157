package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

/**
 * Internal class for TEXT_CHUNK.
 * 
 */
@InternalApi
public class TextChunk
    extends Chunk
{

    private String text; // Cannot be final string because of trimLeadingSpace...

    private FontContext fontContext;

    /**
     * @param text text
     * @param fontContext fontContext
     */
    public TextChunk( String text, FontContext fontContext )
    {
        this.chunkType = TEXT_CHUNK;
        this.text = text;
        this.fontContext = fontContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return text + "(" + getWidth() + ")";
    }

    /**
     * @return String
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param text text
     */
    public void append( TextChunk text )
    {
        // The widths are summed and this chunk's font applies to the joined text. The appended
        // chunk's font context is dropped.
        this.text = this.text.concat( text.text );
        this.width += text.getWidth();
    }
    
    /**
     * Append the text without changing the font or the width.
     * @param addThis text that will be appended
     */
    public void appendTextIgnoreFont(String addThis) {
        this.text = this.text.concat(addThis);
    }
    
    /**
     * @return FontLayout
     */
    public FontLayout getFontLayout()
    {
        // Needs a non-null font context, as do getColor, setText and the hyperlink conversion.
        return fontContext.getFontLayout();
    }

    /**
     * @return int
     */
    public int getColor()
    {
        return fontContext.getColor();
    }

    /**
     * @param text text
     */
    public void setText( String text )
    {
        this.text = text;
        // Width is measured from the font only here. The constructor leaves it at 0.
        this.width = fontContext.getFontLayout().stringWidth( this.text );
    }

    /**
     * @return FontContext
     */
    public FontContext getFontContext()
    {
        return this.fontContext;
    }

    /**
     * this function removes the space from the beginning of the string and appends it to the end of string
     */
    void trimLeadingSpace()
    {
        if( ( text.length() > 0 ) && ( text.charAt( 0 ) == ' ' ) )
        {
            // The length stays the same and the space moves to the end: " ab" becomes "ab ". Width
            // is not recomputed.
            text = text.substring( 1 ) + " ";
        }
    }


    /**
     * Convert this chunk to typical hyperlink style chunk.
     * 
     * @param hyperlinkColor the color of the hyperlink in inet format
     * @return the converted chunk
     */
    public TextChunk convertToTextChunkWithHyperlinkStyle( int hyperlinkColor )
    {
        // When the chunk is already underlined in the target color, this same instance is
        // returned, not a copy.
        if( !fontContext.isUnderline() || fontContext.getColor() != hyperlinkColor )
        {
            int style = fontContext.getCcStyle();
            if( !fontContext.isUnderline() )
            {
                // Added only when underline is not yet set, so the flag cannot carry into another
                // style bit.
                style += 4; // underline style flag
            }
            FontContext newFontContext = new FontContext( fontContext.getFontLayout(), hyperlinkColor, style );
            // Created empty and then filled through setText so the width is measured with the new
            // font.
            TextChunk newTextChunk = new TextChunk( "", newFontContext );
            newTextChunk.setText( text );
            return newTextChunk;
        }
        else
        {
            // already the correct style
            return this;
        }
    }
}
