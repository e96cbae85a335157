package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Writes crosstabs as table structures.
 *
 */
public interface CrossTabWriter {

  /**
   * Start a table.
   *
   * @param x the x position relative to the page
   * @param y the y position relative to the page
   * @param colWidths the widths of the columns
   * @param rowHeights the heights of the rows
   * @param adornment the format of the adornments
   * @param url the url to link the cell to, can be 'null'
   * @param description the cell description
   * @param padding padding within each cell
   */
  void writeTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url,
                                 String description, Insets padding );

  /**
   * Finish the table.
   */
  void closeTable();

  /**
   * Finish a table cell.
   */
  void closeCell();

  /**
   * Finish a row of a table.
   */
  void closeRow();

  /**
   * Write a cell into a table.
   *
   * @param element the element to write in the cell
   * @param x the x position of the cell
   * @param y the y position of the cell
   * @param width the width of the cell
   * @param height the height of the cell
   * @param adornment the format of the adornments
   * @param padding padding within the cell
   * @throws ReportException
   */
  void writeCell( @Nonnull Element element, int x, int y, int width, int height, CellAdornment adornment, @Nonnull Insets padding )
                                                                                                                                    throws ReportException;

  /**
   * Get the height of the element in the writer.
   *
   * @param element the element that will written into the cell
   * @return the height
   */
  int measureHeight( @Nonnull Element element );

  /**
   * Write a crosstab description into a table.
   *
   * @param section the section to write
   * @param x the x position of the cell
   * @param y the y position of the cell
   * @param width the width of the cell
   * @param height the height of the cell
   * @param subIndex the position of the description in the section to write
   * @param adornment the format of the adornments
   * @throws ReportException
   */
  void writeCrossTabDescription( @Nonnull CrossTabDescriptionSection section, int x, int y, int width, int height, int subIndex,
                                 @Nonnull CellAdornment adornment )
                                                                                                                                    throws ReportException;

  /**
   * Unlike computeCrossTabSize in CrossTabRenderer, this takes no position and no available width
   * or height. The result can therefore depend only on the crosstab and the writer's own state.
   */
  int computeCrossTabSize( CrossTab crossTab );
}
