package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;

/**
 * Internal class for parsing bullets chunks.
 */
@InternalApi
public class BulletChunk
    extends Chunk
{

    /**
     * A inet unit (1/1440 inch) for bullet point width for textual lists.
     */
    public static final int DEFAULT_SYMBOL_WIDTH = 360;

    private int value;

    /**
     * 360 inet units is 360 / 1440 = 0.25 inch of horizontal room for the bullet.
     */
    private int symbolWidth = DEFAULT_SYMBOL_WIDTH;

    private int heightOffset;

    private FontContext fontContext;

    private int bulletType;

    /**
     * @return getter
     */
    public int getValue()
    {
        return value;
    }

    /**
     * @return getter
     */
    public FontContext getFontContext()
    {
        return fontContext;
    }

    /**
     * @return getter
     */
    public int getHeightOffset()
    {
        return heightOffset;
    }

    /**
     * @return getter
     */
    public int getBulletType()
    {
        return bulletType;
    }

    /**
     * @return getter
     */
    public int getSymbolWidth()
    {
        return symbolWidth;
    }

    /**
     * @param value order number of a bullet point
     * @param bulletType type of a bullet point
     * @param listLevel list level
     * @param fontContext FontContext for the text
     */
    public BulletChunk( int value, int bulletType, int listLevel, FontContext fontContext )
    {
        chunkType = BULLET_CHUNK;
        this.value = value;
        // The chunk width is always the default symbol width, whatever the bullet type or value.
        setWidth( symbolWidth );
        this.bulletType = bulletType;
        this.fontContext = fontContext;
        if( fontContext != null )
        {
            // The offset is 5/9 of the ascent, truncated to int. For example, an ascent of 180
            // gives 100.
            heightOffset = (int)( fontContext.getFontLayout().getAscent() * 5.0f / 9.0f ); // adjust the bullet point
                                                                                           // a bit under the
            // character
        }
        else
        {
            // This fallback equals the 5/9 rule for an ascent of 135.
            heightOffset = 75;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "BulletChunk, #" + value;
    }
}
