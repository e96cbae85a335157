package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.doc.CellAdornment;

import javax.annotation.Nonnull;

/**
 * A table cell: how many columns and rows it spans, its format and its content.
 */
public class Cell {

    private final int columnSpan;

    private final int rowSpan;

    @Nonnull
    private final CellAdornment adornment;

    @Nonnull
    private final ParagraphWriter content;

    /**
     * @param columnSpan the count of columns
     * @param rowSpan the count of rows
     * @param adornment the borders and background
     * @param content the paragraphs of the cell
     */
    public Cell( int columnSpan, int rowSpan, @Nonnull CellAdornment adornment, @Nonnull ParagraphWriter content ) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.adornment = adornment;
        this.content = content;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    @Nonnull
    public CellAdornment getAdornment() {
        return adornment;
    }

    @Nonnull
    public ParagraphWriter getContent() {
        return content;
    }
}
