package com.inet.report.renderer.docx.models;

import javax.annotation.Nonnull;

/**
 * Represents a cell placed on a two-dimensional grid.
 */
public class PlacedCell {
    /**
     * Grid indices, not measurements: posX is the column and posY the row. The cell is stored as
     * given, not copied.
     */
    private final int posX;
    private final int posY;
    private final Cell cell;

    /**
     * Constructs a placed cell.
     *
     * @param x the X coordinate of the cell on the grid (column index)
     * @param y the Y coordinate of the cell on the grid (row index)
     * @param cell the cell
     */
    public PlacedCell(int x, int y, @Nonnull Cell cell) {
        this.posX = x;
        this.posY = y;
        this.cell = cell;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    @Nonnull
    public Cell getCell() {
        return cell;
    }
}
