package com.inet.report.renderer.docx.models;

/**
 * A line on the page: its bounding box in twips, style (0 none, 1 single, 2 double, 3 dashed, 4 dotted), color and
 * width.
 */
public class LineElement {

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final int lineStyle;

    private final int color;

    private final int size;

    /**
     * @param x the left edge
     * @param y the top edge
     * @param width the width (0 for a vertical line)
     * @param height the height (0 for a horizontal line)
     * @param lineStyle the line style
     * @param color the color, -1 for the default
     * @param size the line width in twips
     */
    public LineElement( int x, int y, int width, int height, int lineStyle, int color, int size ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.lineStyle = lineStyle;
        this.color = color;
        this.size = size;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}
