package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueWriter;

import javax.annotation.Nonnull;

/**
 * All command that used the {@link ValueWriter} to write text values.<br>
 * For writing table cells you need the {@link TableCommandBase}.
 *
 */
abstract class ValueCommandBase implements RenderTask {

  /**
   * {@inheritDoc}
   *
   * @return the {@link LayoutKind}
   */
  @Override
  @Nonnull
  public final LayoutKind getTarget() {
    // Final, so all value commands go to the value layout and differ only in which ValueWriter
    // method writeValue calls.
    return LayoutKind.ValueLayout;
  }

  /**
   * Call the writer.
   *
   * @param writer current writer
   * @throws ReportException
   */
  abstract void writeValue( ValueWriter writer ) throws ReportException;

}
