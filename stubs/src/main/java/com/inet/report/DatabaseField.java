// Stand-in for the host platform: a column of a table that a report uses.
package com.inet.report;

import javax.annotation.Nonnull;

/**
 * A column of a table of a data source.
 */
public class DatabaseField extends Field
{
    @Nonnull
    private final TableSource tableSource;

    @Nonnull
    private final String shortName;

    /**
     * @param tableSource the table
     * @param shortName the column name without the table name
     */
    DatabaseField( @Nonnull TableSource tableSource, @Nonnull String shortName )
    {
        this.tableSource = tableSource;
        this.shortName = shortName;
    }

    /** @return the column name without the table name */
    @Nonnull
    public String getShortName()
    {
        return shortName;
    }

    /** @return the table of the column */
    @Nonnull
    public TableSource getTableSource()
    {
        return tableSource;
    }
}
