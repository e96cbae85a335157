/*
 * Holds one line's position, extent and adornment and replays them onto a fixed layout's line call
 * in draw; setters let the coordinates be adjusted after creation, while the adornment stays as
 * constructed.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draws a line
 */
public class DrawLine extends LayoutCommand
{

    private int x;

    private int y;

    /**
     * Width and height are passed through as the line's extent; what a zero in either of them
     * means is left to the layout.
     */
    private int width;

    private int height;

    private final Adornment adornment;

    DrawLine( int x, int y, int width, int height, Adornment adornment )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
    }

    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.drawLine( this.x, this.y, this.width, this.height, this.adornment );
    }

    public int getX()
    {
        return x;
    }

    public void setX( int x )
    {
        this.x = x;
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

    public Adornment getAdornment()
    {
        return adornment;
    }

    @Override
    public String toString()
    {
        // The adornment is left out of this text, so two lines with equal geometry print the same.
        return "DrawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]"; //NON-NLS
    }
}
