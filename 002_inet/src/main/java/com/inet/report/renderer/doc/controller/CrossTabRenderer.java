package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * A required method of a writer to render a CrossTab.
 */
public interface CrossTabRenderer {

  /**
   * Get a preview width of the text.
   *
   * @param text
   *          the text which should be measured
   * @return the width in pixel
   * @throws ReportException
   */
  public int measureWidth( @Nonnull Element text ) throws ReportException;

  /**
   * Get the height of the Element in the writer.
   *
   * @param text
   *          the text which should be measured
   * @return the height in pixel
   */
  public int measureHeight( @Nonnull Element text );

  /**
   * Draw a grid line in the report.
   *
   * @param line
   *          the line to be drawn
   * @param format
   *          the style of the line
   */
  public void drawGridLine( Line2D line, CrossTabGridLineFormat format );

  /**
   * Write the crosstab description text in this section.
   *
   * @param section
   *          the section information
   * @param index
   *          index of section
   * @param adornments
   *          the style of the box
   * @param x
   *          position x of the section
   * @param y
   *          position y of the section
   * @throws ReportException
   */
  public void writeCrossTabDescription( CrossTabDescriptionSection section, int index, CellAdornment adornments, int x, int y )
                                                                                                                               throws ReportException;

  /**
   * Draw a shape.
   *
   * @param shape
   *          the shape to draw
   * @param shadowSize
   *          the size of the shadow
   */
  public void drawShape( Shape shape, int shadowSize );

  /**
   * Get the preview width and height.
   *
   * @param x
   *          position x of the crosstab
   * @param y
   *          position y of the crosstab
   * @param maxWidth
   *          max width available
   * @param maxHeight
   *          max height available
   * @param report
   *          the crosstab
   * @return the status of the rendering
   * @throws ReportException
   */
  public int computeCrossTabSize( int x, int y, int maxWidth, int maxHeight, @Nonnull CrossTab report )
                                                                                                       throws ReportException;

  /**
   * Begin row
   */
  public void beginRows();

  /**
   * End row
   */
  public void endRows();

  /**
   * Begin cell
   */
  public void beginCells();

  /**
   * End cell
   */
  public void endCells();

  /**
   * Write structure data.
   * 
   * @param command structure
   */
  public void writeStructure( @Nonnull StructureCommand command );

}
