package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatInfo;
import com.inet.report.renderer.doc.ValueWriter;

import java.util.Date;

/**
 * Command that contains the Date value that should be written.
 *
 */
class DateFieldCommand extends TextValueCommandBase {

  private final DateFormatInfo style;
  private final Date date;

  /**
   * Create a new instance.
   *
   * @param date the date that should be written
   * @param text the formated date as a string
   * @param style the style of the date
   * @param fontContext the font type and size
   * @param maxWidth max width for the text
   */
  public DateFieldCommand( Date date, String text, DateFormatInfo style, FontContext fontContext, int maxWidth ) {
    super( text, fontContext, maxWidth );
    this.date = date;
    this.style = style;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeValue( ValueWriter writer ) throws ReportException {
    // Writes the date only. Just the date style is passed, with no time format, in contrast to
    // DateValueCommand and CrossTabValueCommand.
    writer.writeDate( date, getText(), style, getFontContext(), getMaxWidth() );
  }
}
