/*
 * Marks a render task as aimed at the component layout: getTarget defaults to
 * LayoutKind.ComponentLayout, and implementers then receive that layout through writeComponent.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ComponentLayout;

import javax.annotation.Nonnull;

public interface ComponentCommand extends RenderTask {

  @Override
  @Nonnull
  default LayoutKind getTarget() {
    return LayoutKind.ComponentLayout;
  }

  /**
   * Call the writer.
   *
   * @param layout current writer
   * @throws ReportException
   */
  void writeComponent( @Nonnull ComponentLayout layout ) throws ReportException;
}
