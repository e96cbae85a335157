package com.inet.report.renderer.doc;

import com.inet.font.layout.FontContext;

/**
 * This interface gives to the {@link TextChunkSplitter} a way to write the split text into the layout
 * 
 */
public interface TextDrawer {

    /**
     * Draws the given Text on the current position. Must use the wanted canvas which the writer has prepared.
     * 
     * @param text the text to be displayed
     * @param font the font handle
     * @param x the x coordinate in twips
     * @param y the y coordinate in twips
     * @param width the requested width
     */
    public void drawText( String text, FontContext font, int x, int y, int width );
}
