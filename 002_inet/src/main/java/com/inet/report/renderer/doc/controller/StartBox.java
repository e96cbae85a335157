/*
 * Carries a box's position, size, adornment, link and fill flag, and draws it through the fixed
 * layout's box call. Geometry, link and target are mutable fields, though only the geometry has
 * setters, so callers can move or resize the box after creation; the adornment and fill flag stay
 * as constructed.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draws a box
 */
public class StartBox extends LayoutCommand
{

    private int y;

    private final Adornment adornment;

    private int width;

    private int height;

    private int x;

    private String url;

    private String target;

    private final boolean filled;

    public StartBox( int x, int y, int width, int height, Adornment adornment, String url, String target, boolean fill )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
        // The constructor parameter fill becomes the filled field and reaches drawBox as its last
        // argument.
        this.filled = fill;
    }

    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.drawBox( this.x, this.y, this.width, this.height, this.adornment, this.url, this.target, this.filled );
    }

    public int getY()
    {
        return y;
    }

    public void setY( int y )
    {
        this.y = y;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight( int height )
    {
        this.height = height;
    }

    public int getX()
    {
        return x;
    }

    public void setX( int x )
    {
        this.x = x;
    }

    /**
     * Package-private, unlike the public geometry accessors, so the adornment can be read only
     * within this package.
     */
    Adornment getAdornment()
    {
        return adornment;
    }

    @Override
    public String toString()
    {
        return "StartBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]"; //NON-NLS
    }
}
