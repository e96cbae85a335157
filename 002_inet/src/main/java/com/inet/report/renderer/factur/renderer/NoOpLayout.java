/*
 * Layout for FacturDocumentWriter that accepts every drawing and section call and produces no
 * output, so report content costs nothing beyond the calls themselves. Images and chunks are
 * dropped, drawImage returns null, section calls keep no state, and no Graphics2D is handed out.
 * Because nothing is recorded, a single instance can take calls in any order.
 */
package com.inet.report.renderer.factur.renderer;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ChunkedLayout;
import com.inet.report.renderer.doc.TabStop;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *
 * Layout class for FacturDocumentWriter which ignores all drawing calls
 *
 */
public class NoOpLayout implements ChunkedLayout
{

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] drawImage( Image img, byte[] imgData, String imageKey, Rectangle borderRect, Rectangle imageRect,
                             Adornment adornment, String url, String toolTip ) throws ReportException
    {
        // throw away
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment,
                                      String url, String toolTip ) throws ReportException
    {
        // No Graphics2D is created, which matches the capabilities reporting no Graphics2D
        // support; removeGraphics accordingly has nothing to release.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeGraphics( Graphics2D graphics2D, Exception e )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChunk( Chunk chunk, int width, int contentAlignmentX ) throws ReportException
    {
        // throw away
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSegments( @Nonnull List<? extends TabStop> segments )
    {
        // throw away
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startSection( int section, int dataIndex )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endSection()
    {
        // nothing to do
    }

}
