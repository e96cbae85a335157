package com.inet.report.renderer.docx.models;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds table layout calculations.
 */
public class TableLayout {
    /**
     * Rows are consumed in order through nextRowHeight, and the grid records vertically merged
     * cells so later rows can look them up.
     */
    private int posX;
    private int posY;
    private int[] columnWidths;
    private int[] rowHeights;
    private Adornment adornment;
    private Hyperlink link;
    private Insets margins;
    /**
     * Index of the next row that nextRowHeight hands out; it only ever increases.
     */
    private int rowIndex = 0;
    /**
     * Null until the first row or merge; while null, getSpannedCells returns an empty list.
     */
    private SpanAnchor lastAnchor = null;
    private MergedCell[][] cellGrid;

    /**
     * Constructs table layout calculations.
     *
     * @param x the X coordinate of the table
     * @param y the Y coordinate of the table
     * @param columnWidths a set of column widths
     * @param rowHeights a set of row heights
     * @param adornment the table adornment
     * @param link the table link
     * @param margins the table margins
     */
    public TableLayout(int x, int y, @Nonnull int[] columnWidths, @Nonnull int[] rowHeights, @Nonnull Adornment adornment, @Nullable Hyperlink link, @Nonnull Insets margins) {
        this.posX = x;
        this.posY = y;
        this.columnWidths = columnWidths;
        this.rowHeights = rowHeights;
        this.adornment = adornment;
        this.link = link;
        this.margins = margins;

        // Indexed [row][column]. A slot is non-null only in the start column of each row that a
        // vertical merge covers.
        this.cellGrid = new MergedCell[rowHeights.length][columnWidths.length];
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    @Nonnull
    public int[] getColumnWidths() {
        return columnWidths;
    }

    /**
     * Returns the table adornment.
     *
     * @return the adornment
     */
    @Nonnull
    public Adornment getAdornment() {
        return adornment;
    }

    @Nullable
    public Hyperlink getLink() {
        return link;
    }

    @Nonnull
    public Insets getMargins() {
        return margins;
    }

    /**
     * Gets the height of the next table row.
     *
     * @return row height, or zero if there are no more rows
     */
    public int nextRowHeight() {
        if (rowIndex < rowHeights.length) {
            // Column -1 marks the start of the row, so a following getSpannedCells(3) scans
            // columns 0, 1 and 2 of this row.
            lastAnchor = new SpanAnchor(-1, rowIndex);
            int height = rowHeights[rowIndex];
            rowIndex++;
            return height;
         } else {
            // Past the last row only a warning is logged; rowIndex and lastAnchor stay unchanged.
            String msg = String.format("Returning 0 as height for next table row." + " Current row index = %d." + " Number of rows = %d.", rowIndex, rowHeights.length);
            BaseUtils.warning(new IllegalStateException(msg));
            return 0;
        }
    }

    /**
     * Gets the sum of the widths of the specified columns.
     *
     * @param fromColumn the index of the first column
     * @param columnCount the number of columns
     * @return the sum of widths
     */
    public int sumColumnWidths(int fromColumn, int columnCount) {
        // No bounds check: fromColumn + columnCount must not exceed the column count. With widths
        // {100, 200, 300}, sumColumnWidths(1, 2) is 500; a count of zero gives 0.
        int sum = 0;
        for (int colIndex = fromColumn; colIndex < fromColumn + columnCount; colIndex++) {
            sum += columnWidths[colIndex];
        }
        return sum;
    }

    /**
     * Gets the sum of the heights of the specified rows.
     *
     * @param fromRow the index of the first row
     * @param rowCount the number of rows
     * @return the sum of heights
     */
    public int sumRowHeights(int fromRow, int rowCount) {
        int sum = 0;
        // The loop variable shadows the rowIndex field, which is left unchanged.
        for (int rowIndex = fromRow; rowIndex < fromRow + rowCount; rowIndex++) {
            sum += rowHeights[rowIndex];
        }
        return sum;
    }

    /**
     * Gets the number of columns in the table.
     *
     * @return the number of columns
     */
    public int getColumnCount() {
        return columnWidths.length;
    }

    /**
     * Adds a merged cell.
     *
     * @param columnIndex the index of the column where the merged cell starts
     * @param rowIndex the index of the row where the merged cell starts
     * @param columnCount the number of columns the merged cell spans
     * @param rowCount the number of rows the merged cell spans
     * @param cellAdornment the merged cell adornment
     */
    public void mergeCells(int columnIndex, int rowIndex, int columnCount, int rowCount, @Nonnull CellAdornment cellAdornment) {
        // Only merges spanning more than one row are recorded, once per covered row including the
        // first; a later merge on the same slot overwrites it.
        if (rowCount > 1) {
            for (int subRowIndex = rowIndex; subRowIndex < rowIndex + rowCount; subRowIndex++) {
                cellGrid[subRowIndex][columnIndex] = new MergedCell(columnCount, cellAdornment);
            }
        }

        // The anchor sits at the last column the merge covers, in its starting row: columnIndex 2
        // with columnCount 3 gives column 4.
        lastAnchor = new SpanAnchor(columnIndex + (columnCount - 1), rowIndex);
    }

    /**
     * Gets the merged cells of the current row that lie between the last placed cell and the specified column.
     *
     * @param columnIndex the column index
     * @return a list of merged cells
     */
    @Nonnull
    public List<MergedCell> getSpannedCells(int columnIndex) {
        // Both ends are excluded: with the anchor at column 1, getSpannedCells(4) looks at columns
        // 2 and 3 of the anchor's row.
        if (lastAnchor != null && (columnIndex - lastAnchor.getColumn() > 0)) {
            List<MergedCell> spannedCells = new ArrayList<>();
            for (int spannedColumnIndex = lastAnchor.getColumn() + 1; spannedColumnIndex < columnIndex; spannedColumnIndex++) {
                MergedCell spannedCell = cellGrid[lastAnchor.getRow()][spannedColumnIndex];
                if (spannedCell != null) {
                    spannedCells.add(spannedCell);
                }

            }

            return spannedCells;
         } else {
            // Immutable; callers must not add to the result.
            return Collections.<MergedCell>emptyList();
        }
    }

    /**
     * Position of the last placed cell: the last column it occupies and its row.
     */
    public static class SpanAnchor {
        private int column = 0;
        private int row = 0;

        /**
         * Constructs an anchor point.
         *
         * @param column the index of the column
         * @param row the index of the row
         */
        public SpanAnchor(int column, int row) {
            this.column = column;
            this.row = row;
        }

        public int getColumn() {
            return column;
        }

        public int getRow() {
            return row;
        }
    }

    /**
     * Holds merged cell properties.
     */
    public static class MergedCell {
        private int span;
        private CellAdornment adornment;

        /**
         * Constructs a merged cell.
         *
         * @param span the number of columns the merged cell spans
         * @param adornment the merged cell adornment
         */
        public MergedCell(int span, @Nonnull CellAdornment adornment) {
            this.span = span;
            this.adornment = adornment;
        }

        public int getSpan() {
            return span;
        }

        @Nonnull
        public CellAdornment getAdornment() {
            return adornment;
        }
    }
}
