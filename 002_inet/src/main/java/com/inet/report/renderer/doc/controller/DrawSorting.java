/*
 * Stores the bounds, adornment, link, direction and enabled state of a sorting indicator and
 * passes all of them to the fixed layout's sorting call when draw runs.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draws a sorting indicator
 */
public class DrawSorting extends LayoutCommand
{

    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final Adornment adornment;

    private final String url;

    private final String target;

    /**
     * Direction flag forwarded as is; the layout decides how ascending and descending are
     * rendered.
     */
    private final boolean ascending;

    /**
     * Not final, unlike the other fields, but nothing in this class changes it after the
     * constructor.
     */
    private boolean enabled;

    protected DrawSorting( int x, int y, int width, int height, Adornment adornment, String url, String target,
            boolean ascending, boolean enabled )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
        this.ascending = ascending;
        this.enabled = enabled;
    }

    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.drawSorting( this.x, this.y, this.width, this.height, this.adornment, this.url, this.target,
                            this.ascending, this.enabled );
    }
}
