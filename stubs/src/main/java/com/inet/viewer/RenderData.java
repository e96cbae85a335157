// Stand-in for the host platform: the source of rendered report data (pages, fonts, group tree) of the Java report viewer.
package com.inet.viewer;

import java.util.Properties;

/**
 * Source of rendered report data for the viewer.
 */
public interface RenderData
{
    /**
     * @param i the font number, 1 based
     * @return the font data
     */
    byte[] getFontData( int i );

    /**
     * @return the number of pages
     * @throws ViewerException if the report fails
     */
    int getPageCount() throws ViewerException;

    /** @return whether the rendering stopped at the page limit */
    boolean isPageLimitExceeded();

    /**
     * @param i the page index
     * @return the page data
     * @throws ViewerException if the report fails
     */
    byte[] getPageData( int i ) throws ViewerException;

    /**
     * @param i the page index
     * @return the page data of a new rendering
     * @throws ViewerException if the report fails
     */
    byte[] refreshPageData( int i ) throws ViewerException;

    /**
     * @param s the searched text
     * @param i the first page
     * @param j the search flags
     * @return the search result
     */
    byte[] search( String s, int i, int j );

    /** @param s the title */
    void setReportTitle( String s );

    /** @return the title */
    String getReportTitle();

    /** @param s the report location */
    void setReportLocation( String s );

    /** @return the report location */
    String getReportLocation();

    /**
     * @param s the property name
     * @param s1 the value
     */
    void setReportProperty( String s, String s1 );

    /**
     * @param s the property name
     * @return the value
     */
    String getReportProperty( String s );

    /**
     * @param props the export properties
     * @return the number of export chunks
     * @throws ViewerException if the export fails
     */
    int getExportChunkCount( Properties props ) throws ViewerException;

    /**
     * @return the next export chunk
     * @throws ViewerException if the export fails
     */
    byte[] getNextExportChunk() throws ViewerException;

    /** @return the report properties */
    Properties getProperties();

    /** @return a copy of this source */
    RenderData getCopy();

    /**
     * @return the group tree data
     * @throws ViewerException if the report fails
     */
    byte[] getGroupTree() throws ViewerException;

    /** @return whether a refresh asks for the prompts again */
    boolean isPromptOnRefresh();

    /** @param isPrompting whether a refresh asks for the prompts again */
    void setPromptOnRefresh( boolean isPrompting );

    /** Keeps the report alive on the server. */
    void resetServerCacheTimeout();

    /** Stops the rendering. */
    void stop();
}
