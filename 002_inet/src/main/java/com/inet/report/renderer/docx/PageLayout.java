package com.inet.report.renderer.docx;

/**
 * Immutable page size and margins. createGraphics uses width and height as the page limits.
 */
public class PageLayout {

    private final int width, height;
    private final boolean autoFit;
    private final int marginLeft, marginRight, marginTop, marginBottom;

    /**
     * Constructor, which takes all relevant data of the page
     */
    public PageLayout(int width, int height, boolean autoFit, int marginLeft, int marginRight, int marginTop, int marginBottom) {
        this.width = width;
        this.height = height;
        this.autoFit = autoFit;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    /**
     * {@return the width of the page}
     */
    public int getWidth() {
        return width;
    }

    /**
     * {@return the height of the page}
     */
    public int getHeight() {
        return height;
    }

    /**
     * {@return the auto fit flag}
     */
    public boolean isAutoFit() {
        return autoFit;
    }

    /**
     * {@return the margin from left}
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * {@return the margin from right}
     */
    public int getMarginRight() {
        return marginRight;
    }

    /**
     * {@return the margin from top}
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * {@return the margin from bottom}
     */
    public int getMarginBottom() {
        return marginBottom;
    }

}
