// Stand-in for the host platform: a font with its colour and style flags as text is drawn with it.
package com.inet.font.layout;

/**
 * A font with colour and style.
 */
public class FontContext
{
    private final FontLayout fontLayout;

    private final int        color;

    private final int        ccStyle;

    /**
     * @param fontLayout the font
     * @param color the colour as RGB
     * @param ccStyle the style flags (1 bold, 2 italic, 4 underline, 8 strikethrough)
     */
    public FontContext( FontLayout fontLayout, int color, int ccStyle )
    {
        this.fontLayout = fontLayout;
        this.color = color;
        this.ccStyle = ccStyle;
    }

    /** @return the font */
    public FontLayout getFontLayout()
    {
        return fontLayout;
    }

    /** @return the colour as RGB */
    public int getColor()
    {
        return color;
    }

    /** @return the style flags */
    public int getCcStyle()
    {
        return ccStyle;
    }

    /** @return whether the text is underlined */
    public boolean isUnderline()
    {
        return ( ccStyle & 4 ) != 0;
    }
}
