package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.TextListener;

import java.awt.Insets;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Describes the start of a table for a TextListener. The column and row arrays are stored as
 * given, not copied. A caller that changes them later also changes what writeTable and the getters
 * see.
 */
public class TableCommand extends TableCommandBase {

  private final int x;
  private int y;
  private final int[] colWidths;
  private final int[] rowHeights;
  private final Adornment adornment;
  private final String url;
  private final String description;
  private final Insets padding;

  /**
   * Create a new instance.
   *
   * @param x position x of table
   * @param y position y of table
   * @param colWidths the widths of the columns
   * @param rowHeights the heights of the rows
   * @param adornment the format of the adornments
   * @param url the url of the table
   * @param description the table description
   * @param padding padding within each cell
   */
  public TableCommand( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url, String description,
                       Insets padding ) {
    this.x = x;
    this.y = y;
    this.colWidths = colWidths;
    this.rowHeights = rowHeights;
    this.adornment = adornment;
    this.url = url;
    this.description = description;
    this.padding = padding;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeTable( @Nonnull TextListener listener ) throws ReportException {
    listener.startTable( x, y, colWidths, rowHeights, adornment, url, description, padding );
  }

  /**
   * Get the x position of the table.
   *
   * @return position x
   */
  public int getX() {
    return x;
  }

  /**
   * Get the y position of the table.
   *
   * @return position y
   */
  public int getY() {
    return y;
  }

  /**
   * Get the width of the columns.
   *
   * @return column width
   */
  public int[] getColWidths() {
    // Returns the stored array itself, so writing into it changes what writeTable passes on.
    return colWidths;
  }

  /**
   * Get the heights of the rows.
   *
   * @return row heights
   */
  public int[] getRowHeights() {
    return rowHeights;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "StartTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString( colWidths ) + "|rowHeights:"
        + Arrays.toString( rowHeights ) + "]";
  }

  /**
   * Set the y position of the table.
   *
   * @param y position y
   */
  void setY( int y ) {
    // Package-private. Must be called before writeTable, which reads y at call time.
    this.y = y;
  }
}
