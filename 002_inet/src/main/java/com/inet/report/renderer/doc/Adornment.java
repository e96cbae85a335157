package com.inet.report.renderer.doc;

/**
 * The background and the borders of a box (an element, a table or a cell). Colours are RGB values, -1 means none
 * (transparent); line styles are 0 for no line; line widths are twips.
 */
public class Adornment
{
    /** Index of the top border. */
    public static final int TOP    = 0;

    /** Index of the right border. */
    public static final int RIGHT  = 1;

    /** Index of the bottom border. */
    public static final int BOTTOM = 2;

    /** Index of the left border. */
    public static final int LEFT   = 3;

    private final int       backColor;

    private final int[]     styles = new int[4];

    private final int[]     colors = { -1, -1, -1, -1 };

    private final int[]     widths = new int[4];

    private boolean         shadow;

    /**
     * Creates an adornment without borders.
     * @param backColor the background colour, -1 for none
     */
    public Adornment( int backColor )
    {
        this.backColor = backColor;
    }

    /**
     * Sets the line of one border.
     * @param side TOP, RIGHT, BOTTOM or LEFT
     * @param style the line style, 0 for none
     * @param color the colour
     * @param width the line width in twips
     */
    public void setBorder( int side, int style, int color, int width )
    {
        styles[side] = style;
        colors[side] = color;
        widths[side] = width;
    }

    /**
     * Sets the line of all borders.
     * @param style the line style, 0 for none
     * @param color the colour
     * @param width the line width in twips
     */
    public void setBorder( int style, int color, int width )
    {
        for( int side = 0; side < 4; side++ )
        {
            setBorder( side, style, color, width );
        }
    }

    /** @param shadow whether the box casts a shadow */
    public void setShadow( boolean shadow )
    {
        this.shadow = shadow;
    }

    /** @return the background colour, -1 for none */
    public int getBackColor()
    {
        return backColor;
    }

    /** @return whether the box casts a shadow */
    public boolean isShadow()
    {
        return shadow;
    }

    /** @return the line style of the top border */
    public int getTopStyle()
    {
        return styles[TOP];
    }

    /** @return the line style of the right border */
    public int getRightStyle()
    {
        return styles[RIGHT];
    }

    /** @return the line style of the bottom border */
    public int getBottomStyle()
    {
        return styles[BOTTOM];
    }

    /** @return the line style of the left border */
    public int getLeftStyle()
    {
        return styles[LEFT];
    }

    /** @return the colour of the top border */
    public int getTopBorderColor()
    {
        return colors[TOP];
    }

    /** @return the colour of the right border */
    public int getRightBorderColor()
    {
        return colors[RIGHT];
    }

    /** @return the colour of the bottom border */
    public int getBottomBorderColor()
    {
        return colors[BOTTOM];
    }

    /** @return the colour of the left border */
    public int getLeftBorderColor()
    {
        return colors[LEFT];
    }

    /** @return the colour of the borders (the top one) */
    public int getBorderColor()
    {
        return colors[TOP];
    }

    /** @return the line width of the top border */
    public int getTopLineWidth()
    {
        return widths[TOP];
    }

    /** @return the line width of the right border */
    public int getRightLineWidth()
    {
        return widths[RIGHT];
    }

    /** @return the line width of the bottom border */
    public int getBottomLineWidth()
    {
        return widths[BOTTOM];
    }

    /** @return the line width of the left border */
    public int getLeftLineWidth()
    {
        return widths[LEFT];
    }

    /** @return the widest line width of the borders */
    public int getLineWidth()
    {
        return Math.max( Math.max( widths[TOP], widths[RIGHT] ), Math.max( widths[BOTTOM], widths[LEFT] ) );
    }
}
