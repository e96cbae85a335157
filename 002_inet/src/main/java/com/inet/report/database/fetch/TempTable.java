/*
 * Turns fetched table data into a RowSource and merges such row sources through joins, keeping
 * per-table flags for local distinct, filtering and sorting. Before a row source is built, create
 * and join push these flags and the selected columns into the shared ReportDataHandler, so the
 * handler reflects the latest call. Local filtering is only switched on when every database field
 * the report uses is among the selected columns; otherwise the request stays in the table's flag
 * for a later join with more columns.
 */
package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.ElementCollector;
import com.inet.report.Field;
import com.inet.report.Join;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.RowSourceFactory;
import com.inet.report.SubreportEnd;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.RowSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class TempTable {
   private RowSource rowSource;
   private List<Field> selectedColumns;
   private DatabaseFieldList requiredColumns;
   private boolean filterLocally;
   private boolean sortLocally;
   private boolean distinctLocally;

   /**
    * Builds a table from one fetched result. With rowSourceCursor the row source reads the open
    * result set directly and keeps it; otherwise RowSourceFactory builds the rows and the table
    * data is closed. A SQLException becomes a ReportException with the wrapException code.
    */
   public static TempTable create(ReportDataHandler rdh, List<Field> databaseColumns, boolean filterLocally, boolean sortLocally, boolean distinctLocally, DatabaseFieldList requiredColumns, TableData tableData, boolean rowSourceCursor) throws ReportException {
      // the table data stays open only if a cursor row source was created on it
      boolean cursorCreated = false;

      RowSource rs;
      try {
         // With no columns an empty row source is used and the data handler is not configured.
         if (databaseColumns.size() == 0) {
            rs = new com.inet.report.rowsource.EmptyRowSource();
         } else {
            boolean fl = filterLocally;
            if (filterLocally) {
               fl = areDatabaseFieldsIncluded(rdh, databaseColumns);
            }

            rdh.setDistinctLocally(distinctLocally);
            rdh.setFilterLocally(fl);
            rdh.setSortLocally(sortLocally);
            rdh.setDatabaseColumns(databaseColumns);
            // Once the handler filters, the table no longer carries the request; if filtering was
            // refused because report fields are missing, the flag stays true so a join retries
            // with the combined columns.
            if (fl && filterLocally) {
               filterLocally = false;
            }

            if (rowSourceCursor) {
               rs = new com.inet.report.rowsource.ResultSetRowSource(tableData.getData(), tableData.getData().getStatement(), rdh);
               cursorCreated = true;
            } else {
               rs = RowSourceFactory.createRowSource(tableData.getData(), rdh.getReport(), requiredColumns);
            }
         }
      } catch (SQLException ex) {
         throw ReportExceptionFactory.createReportExceptionWithCause(ex, ReportErrorCode.wrapException);
      } finally {
         // Also runs when an exception is thrown, so the table data is closed on every path except
         // a successful cursor row source.
         if (!cursorCreated) {
            tableData.close();
         }

      }

      return new TempTable(rs, databaseColumns, filterLocally, sortLocally, distinctLocally, requiredColumns);
   }

   private TempTable(RowSource rs, List<Field> selectedColumns, boolean filterLocally, boolean sortLocally, boolean distinctLocally, DatabaseFieldList requiredColumns) {
      this.rowSource = rs;
      this.selectedColumns = selectedColumns;
      this.filterLocally = filterLocally;
      this.sortLocally = sortLocally;
      this.distinctLocally = distinctLocally;
      this.requiredColumns = requiredColumns;
   }

   public RowSource getRowSource() {
      return this.rowSource;
   }

   /**
    * Merges otherTempTable into this table: the row source becomes a JoinRowSource of both, and
    * the columns become this table's followed by the other's, while otherTempTable is left
    * unchanged. Sorting reaches the handler only if the caller asks for it and at least one table
    * requested it.
    */
   public void join(TempTable otherTempTable, Join join, ReportDataHandler rdh, boolean sortLocally) throws ReportException {
      RowSource rootRowSource = this.getRowSource();
      RowSource childRowSource = otherTempTable.getRowSource();
      boolean filterLocallyNew = this.filterLocally || otherTempTable.filterLocally;
      List<Field> newSelectedColumns = new ArrayList(this.selectedColumns);
      newSelectedColumns.addAll(otherTempTable.selectedColumns);
      if (filterLocallyNew) {
         filterLocallyNew = areDatabaseFieldsIncluded(rdh, newSelectedColumns);
      }

      rdh.setDistinctLocally(this.distinctLocally || otherTempTable.distinctLocally);
      rdh.setFilterLocally(filterLocallyNew);
      rdh.setSortLocally(sortLocally && (this.sortLocally || otherTempTable.sortLocally));
      rdh.setDatabaseColumns(newSelectedColumns);
      if (BaseUtils.isDebug()) {
         BaseUtils.debug("Join TempTable filterlocally:" + (this.filterLocally || otherTempTable.filterLocally) + " => " + filterLocallyNew);
      }

      // The handler now filters, so the flag is cleared; distinct is cleared below and sorting
      // keeps the union of both requests.
      if (filterLocallyNew) {
         this.filterLocally = false;
      }

      this.sortLocally |= otherTempTable.sortLocally;
      this.distinctLocally = false;
      // Both inputs are rewound so the join starts from their first rows.
      rootRowSource.setRowPosition(0);
      childRowSource.setRowPosition(0);
      // Takes the two separate column lists, so it must be built before selectedColumns is
      // replaced by the combined list.
      com.inet.report.rowsource.JoinRowSource mergedRowSource = new com.inet.report.rowsource.JoinRowSource(rootRowSource, childRowSource, this.selectedColumns, otherTempTable.selectedColumns, join, rdh);
      this.selectedColumns = newSelectedColumns;
      this.rowSource = mergedRowSource;
      rdh.setRowSource(null);
   }

   /**
    * Checks whether all database fields used in the report are contained in the given selected fields.
    */
   public static boolean areDatabaseFieldsIncluded(ReportDataHandler rdh, List<Field> selectedFields) {
      List<DatabaseField> databaseFields = ElementCollector.collect(rdh.getReport().getReportElements(), DatabaseField.class, false);

      // All fields are prepared before any comparison, so each is prepared even when the check
      // fails early; a report without database fields yields true, and matching uses equals
      // through List.contains.
      for (DatabaseField df : databaseFields) {
         SubreportEnd.prepareField(df);
      }

      for (DatabaseField df : databaseFields) {
         if (!selectedFields.contains(df)) {
            return false;
         }
      }

      return true;
   }

   public List<Field> getSelectedColumns() {
      return this.selectedColumns;
   }

   public String toString() {
      return "TempTable rowSource:" + this.rowSource + " selectedCol:" + this.selectedColumns + " reqCol:" + this.requiredColumns;
   }
}
