/*
 * Dialect hooks that render values, date and time parts, modulo, booleans, concatenation and
 * identifiers as SQL text for one database, and convert SQL to SQL92 for a field. By default
 * getValidateMessage returns a warning text when SqlFunctions.isRedFlagSQL flags the statement and
 * null otherwise, so null means no objection.
 */
package com.inet.report.database.sql;

import com.inet.lib.util.SqlFunctions;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.ReportException;

public interface SqlSyntax {
   String convertToString(String value) throws ReportException;

   String convertToInt(String value) throws ReportException;

   String convertToDouble(String value) throws ReportException;

   String convertToTime(String value) throws ReportException;

   String convertToDate(String value) throws ReportException;

   String convertToDate(String year, String month, String day) throws ReportException;

   String convertToTime(String hour, String minute, String second) throws ReportException;

   String convertToTimeStamp(String year, String month, String day, String hour, String minute, String second) throws ReportException;

   String convertModOperation(String dividend, String divisor) throws ReportException;

   String convertStringToSQLSyntax(String str, boolean quoted);

   String convertToBoolean(boolean value);

   String convertToBoolean(String value, boolean isCondition);

   String sqlConcat(Object left, Object right);

   String convertIdentifier(Datasource datasource, String identifier);

   String toSQL92(String sql, Field field) throws ReportException;

   default String getValidateMessage(String sql) {
      return SqlFunctions.isRedFlagSQL(sql) ? "SQL Statement is not a safe SELECT, CALL, or EXEC Statement!" : null;
   }
}
