package com.inet.report.renderer.doc;

import javax.annotation.Nonnull;

import com.inet.report.ReportException;

/**
 * A writer that can mark the structure of tables in the document (for accessible documents): which cells are headers
 * of a row or a column.
 */
public interface StructureWriter
{
    /**
     * The scope of a header cell.
     */
    enum Scope
    {
        /** The cell is the header of a column. */
        Column,
        /** The cell is the header of a row. */
        Row
    }

    /**
     * Marks the next cell as a header cell.
     * @param scope the scope of the header
     * @param index the column or row index, 1 based
     * @param span the number of columns or rows the cell spans
     * @throws ReportException if writing fails
     */
    void writeCell( @Nonnull Scope scope, int index, int span ) throws ReportException;
}
