// Stand-in for the host platform: the name and value type of a column that a data factory offers.
package com.inet.report.database;

import javax.annotation.Nonnull;

/**
 * A column that a data factory offers: its name and the engine value type (6 number, 8 boolean, 9 date, 10 time,
 * 11 string, 15 date-time).
 */
public class ColumnInfo
{
    @Nonnull
    private final String columnName;

    private final int columnType;

    /**
     * @param columnName the name
     * @param columnType the engine value type
     */
    public ColumnInfo( @Nonnull String columnName, int columnType )
    {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    /** @return the name */
    @Nonnull
    public String getColumnName()
    {
        return columnName;
    }

    /** @return the engine value type */
    public int getColumnType()
    {
        return columnType;
    }

    @Override
    public String toString()
    {
        return columnName + ":" + columnType;
    }
}
