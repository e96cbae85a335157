package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatInfo;
import com.inet.report.renderer.doc.DateTimeSeparators;
import com.inet.report.renderer.doc.TimeFormatInfo;
import com.inet.report.renderer.doc.ValueWriter;

import java.util.Date;

/**
 * Command that contains the Date value that should be written.
 *
 */
class CrossTabValueCommand extends TextValueCommandBase {

  /**
   * Holds the date/time separators.
   */
  private final DateTimeSeparators separators;
  private final DateFormatInfo style;
  private final Date date;
  private final TimeFormatInfo format;

  /**
   * Create a new instance.
   *
   * @param date the date that should be written
   * @param text the formated date as a string
   * @param separators the style of the date
   * @param style the style of the date
   * @param format the formatter used to format the date
   * @param fontContext the font type and size
   * @param maxWidth max width for the text
   */
  public CrossTabValueCommand( Date date, String text, DateTimeSeparators separators, DateFormatInfo style, TimeFormatInfo format,
                               FontContext fontContext, int maxWidth ) {
    super( text, fontContext, maxWidth );
    this.date = date;
    this.separators = separators;
    this.style = style;
    this.format = format;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeValue( ValueWriter writer ) throws ReportException {
    // Unlike DateValueCommand and DateFieldCommand, this writes a combined date and time. The
    // separators, date style and time format all go along with the raw date and its text.
    writer.writeDateTime( date, getText(), separators, style, format, getFontContext(), getMaxWidth() );
  }
}
