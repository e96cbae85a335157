/*
 * Records one layout chunk with its x, y and baseline so it can be replayed later onto a fixed
 * layout; draw forwards the four stored values unchanged to the layout's chunk drawing call, and
 * the getters expose the chunk and its y.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

public class DrawChunk extends LayoutCommand
{

    private final Chunk chunk;

    private final int x;

    private final int y;

    private final int baseline;

    public DrawChunk( Chunk chunk, int x, int y, int baseline )
    {
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.baseline = baseline;
    }

    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.drawChunk( this.chunk, this.x, this.y, this.baseline );
    }

    public Chunk getChunk()
    {
        return chunk;
    }

    public int getY()
    {
        return y;
    }
}
