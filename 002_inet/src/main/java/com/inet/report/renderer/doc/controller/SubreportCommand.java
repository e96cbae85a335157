package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Records where a subreport is placed, for a FixedLayout. The constructor does not set the height,
 * so it stays 0 until setHeight is called.
 */
public class SubreportCommand extends LayoutCommand {

  private int x;
  private int y;
  private final int width;
  private int height;
  private final Adornment adornment;
  private final String subreportName;

  /**
   * Create a new instance.
   *
   * @param x location x of the subreport
   * @param y location y of the subreport
   * @param width location width of the subreport
   * @param adornment the format of the adornments
   * @param subreportName the name of the subreport
   */
  public SubreportCommand( int x, int y, int width, Adornment adornment, String subreportName ) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.adornment = adornment;
    this.subreportName = subreportName;
  }

  /**
   * Set the height of the subreport.
   *
   * @param height the height
   */
  public void setHeight( int height ) {
    // Call this before writeFixed, which reads the height at call time. Otherwise the subreport is
    // started with height 0.
    this.height = height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeFixed( @Nonnull FixedLayout layout ) throws ReportException {
    layout.startSubreport( x, y, width, height, adornment, subreportName );
  }

  /**
   * Get the x position of the subreport.
   *
   * @return position x
   */
  public int getX() {
    return x;
  }

  /**
   * Get the y position of the subreport.
   *
   * @return position y
   */
  public int getY() {
    return y;
  }

  /**
   * Get the calculated width of the subreport.
   *
   * @return width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Get the calculated heigth of the subreport.
   *
   * @return heigth
   */
  public int getHeight() {
    return height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String toString() {
    // Shows only the position and size. The subreport name and adornment are left out.
    return "StartSubReport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
  }
}
