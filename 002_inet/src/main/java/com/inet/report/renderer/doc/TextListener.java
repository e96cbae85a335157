package com.inet.report.renderer.doc;

import java.awt.Insets;

import com.inet.report.ReportException;

/**
 * A layout that receives tables as a structure of rows and cells, with the content of each cell drawn between
 * startCell and endCell.
 */
public interface TextListener
{
    /**
     * Starts a table.
     * @param x the left position in twips
     * @param y the top position in twips
     * @param colWidths the column widths in twips
     * @param rowHeights the row heights in twips
     * @param adornment the border and background of the table
     * @param linkURL a link or null
     * @param toolTip a tool tip or null
     * @param tableIndents the indents of the table
     * @throws ReportException if writing fails
     */
    void startTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String linkURL, String toolTip, Insets tableIndents )
                    throws ReportException;

    /**
     * Starts a row.
     * @throws ReportException if writing fails
     */
    void startRow() throws ReportException;

    /**
     * Starts a cell.
     * @param x the left position in twips
     * @param y the top position in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param cellAdornment the spans of the cell
     * @param adornment the border and background of the cell
     * @param borderMargins the inner margins
     * @param vtextAnchor the vertical alignment of the content
     * @param rotation the rotation of the content in degrees
     * @param glyphOrientationHorizontalDegree the orientation of the glyphs
     * @param linkURL a link or null
     * @param toolTip a tool tip or null
     * @throws ReportException if writing fails
     */
    void startCell( int x, int y, int width, int height, CellAdornment cellAdornment, Adornment adornment, Insets borderMargins, int vtextAnchor,
                    int rotation, int glyphOrientationHorizontalDegree, String linkURL, String toolTip ) throws ReportException;

    /**
     * Ends a cell.
     * @throws ReportException if writing fails
     */
    void endCell() throws ReportException;

    /**
     * Ends a row.
     * @throws ReportException if writing fails
     */
    void endRow() throws ReportException;

    /**
     * Ends a table.
     * @throws ReportException if writing fails
     */
    void endTable() throws ReportException;
}
