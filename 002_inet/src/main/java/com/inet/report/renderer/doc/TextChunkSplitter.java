package com.inet.report.renderer.doc;

import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.controller.RenderContext;

/**
 * Splits the text chunks of a field into the pieces that a writer draws separately (e.g. per word for rotated text).
 */
public interface TextChunkSplitter
{
    /**
     * Sets the rotation of the following chunks.
     * @param clockwiseRotation the rotation in degrees
     */
    void setRotation( int clockwiseRotation );

    /**
     * Adds a chunk.
     * @param chunk the chunk
     * @param x the left position in twips
     * @param y the base line in twips
     * @param anchor the horizontal alignment
     * @param renderContext the rendering
     */
    void addChunk( TextChunk chunk, int x, int y, int anchor, RenderContext renderContext );
}
