/*
 * Carries the result of a table query as a JDBC ResultSet, either an in-memory SimpleResultSet
 * built from column names and rows or a result set handed in from a driver. close releases the
 * statement and the result set and ignores their failures, so it can run in cleanup code.
 */
package com.inet.report.database;

import com.inet.annotations.PublicApi;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Nonnull;

@PublicApi
public class TableData implements Closeable {
    @Nonnull
    private final ResultSet resultSet;
    /**
     * Statement behind a handed-in result set, captured at construction; null for in-memory data.
     */
    private Statement statement;

    public TableData(String[] columns, Object[][] data) {
        SimpleResultSet rs = new SimpleResultSet(columns);
        for (int i = 0; i < data.length; i++) {
            rs.addRow(data[i]);
        }
        resultSet = rs;
    }

    public TableData(String[] columns, List<Object[]> data) {
        resultSet = new SimpleResultSet(columns, data);
    }

    public TableData(List<String> columns, List<Object[]> data) {
        resultSet = new SimpleResultSet(columns, data);
    }

    public TableData(@Nonnull ResultSet resultSet) {
        this.resultSet = resultSet;
        try {
            // A failure here only leaves the statement null; close asks the result set again.
            statement = resultSet.getStatement();
        } catch (Throwable th) {
        }
    }

    @Nonnull
    public ResultSet getData() {
        return resultSet;
    }

    @Override
    public void close() {
        // The statement is closed before the result set, and each step swallows its own errors so
        // the second still runs.
        try {
            Statement statement = this.statement;
            if (statement == null) {
                statement = resultSet.getStatement();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (Throwable th) {
        }
        try {
            resultSet.close();
        } catch (Throwable th) {
        }
    }

}
