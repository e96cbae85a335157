// Stand-in for the host platform: a data source of a report (its configuration, the engine it belongs to, its tables, a JDBC connection by the configured URL).
package com.inet.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.config.datasource.DataSourceConfiguration;

/**
 * A data source of a report: its configuration and the tables that the report uses from it.
 */
public class Datasource
{
    @Nullable
    private final Engine engine;

    @Nullable
    private final DataSourceConfiguration configuration;

    private final List<TableSource> tableSources = new ArrayList<>();

    /**
     * @param engine the report this data source belongs to, null if none
     * @param configuration the configuration, null if none
     */
    public Datasource( @Nullable Engine engine, @Nullable DataSourceConfiguration configuration )
    {
        this.engine = engine;
        this.configuration = configuration;
    }

    /** @return the report this data source belongs to, null if none */
    @Nullable
    Engine getEngine()
    {
        return engine;
    }

    /** @return the configuration, null if none */
    @Nullable
    public DataSourceConfiguration getDataSourceConfiguration()
    {
        return configuration;
    }

    /** @return the name of the configuration, empty if none */
    @Nonnull
    public String getDataSourceConfigurationName()
    {
        return configuration == null ? "" : configuration.getConfigurationName();
    }

    /**
     * Opens a JDBC connection with the configuration properties "url", "user" and "password".
     * @return a new connection
     * @throws SQLException if the connection fails or no URL is configured
     */
    @Nonnull
    public Connection getConnection() throws SQLException
    {
        if( configuration == null || configuration.getProperty( "url" ).isEmpty() )
        {
            throw new SQLException( "no JDBC URL configured for data source " + getDataSourceConfigurationName() );
        }
        return DriverManager.getConnection( configuration.getProperty( "url" ), configuration.getUser(), configuration.getPassword() );
    }

    /**
     * Adds a table that the report uses from this data source.
     * @param identifier the database identifier of the table
     * @return the table
     */
    @Nonnull
    public TableSource createTableSource( @Nonnull String identifier )
    {
        TableSource ts = new TableSource( this, identifier );
        tableSources.add( ts );
        return ts;
    }

    /** @return the count of tables used from this data source */
    public int getTableSourceCount()
    {
        return tableSources.size();
    }

    /**
     * @param i the index
     * @return the table at the index
     */
    @Nonnull
    public TableSource getTableSource( int i )
    {
        return tableSources.get( i );
    }
}
