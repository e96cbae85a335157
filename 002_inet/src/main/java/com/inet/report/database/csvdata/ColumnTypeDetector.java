/*
 * Works out a type for each column of raw string rows and replaces the cells in place with
 * converted values. detectTypes drives the work: isHeaderRow and hasUnitRow test the leading rows
 * and remove them from the shared list, and scanColumn feeds a column's cells into one DataTypes.
 * assignType then tries converters in a fixed order through tryConverter, which writes back only
 * when every row converts. The caller then reads the type codes and headers through the getters,
 * and columns without a kept header get generated names.
 */
package com.inet.report.database.csvdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Detects column types and converts values in-place. Converted values and column types are determined per column, but
 * the original header and unit row are only restored if <em>all</em> columns are strings.
 */
class ColumnTypeDetector
{
   /**
    * A row counts as a unit row when more than half of its cells equal one of these exact strings;
    * the Set lookup is case-sensitive.
    */
   private static final Set<String> placeholderValues = Set.of( "N/A", "dd.MM.yyyy", "kWh", "kWh/kWp" );

   /**
    * Shared with the caller and changed in place: header and unit rows are removed, and converted
    * columns then hold converter results instead of strings.
    */
   private final List<Object[]> rows;

   private final int[] columnTypes;

   private final Locale locale;

   private final String[] headers;

   /**
    * Set back to false when the header row is reinserted, which makes detectTypes generate names
    * instead.
    */
   private boolean hasHeader;

   /**
    * Row bound for scanColumn and tryConverter, kept equal to rows.size() as rows are removed;
    * isHeaderRow sets it to 1 during its test so that only the first row is converted.
    */
   private int rowCount;

   /**
    * Scratch buffer for one converter attempt, one entry per visited row; it becomes null once
    * detectTypes has typed all columns.
    */
   private ArrayList<Object> convertedValues;

   /**
    * An entry is set only when a converter succeeded for every visited row of that column.
    */
   private final @Nonnull ValueConverter<?>[] converters;

   ColumnTypeDetector( List<Object[]> rows, int columnCount, Locale locale )
   {
      this.rows = rows;
      this.columnTypes = new int[columnCount];
      this.locale = locale;
      this.headers = new String[columnCount];
      this.converters = new ValueConverter<?>[columnCount];
   }

   /**
    * The first row is a header when every cell is non-empty and each one either fits no type or is
    * rejected by every converter assignType tries. A cell that converts, or looks like an IPv4
    * address, makes the row data; for example, a cell 2020 is accepted by a converter. The cell is
    * set back to its string before returning, and the finally block restores rowCount on every
    * exit.
    */
   private boolean isHeaderRow()
   {
      if( rowCount > 0 )
      {
         int rowCountSave = rowCount;
         try
         {
            rowCount = 1;
            for( int col = 0; col < columnTypes.length; col++ )
            {
               String value = cell( 0, col );
               if( value == null || value.length() == 0 )
               {
                  return false;
               }
               DataTypes dataTypes = new DataTypes( locale );
               dataTypes.scanValue( value );
               if( dataTypes.isNoTypePossible() )
               {
                  // a value without any special type fits a header name
                  continue;
               }
               // This also sets columnTypes for the column, but the full scan in detectTypes
               // assigns that entry again.
               assignType( col, dataTypes );
               // With rowCount at 1, convertedValues is non-empty only after a successful attempt,
               // because a failing one throws before it adds anything.
               if( convertedValues.size() > 0 || dataTypes.isIPv4Possible() )
               {
                  // if the first value is detected as a different data type,
                  // then the first row is no header row
                  rows.get( 0 )[col] = value;
                  return false;
               }
            }
            return true;
         }
         finally
         {
            rowCount = rowCountSave;
         }
      }
      return false;
   }

   /**
    * This runs after the header row was removed, so isHeaderRow now tests the next row. That row
    * must pass the header test and have more than half placeholder cells: with 5 columns, 5 / 2 =
    * 2, so at least 3 are needed.
    */
   private boolean hasUnitRow()
   {
      if( !isHeaderRow() )
      {
         return false;
      }

      int invalidUnitCount = 0;
      for( int col = 0; col < columnTypes.length; col++ )
      {
         String value = cell( 0, col );
         value.length();
         if( placeholderValues.contains( value ) )
         {
            invalidUnitCount++;
         }
      }
      return invalidUnitCount > columnTypes.length / 2;
   }

