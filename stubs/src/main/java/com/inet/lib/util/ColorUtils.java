// Stand-in for the host platform: colour helpers for the report colour format (an int like java.awt.Color.getRGB(): alpha, red, green, blue).
package com.inet.lib.util;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Colour helpers. A report colour is an int with alpha, red, green and blue in the bytes from high to low, as
 * {@link Color#getRGB()} gives it; alpha 0 is fully transparent.
 */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /**
     * @param color a Java colour
     * @return the report colour
     */
    public static int toCcColor( @Nonnull Color color )
    {
        return color.getRGB();
    }

    /**
     * @param color a report colour
     * @return the Java colour with its alpha
     */
    @Nonnull
    public static Color toJavaColor( int color )
    {
        return new Color( color, true );
    }

    /**
     * @param color a report colour
     * @return the red part, 0..255
     */
    public static int getRed( int color )
    {
        return (color >> 16) & 0xFF;
    }

    /**
     * @param color a report colour
     * @return the green part, 0..255
     */
    public static int getGreen( int color )
    {
        return (color >> 8) & 0xFF;
    }

    /**
     * @param color a report colour
     * @return the blue part, 0..255
     */
    public static int getBlue( int color )
    {
        return color & 0xFF;
    }

    /**
     * @param color a report colour
     * @return the alpha, 0 (transparent) .. 255 (opaque)
     */
    public static int getAlpha( int color )
    {
        return (color >>> 24) & 0xFF;
    }
}
