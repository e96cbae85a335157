package com.inet.report.database.csvdata;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads a CSV stream, extracting raw rows for analysis.
 */
public class Analyser extends CsvReaderBase
{
   private final Locale locale;

   private List<Object[]> rows;

   private int[] columnTypes;

   private String[] headers;

   /**
    * Creates an analyser for the given data.
    *
    * @param data the CSV content
    * @param locale locale for number and date parsing
    * @param encoding explicit charset, or null for BOM detection
    * @param delimiter the field delimiter
    */
   public Analyser( byte @Nonnull [] data, @Nullable Locale locale, @Nullable String encoding, char delimiter )
   {
      // An unknown or malformed charset name falls back to BOM detection, because parseCharset
      // returns null for it.
      super( new FastByteArrayInputStream( data ), parseCharset( encoding ), delimiter );
      this.locale = locale != null ? locale : ClientLocale.getThreadLocale();
      analyse();
   }

   @Nullable
   private static Charset parseCharset( @Nullable String charsetName )
   {
      try
      {
         // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
         // subclasses of the caught IllegalArgumentException.
         return charsetName == null ? null : Charset.forName( charsetName );
      }
      catch( IllegalArgumentException e )
      {
         return null;
      }
   }

   public List<Object[]> getRows()
   {
      return rows;
   }

   public int[] getColumnTypes()
   {
      return columnTypes;
   }

   public String[] getHeaders()
   {
      return headers;
   }

   private void analyse()
   {
      int colCount = getColumnCount();
      CsvRecordParser recordParser = new CsvRecordParser( getLineReader(), getDelimiter(), colCount );
      // All records are read into memory. The detector then removes header rows and replaces
      // strings with converted values in this same list.
      rows = recordParser.readRecords( Integer.MAX_VALUE );
      ColumnTypeDetector detector = new ColumnTypeDetector( rows, colCount, locale );
      detector.detectTypes();
      columnTypes = detector.getColumnTypes();
      headers = detector.getHeaders();
   }
}