   /*
    * Detects the column types and converts values accordingly.
    */
   void detectTypes()
   {
      rowCount = rows.size();
      convertedValues = new ArrayList<>( rowCount );
      //test header first!
      hasHeader = isHeaderRow();
      Object[] headerAndUnitRow = null;
      Object[] headerRow = null;
      if( hasHeader )
      {
         // The header row is taken out but kept, so it can go back to index 0 if the header later
         // looks like data.
         headerRow = rows.remove( 0 );
         rowCount--;
         // The copied names survive only while hasHeader stays true; otherwise generateHeaders
         // overwrites them.
         System.arraycopy( headerRow, 0, headers, 0, headers.length );

         if( hasUnitRow() )
         {
            headerAndUnitRow = rows.remove( 0 );
            rowCount--;
         }
      }

      // Stays true only when every column ends as type 11 and does not look like IPv4, meaning
      // plain text everywhere.
      boolean isStringsOnly = true;

      DataTypes[] dataTypesForAllColumns = new DataTypes[columnTypes.length];

      for( int col = 0; col < columnTypes.length; col++ )
      {
         // Each column's DataTypes is kept for the length filter below and for generateHeaders,
         // which uses it to tell IP from String columns.
         DataTypes dataTypes = dataTypesForAllColumns[col] = scanColumn( col );
         assignType( col, dataTypes );

         if( ((columnTypes[col] != 11) || dataTypes.isIPv4Possible()) )
         {
            isStringsOnly = false;
         }
      }

      // After this point tryConverter and isHeaderRow must not run, because both use the buffer.
      convertedValues = null;

      // In an all-text table, types cannot set a header apart. A header name that also appears,
      // ignoring case, as a value in its own column therefore marks the first row as data after
      // all.
      if( hasHeader && isStringsOnly )
      {
         // put the header row back if a data row is equal to a header name
         columnLoop: for( int col = 0; col < headers.length; col++ )
         {
            String headerName = headers[col];
            // The length filter applies only when some type stayed possible, because scanColumn
            // then read every row. Otherwise the scan may have stopped early, the lengths are
            // incomplete, and the column is searched anyway.
            DataTypes dataTypes = dataTypesForAllColumns[col];
            // Skips columns whose fully scanned value lengths do not span the header length.
            if( !dataTypes.isNoTypePossible() && ( dataTypes.getMinLength() > headerName.length() || dataTypes.getMaxLength() < headerName.length() ) )
            {
               continue;
            }

            for( int i = 0; i < rows.size(); i++ )
            {
               // The cast holds because no column was converted in the all-text case, and a null
               // cell never equals the name.
               if( headerName.equalsIgnoreCase( (String)rows.get( i )[col] ) )
               {
                  // The header goes back to index 0 and the unit row to index 1, which restores
                  // the original order.
                  rows.add( 0, headerRow );
                  // restore the unit row too
                  if( headerAndUnitRow != null )
                  {
                     rows.add( 1, headerAndUnitRow );
                  }
                  hasHeader = false;
                  break columnLoop;
               }
            }
         }
      }

      if( !hasHeader )
      {
         // This also covers empty input, where every column is type 11 and is named String,
         // String2, and so on.
         generateHeaders( headers, dataTypesForAllColumns );
      }
   }

   /*
    * Returns the detected column types.
    */
   int[] getColumnTypes()
   {
      return columnTypes;
   }

   /*
    * Returns the detected headers.
    */
   String[] getHeaders()
   {
      return headers;
   }

   /**
    * Returns the value converter of each column.
    *
    * @return converters
    */
   @Nonnull ValueConverter<?>[] getConverters()
   {
      return converters;
   }

   /**
    * Cells go top to bottom into one DataTypes, so its flags narrow across rows. The loop stops at
    * the first cell after which no type is possible, and min and max lengths then cover only the
    * rows read.
    */
   private DataTypes scanColumn( int col )
   {
      DataTypes dataTypes = new DataTypes( locale );
      for( int row = 0; row < rowCount; row++ )
      {
         String value = cell( row, col );
         dataTypes.scanValue( value );
         if( dataTypes.isNoTypePossible() )
         {
            break;
         }
      }

      return dataTypes;
   }

