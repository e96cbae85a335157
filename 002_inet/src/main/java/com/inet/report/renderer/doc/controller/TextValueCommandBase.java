package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;

/**
 * All command that contains one text with its font and max width.
 *
 */
abstract class TextValueCommandBase extends ValueCommandBase {

  /**
   * Holds the formatted text, its font and the width limit for all value commands. Subclasses add
   * the raw value and pass everything on to the ValueWriter.
   */
  private final String text;
  private final FontContext fontContext;
  private final int maxWidth;

  /**
   * Create a new instance.
   *
   * @param text the text
   * @param fontContext the font type and size
   * @param maxWidth max width for the text
   */
  public TextValueCommandBase( String text, FontContext fontContext, int maxWidth ) {
    this.text = text;
    this.fontContext = fontContext;
    this.maxWidth = maxWidth;
  }

  String getText() {
    return text;
  }

  FontContext getFontContext() {
    return fontContext;
  }

  /**
   * Get the max width of the text.
   *
   * @return maxWidth
   */
  public int getMaxWidth() {
    return maxWidth;
  }

}
