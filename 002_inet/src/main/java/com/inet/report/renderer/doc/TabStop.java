package com.inet.report.renderer.doc;

/**
 * A tab stop of a paragraph.
 */
public interface TabStop
{
    /**
     * Returns the position of the tab stop from the start of the paragraph in twips.
     * @return the offset
     */
    int getOffset();

    /**
     * Returns the alignment of text at the tab stop: 1 start, 2 center, 3 end.
     * @return the alignment
     */
    int getAlignment();
}