   /**
    * Uses the first type whose converter accepts every visited row, trying date, number, boolean
    * and time in that order. IPv4-like columns, columns whose cells are all empty, and an empty
    * row list get type 11 with no conversion. Because date is tried before number, a column both
    * could parse becomes a date.
    */
   private void assignType( int col, DataTypes dataTypes )
   {
      if( rows.size() > 0 )
      {
         if( dataTypes.isIPv4Possible() || dataTypes.getMaxLength() == 0 )
         {
            columnTypes[col] = 11;
            return;
         }

         if( dataTypes.isDatePossible() )
         {
            DateValueConverter dateValueConverter = new DateValueConverter( dataTypes );
            // A pattern with ':' after its first character, or an ISO instant, yields timestamps
            // typed 15 (Datetime) instead of 9 (Date).
            int type = dateValueConverter.isDateTime() ? 15 : 9;

            if( tryConverter( col, dateValueConverter, type ) )
            {
               return;
            }
         }

         if( dataTypes.isNumberPossible() && tryConverter( col, new NumberValueConverter( dataTypes ), 6 ) )
         {
            return;
         }

         if( dataTypes.isBooleanPossible() && tryConverter( col, new BooleanValueConverter(), 8 ) )
         {
            return;
         }

         if( dataTypes.isTimePossible() && tryConverter( col, new TimeValueConverter( dataTypes ), 10 ) )
         {
            return;
         }
      }

      columnTypes[col] = 11;
   }

   private String cell( int row, int col )
   {
      String s = (String)rows.get( row )[col];
      // Missing cells read as empty strings, so the scanners and converters get no null from here.
      return s == null ? "" : s;
   }

   /**
    * Called only after every row converted, so a column is either fully replaced or left
    * untouched.
    */
   private void applyConverted( int col, int columnType )
   {
      for( int i = 0; i < rowCount; i++ )
      {
         rows.get( i )[col] = convertedValues.get( i );
      }
      columnTypes[col] = columnType;
   }

   /**
    * Fills convertedValues for rows 0 to rowCount-1. The first exception returns false with the
    * rows unchanged, so assignType can try the next type.
    */
   private boolean tryConverter( int col, ValueConverter<?> converter, int columnType )
   {
      convertedValues.clear();
      for( int row = 0; row < rowCount; row++ )
      {
         String value = cell( row, col );
         try
         {
            convertedValues.add( converter.convert( value ) );
         }
         catch( Exception e )
         {
            return false;
         }
      }
      converters[col] = converter;
      applyConverted( col, columnType );
      return true;
   }

   /**
    * Generates default headers like Boolean or Boolean2 from the column types.
    *
    * @param headers The header array for the columns.
    * @param dataTypesForAllColumns Gives access to the data types of all columns.
    */
   void generateHeaders( @Nonnull String[] headers, @Nonnull DataTypes[] dataTypesForAllColumns )
   {
      // Names are counted per type: the first column of a type gets the bare name and later ones
      // get their running count, so types 6, 11, 6 give Number, String, Number2. An unknown type
      // code throws IllegalStateException.
      int countString = 0;
      int countIP = 0;
      int countNumber = 0;
      int countDate = 0;
      int countDatetime = 0;
      int countTime = 0;
      int countBoolean = 0;
      for( int col = 0; col < columnTypes.length; col++ )
      {
         int count;
         String name;
         String cell;
         switch( columnTypes[col] )
         {
            case 11:
               if( dataTypesForAllColumns[col].isIPv4Possible() )
               {
                  count = ++countIP;
                  name = "IP";
               }
               else
               {
                  count = ++countString;
                  name = "String";
               }
               break;
            case 6:
               count = ++countNumber;
               name = "Number";
               break;
            case 9:
               count = ++countDate;
               name = "Date";
               break;
            case 10:
               count = ++countTime;
               name = "Time";
               break;
            case 15:
               count = ++countDatetime;
               name = "Datetime";
               break;
            case 8:
               count = ++countBoolean;
               name = "Boolean";
               break;
            default:
               throw new IllegalStateException();

         }
         if( count > 1 )
         {
            name += count;
         }

         cell = name;
         headers[col] = cell;
      }
   }
}
