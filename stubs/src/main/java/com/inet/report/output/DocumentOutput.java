// Stand-in for the host platform: the destination of a document writer (pages, group tree, fonts).
package com.inet.report.output;

/**
 * Receives the pages that a document writer produces.
 */
public interface DocumentOutput
{
    /**
     * Appends a page.
     * @param data the page data
     */
    void addPage( byte[] data );

    /**
     * Replaces the data of a page.
     * @param data the page data
     * @param page the 1 based page number
     */
    void setPageData( byte[] data, int page );

    /**
     * @param data the group tree data
     */
    void setGroupTree( byte[] data );

    /** @return whether the page limit was reached */
    boolean isPageLimitExceeded();

    /**
     * @param index the 0 based page index
     * @return the page data
     */
    byte[] getPageData( int index );

    /**
     * @param index the 0 based font index
     * @return the font data or null
     */
    byte[] getFontData( int index );
}
