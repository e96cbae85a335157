/*
 * Holds the position, size and text-box settings of one text box and replays them to a FixedLayout
 * as a single startTextBox call when writeFixed runs. Position and size stay mutable through
 * setters, so whatever values are set at the moment writeFixed is called are what the layout
 * receives. The copy constructor gives a second command that can be repositioned or resized
 * independently.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

public class TextBoxCommand extends LayoutCommand {

  private int y;
  private final boolean clipped;
  private final Adornment adornment;
  private int width;
  private int height;
  private int lineWidth;
  private final int maxLines;
  private final int spacing;
  private int x;
  private String url;
  private String tag;
  private boolean autoSize;

  /**
   * Creates a new instance.
   */
  public TextBoxCommand( int x, int y, int width, int height, boolean clipped, Adornment adornment, int lineWidth,
                         int maxLines, int spacing, String url, String tag, boolean autoSize ) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.clipped = clipped;
    this.adornment = adornment;
    this.lineWidth = lineWidth;
    this.maxLines = maxLines;
    this.spacing = spacing;
    this.url = url;
    this.tag = tag;
    this.autoSize = autoSize;
  }

  /**
   * Field-for-field copy: later setX, setY, setWidth or setHeight on the copy leave p untouched,
   * but the Adornment object is shared by reference.
   */
  public TextBoxCommand( TextBoxCommand p ) {
    this( p.x, p.y, p.width, p.height, p.clipped, p.adornment, p.lineWidth, p.maxLines, p.spacing, p.url, p.tag,
          p.autoSize );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeFixed( @Nonnull FixedLayout layout ) throws ReportException {
    // Arguments follow the constructor's parameter order, so reordering either side would silently
    // swap same-typed ints such as lineWidth, maxLines and spacing.
    layout.startTextBox( x, y, width, height, clipped, adornment, lineWidth, maxLines, spacing, url, tag, autoSize );
  }

  public int getY() {
    return y;
  }

  public void setY( int y ) {
    this.y = y;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth( int width ) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight( int height ) {
    this.height = height;
  }

  public int getX() {
    return x;
  }

  public void setX( int x ) {
    this.x = x;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String toString() {
    // Lists only position and size; the other settings are left out.
    return "StartTextbox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
  }
}
