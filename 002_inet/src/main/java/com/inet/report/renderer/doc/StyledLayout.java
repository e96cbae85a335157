package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Styles text or elements. Allows many style properties and selections, like italic or richtext, and does least possible
 * modification to the items that should be written.
 * 
 */
@InternalApi
public interface StyledLayout extends FixedLayout, TextListener {

    /**
     * Begin of a multicolumn section. If implemented, the columns widths are known. See
     * {@link #startBand(int, int[])} for more information.
     * <p>
     * This must be used with {@link #endMulticolumnRegion()}
     * 
     * @param columnWidths the column widths
     * @param balanced set to true to balance the column height
     */
    public void startMulticolumnRegion( int[] columnWidths, boolean balanced );

    /**
     * End of a multicolumn section.
     * <p>
     * This must be used with {@link #startMulticolumnRegion(int[], boolean)}
     * 
     * @see #startMulticolumnRegion(int[], boolean)
     */
    public void endMulticolumnRegion();

    /**
     * Repeat the drawn group headers when a new page start.
     */
    public void repeatGroupHeaders();
}
