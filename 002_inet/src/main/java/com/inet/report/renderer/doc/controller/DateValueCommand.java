package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatInfo;
import com.inet.report.renderer.doc.ValueWriter;

import java.util.Date;

/**
 * Command that contains the Date value that should be written.
 *
 */
class DateValueCommand extends TextValueCommandBase {

  private final TimeFormatInfo formatter;
  private final Date date;

  /**
   * Create a new instance.
   *
   * @param date the date that should be written
   * @param text the formated date as a string
   * @param formatter the formatter used to format the date
   * @param fontContext the font type and size
   * @param maxWidth max width for the text
   */
  public DateValueCommand( Date date, String text, TimeFormatInfo formatter, FontContext fontContext, int maxWidth ) {
    super( text, fontContext, maxWidth );
    this.date = date;
    this.formatter = formatter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeValue( ValueWriter writer ) throws ReportException {
    // Passes both the raw date and its preformatted text. The text is not rebuilt from the
    // formatter here, so it must match the date it was made from.
    writer.writeTime( date, getText(), formatter, getFontContext(), getMaxWidth() );
  }
}
