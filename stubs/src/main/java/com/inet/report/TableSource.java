// Stand-in for the host platform: a table of a report's data source (its identifier and its columns as database fields).
package com.inet.report;

import javax.annotation.Nonnull;

/**
 * A table of a data source, named by its database identifier (for example "schema.table").
 */
public class TableSource
{
    @Nonnull
    private final Datasource datasource;

    @Nonnull
    private final String identifier;

    /**
     * @param datasource the data source of the table
     * @param identifier the database identifier
     */
    TableSource( @Nonnull Datasource datasource, @Nonnull String identifier )
    {
        this.datasource = datasource;
        this.identifier = identifier;
    }

    /** @return the data source of the table */
    @Nonnull
    public Datasource getDatasource()
    {
        return datasource;
    }

    /** @return the database identifier */
    @Nonnull
    public String getDatabaseIdentifier()
    {
        return identifier;
    }

    /**
     * Creates a column of this table.
     * @param name the column name
     * @return the field
     */
    @Nonnull
    public DatabaseField createDatabaseField( @Nonnull String name )
    {
        return new DatabaseField( this, name );
    }
}
