package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormatInfo;
import com.inet.report.renderer.doc.ValueWriter;

/**
 * Command that contains the Boolean value that should be written.
 *
 */
class BooleanValueCommand extends TextValueCommandBase {

  private final BooleanFormatInfo format;
  private final Boolean value;

  /**
   * Create a new instance.
   *
   * @param value the value that should be written
   * @param text the formated value as a string
   * @param format the formatter used to format the value
   * @param fontContext the font type and size
   * @param maxWidth max width for the text
   */
  public BooleanValueCommand( Boolean value, String text, BooleanFormatInfo format, FontContext fontContext,
                              int maxWidth ) {
    super( text, fontContext, maxWidth );
    this.value = value;
    this.format = format;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeValue( ValueWriter writer ) throws ReportException {
    // Hands the writer the raw Boolean together with its formatted text and format. The writer
    // gets both the value and the string, which are not checked against each other here.
    writer.writeBoolean( value, getText(), format, getFontContext(), getMaxWidth() );
  }
}
