package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

import javax.annotation.Nonnull;

/**
 * All command that used the {@link StyledLayout}.
 */
public abstract class StyledCommand implements RenderTask {

  /**
   * {@inheritDoc}
   *
   * @return the {@link LayoutKind}
   */
  @Override
  @Nonnull
  public final LayoutKind getTarget() {
    // Final, so every subclass goes to the StyledLayout and only writeStyled differs between them.
    return LayoutKind.StyledLayout;
  }

  /**
   * Call the writer.
   *
   * @param layout current writer
   * @throws ReportException
   */
  abstract void writeStyled( StyledLayout layout ) throws ReportException;

}
