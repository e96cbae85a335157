/*
 * Captures a form field's bounds, adornment, rotation, choice options, font context and text when
 * it is constructed, and hands all of them to the fixed layout's form field call when draw runs,
 * so the field can be drawn after the code that produced it has finished.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

public class DrawFormField extends LayoutCommand
{

    private final int y;

    private final int height;

    private final int x;

    private final int width;

    /**
     * Kept as the given array reference, so any change the caller makes to that array later shows
     * up when draw runs.
     */
    private final String[] options;

    private final Adornment adornment;

    private final FontContext fontContext;

    private final int rotation;

    private String text;

    public DrawFormField( int x, int y, int width, int height, Adornment adornment, int rotation, String[] options,
                          FontContext fontContext, String text )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.rotation = rotation;
        this.options = options;
        this.fontContext = fontContext;
        this.text = text;
    }

    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.drawFormField( this.x, this.y, this.width, this.height, this.adornment, this.rotation, this.options,
                              this.fontContext, this.text );
    }
}
