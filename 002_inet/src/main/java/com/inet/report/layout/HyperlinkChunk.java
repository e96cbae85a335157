package com.inet.report.layout;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.ColorUtils;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chunk for hyperlink.
 */
@InternalApi
public class HyperlinkChunk extends Chunk
{
    /**
     * Defines the default font color for a hyperlink in inet format.
     */
    public final static int DEFAULT_FONT_COLOR = ColorUtils.toCcColor( Color.BLUE );

    /**
     * A start tag and its end tag are separate chunks. This flag tells them apart.
     */
    private final boolean beginningTag;

    private final String url;
    /**
     * The color is in inet format, as ColorUtils.toCcColor produces for the default, not a
     * java.awt.Color.
     */
    private final int color;

    /**
     * Creates the Hyperlink chunk parse result with the default font color.
     * @param isBeginningTag if the tag is the beginning tag if not the end tag
     * @param url url of the hyperlink
     */
    public HyperlinkChunk( boolean isBeginningTag, @Nullable String url )
    {
        this(isBeginningTag, url, DEFAULT_FONT_COLOR);
    }

    /**
     * Creates the Hyperlink chunk parse result.
     * @param isBeginningTag if the tag is the beginning tag if not the end tag
     * @param url url of the hyperlink
     * @param color the color for the hyperlink is in inet format!
     */
    public HyperlinkChunk( boolean isBeginningTag, @Nullable String url, int color )
    {
        chunkType = HYPERLINK_CHUNK;
        beginningTag = isBeginningTag;
        // Null is stored as an empty string, so getURL never returns null.
        this.url = url != null ? url : "";
        this.color = color;
    }

    /**
     * @return the beginningTag
     */
    public boolean isBeginningTag()
    {
        return beginningTag;
    }

    /**
     * @return the url
     */
    @Nonnull
    public String getURL()
    {
        return url;
    }

    /**
     * @return Returns the color.
     */
    public int getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        // The color is not part of this text.
        return String.format( "HyperlinkChunk, beginning=%b url=\"%s\"", beginningTag, url );
    }

}
