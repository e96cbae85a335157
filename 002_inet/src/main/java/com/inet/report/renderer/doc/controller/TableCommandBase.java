package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TextListener;

import javax.annotation.Nonnull;

/**
 * All command that used the {@link TextListener} to write a table and not write text.<br>
 * For writing text you need the {@link ValueCommandBase}.
 *
 */
public abstract class TableCommandBase implements RenderTask {

  /**
   * {@inheritDoc}
   *
   * @return the {@link LayoutKind}
   */
  @Override
  @Nonnull
  public final LayoutKind getTarget() {
    // Final, so every subclass goes to the table layout and receives a TextListener in writeTable.
    return LayoutKind.TableLayout;
  }

  /**
   * Call the writer.
   *
   * @param listener current writer
   * @throws ReportException
   */
  abstract void writeTable( @Nonnull TextListener listener ) throws ReportException;

}
