// Stand-in for the host platform: the cache of font metrics of the server (fonts of the Java runtime, measured with java.awt).
package com.inet.font.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.font.layout.FontLayout;

/**
 * Gives the metrics of a font by name, style and size; equal requests share one object.
 */
public class FontCache
{
    private final Map<String, FontLayout> layouts = new ConcurrentHashMap<>();

    /**
     * @param fontName the font name
     * @param ccFontStyle the style flags (1 bold, 2 italic, 4 underline, 8 strikeout)
     * @param sizeTwips the size in twips
     * @param embedding true if the font is to be embedded (the stand-in embeds nothing)
     * @return the font metrics
     */
    @Nonnull
    public FontLayout getFontLayout( @Nonnull String fontName, int ccFontStyle, int sizeTwips, boolean embedding )
    {
        return layouts.computeIfAbsent( fontName + '\u0000' + ccFontStyle + '\u0000' + sizeTwips, k -> new FontLayout( fontName, ccFontStyle, sizeTwips ) );
    }
}
