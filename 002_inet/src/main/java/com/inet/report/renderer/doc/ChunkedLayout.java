package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A simple data chunked layout.
 * 
 */
public interface ChunkedLayout extends Layout {

    /**
     * Draws a text chunk into the current active text box.
     * 
     * @param part the chunk to draw
     * @param left position for output
     * @param width the box size for layout
     * @throws ReportException on error
     */
    void drawChunk( Chunk part, int left, int width ) throws ReportException;

    /**
     * Adds all segments from renderer tree to the writer.
     * 
     * @param segments segments to draw
     */
    public void setSegments( @Nonnull List<? extends TabStop> segments );

    /**
     * Starts section drawing. Begins the collecting of all following drawing commands. The area should not distribute
     * over different positions.
     * 
     * @param id unique id of active section
     * @param loc local area section
     * @throws ReportException on error
     */
    void startSection( int id, int loc ) throws ReportException;

    /**
     * Ends section drawing
     * 
     * @throws ReportException on error
     */
    void endSection() throws ReportException;
}
