package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StructureWriter;

import javax.annotation.Nonnull;

/**
 * Writes one cell structure from its scope, index and span. No shown method changes these fields,
 * so one instance can be attached to many elements.
 */
public class ColumnStructureCommand implements StructureCommand {

  @Nonnull
  private StructureWriter.Scope columnType;
  private int columnIndex;
  private int columnSpan;

  /**
   * Create a new instance.
   *
   * @param columnType the scope of the column
   * @param columnIndex the index of the column in the group
   * @param columnSpan 1 or more columns
   */
  public ColumnStructureCommand( @Nonnull StructureWriter.Scope columnType, int columnIndex, int columnSpan ) {
    this.columnType = columnType;
    this.columnIndex = columnIndex;
    this.columnSpan = columnSpan;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeStructure( @Nonnull StructureWriter layout ) throws ReportException {
    layout.writeCell( columnType, columnIndex, columnSpan );
  }

}
