package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;

import javax.annotation.Nonnull;

/**
 * All command that write structure data.
 */
public interface StructureCommand extends RenderTask {

  /**
   * {@inheritDoc}
   *
   * @return the {@link LayoutKind}
   */
  @Override
  @Nonnull
  default LayoutKind getTarget() {
    // Default target. An implementation may override it, unlike the final getTarget of the
    // abstract command bases.
    return LayoutKind.StructureWriter;
  }

  /**
   * Call the writer.
   *
   * @param layout current writer
   * @throws ReportException
   */
  void writeStructure( @Nonnull StructureWriter layout ) throws ReportException;

}
