// Stand-in for the host platform: base of the report engine's data factories (tables, columns and rows of a data source).
package com.inet.report.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Base of a data factory: lists the tables of a data source, their columns and their rows. A factory overrides the
 * finest methods it supports; the coarse ones delegate to them.
 */
public class BaseDataFactory
{
    @Nullable
    private DataSourceConfiguration configuration;

    /**
     * Called by the engine when the factory is created for a configuration.
     * @param configuration the configuration of the data source
     */
    public void setConfiguration( @Nullable DataSourceConfiguration configuration )
    {
        this.configuration = configuration;
    }

    /** @return the configuration the factory was created for, null if none */
    @Nullable
    public DataSourceConfiguration getConfiguration()
    {
        return configuration;
    }

    /**
     * Lists the tables of a data source.
     * @param ds the data source
     * @param catalog the catalog, may be null
     * @return the tables by name; empty if the factory lists none
     * @throws ReportException if the source can not be read
     */
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
    {
        return Collections.emptyMap();
    }

    /**
     * Lists the columns of a table, given by its name parts.
     * @param ds the data source
     * @param catalog the catalog, may be null
     * @param schema the schema, may be null
     * @param name the table name
     * @param type the table type ({@link TableSourceInfo#TYPE_TABLE} ...)
     * @return the columns; empty if the factory lists none
     * @throws ReportException if the source can not be read
     */
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String name, int type ) throws ReportException
    {
        return new ArrayList<>();
    }

    /**
     * Lists the columns of a table.
     * @param table the table
     * @return the columns
     * @throws ReportException if the source can not be read
     */
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource table ) throws ReportException
    {
        String[] names = DatabaseUtils.parseSourceName( getConfiguration(), table.getDatabaseIdentifier() );
        return getColumns( table.getDatasource(), names[0], names[1], names[2], TableSourceInfo.TYPE_TABLE );
    }

    /**
     * Reads the rows of a table with the given columns.
     * @param table the table
     * @param columns the columns to read
     * @return the rows
     * @throws ReportException if the source can not be read
     */
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource table, List<DatabaseField> columns ) throws ReportException
    {
        return getTableSourceData( table );
    }

    /**
     * Reads the rows of a table with all its columns.
     * @param table the table
     * @return the rows
     * @throws ReportException if the factory can not read the table
     */
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource table ) throws ReportException
    {
        throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, table.getDatabaseIdentifier() );
    }

    /** @return the version of the factory */
    @Nonnull
    public String getVersion()
    {
        return "";
    }

    /** @return true if every report instance must read the data itself (no shared data) */
    public boolean getReportDataPerInstance()
    {
        return false;
    }
}
