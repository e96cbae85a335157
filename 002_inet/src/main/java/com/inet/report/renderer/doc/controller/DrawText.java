/*
 * Keeps one text line's string, font context, offset, height and spacing, and passes them
 * unchanged to a TextDrawer when draw is called, so the line can be drawn later without the code
 * that measured it.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TextDrawer;

import javax.annotation.Nonnull;

/**
 * Draws a text line with all required params.
 */
public class DrawText extends TextDrawCommand
{

    private final String value;

    private final FontContext fontContext;

    private final int offset;

    private final int height;

    private final int spacing;

    public DrawText( String value, FontContext fontContext, int offset, int height, int spacing )
    {
        this.value = value;
        this.fontContext = fontContext;
        this.offset = offset;
        this.height = height;
        this.spacing = spacing;
    }

    @Override
    void draw( @Nonnull TextDrawer drawer ) throws ReportException
    {
        drawer.drawText( this.value, this.fontContext, this.offset, this.height, this.spacing );
    }
}
