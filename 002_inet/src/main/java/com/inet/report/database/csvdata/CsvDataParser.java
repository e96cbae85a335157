package com.inet.report.database.csvdata;

import com.inet.http.servlet.ClientLocale;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Reads a CSV or log file as one table: the charset comes from the byte order mark, the delimiter is detected, a header
 * row is detected (or names are generated from the column types) and the values are converted to the detected column
 * types.
 */
public class CsvDataParser extends CsvReaderBase
{
   private final List<Object[]> rows;

   private final int[] columnTypes;

   private final String[] headers;

   /**
    * Reads and analyses the whole stream. The stream is not closed.
    *
    * @param in the CSV data
    */
   public CsvDataParser( @Nonnull InputStream in )
   {
      super( in, null, '\0' );
      CsvRecordParser recordParser = new CsvRecordParser( getLineReader(), getDelimiter(), getColumnCount() );
      rows = recordParser.readRecords( Integer.MAX_VALUE );
      ColumnTypeDetector detector = new ColumnTypeDetector( rows, getColumnCount(), ClientLocale.getThreadLocale() );
      detector.detectTypes();
      columnTypes = detector.getColumnTypes();
      headers = detector.getHeaders();
   }

   /**
    * Returns the columns with their names and value types.
    *
    * @return the columns in file order
    */
   @Nonnull
   public List<ColumnInfo> getColumns()
   {
      List<ColumnInfo> columns = new ArrayList<>( headers.length );
      for( int i = 0; i < headers.length; i++ )
      {
         columns.add( new ColumnInfo( headers[i], columnTypes[i] ) );
      }
      return columns;
   }

   /**
    * Returns the data rows (without the header row) as a result set with the column names.
    *
    * @return the rows
    */
   @Nonnull
   public ResultSet getResultSet()
   {
      return new SimpleResultSet( headers, rows );
   }
}
