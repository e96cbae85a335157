/*
 * Minimal ResultSetMetaData over two parallel arrays of column names and JDBC type codes. Only the
 * column count, names, labels, types and table name are answered; every other method, unwrap and
 * isWrapperFor included, throws SQLException.
 */
package com.inet.report.database.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class SimpleResultSetMetaData implements ResultSetMetaData {
   private final String[] columnNames;
   private final int[] columnTypes;

   /**
    * The arrays are stored as given, not copied, so later changes by the caller show through;
    * columnTypes may be null.
    */
   public SimpleResultSetMetaData(String[] columnNames, int[] columnTypes) {
      this.columnNames = columnNames;
      this.columnTypes = columnTypes;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   /**
    * The count comes from the names array, and type lookups rely on columnTypes being at least
    * this long.
    */
   public int getColumnCount() throws SQLException {
      return this.columnNames.length;
   }

   public boolean isAutoIncrement(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isCaseSensitive(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isSearchable(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isCurrency(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public int isNullable(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isSigned(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public int getColumnDisplaySize(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   /**
    * JDBC column numbers start at 1, so column 1 reads index 0 and a number outside 1..count
    * throws ArrayIndexOutOfBoundsException; the label is the same as the name.
    */
   public String getColumnLabel(int columnNumber) throws SQLException {
      return this.columnNames[columnNumber - 1];
   }

   public String getColumnName(int columnNumber) throws SQLException {
      return this.columnNames[columnNumber - 1];
   }

   public String getSchemaName(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public int getPrecision(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public int getScale(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   /**
    * No table is known for any column, so null is returned instead of an exception.
    */
   public String getTableName(int columnNumber) throws SQLException {
      return null;
   }

   public String getCatalogName(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public int getColumnType(int columnNumber) throws SQLException {
      // Without a types array every column reports 0, the value of java.sql.Types.NULL.
      return this.columnTypes != null ? this.columnTypes[columnNumber - 1] : 0;
   }

   public String getColumnTypeName(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isReadOnly(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isWritable(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public boolean isDefinitelyWritable(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }

   public String getColumnClassName(int columnNumber) throws SQLException {
      throw new SQLException("unsupported method call");
   }
}
