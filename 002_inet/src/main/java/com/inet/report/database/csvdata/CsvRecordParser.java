package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parses CSV records from a {@link CsvLineReader}. Handles quoted fields and custom quoting characters.
 */
class CsvRecordParser
{
   private final CsvLineReader lineReader;

   private final char delimiter;

   private final int columnCount;

   /**
    * Creates a new parser.
    *
    * @param lineReader the line reader to read from
    * @param delimiter the field delimiter
    * @param columnCount the number of columns per record
    */
   CsvRecordParser( CsvLineReader lineReader, char delimiter, int columnCount )
   {
      this.lineReader = lineReader;
      this.delimiter = delimiter;
      this.columnCount = columnCount;
   }

   /**
    * Reads up to {@code maxRecords} records from the input stream.
    *
    * @param maxRecords the maximum number of records to read
    * @return the read records, never null
    */
   List<Object[]> readRecords( int maxRecords )
   {
      ArrayList<Object[]> records = new ArrayList<>();
      // Reading ends at the first null record, which includes after an I/O error.
      while( records.size() < maxRecords )
      {
         Object[] record = readRecord();
         if( record == null )
         {
            break;
         }
         records.add( record );
      }
      return records;
   }

   /**
    * Reads the next record from the input stream.
    *
    * @return the record as an array of field values, or {@code null} if no more records are available
    */
   @Nullable
   Object[] readRecord()
   {
      try
      {
         StringBuilder sb = lineReader.readLine();
         if( sb == null )
         {
            return null;
         }
         return parseRecord( sb );
      }
      catch( IOException e )
      {
         BaseUtils.printStackTrace( e );
         // I/O errors are printed and end reading like end of input.
         return null;
      }
   }

   /**
    * Parses a single raw line into a record of field values, handling quoting and delimiters.
    *
    * @param firstLine the line of the record
    * @return the parsed record as an array of strings
    */
   Object[] parseRecord( StringBuilder firstLine )
   {
      boolean newField = true;
      char inQuote = 0;
      int c = 0; // column index
      // Fields missing from a short line stay null, and surplus fields are dropped: with two
      // columns, "a,b,c" yields ["a", "b"].
      Object[] record = new Object[columnCount];
      StringBuilder sb = new StringBuilder();
      boolean hasQuotes = false;
      int lineLength = firstLine.length();
      for( int i = 0; i < lineLength; i++ )
      {
         char chr = firstLine.charAt( i );
         if( inQuote != 0 )
         {
            // inQuote is the end tag like " or ' or ]
            if( inQuote == chr )
            {
               // check escaped value, like ""
               if( i + 1 < firstLine.length() && firstLine.charAt( i + 1 ) == chr )
               {
                  i = i + 1;
                  sb.append( chr );
               }
               else
               {
                  inQuote = 0;
               }
            }
            else
            {
               sb.append( chr );
            }
         }
         else
         {
            switch( chr )
            {
               // Brackets open a quoted field at any position, not only at the start of a field.
               case '[':
                  inQuote = ']';
                  hasQuotes = true;
                  break;

               case '"':
               case '\'':
                  // Quotes start a quoted field only when nothing but spaces or tabs precede them
                  // in the field, and those spaces are discarded.
                  if( newField )
                  {
                     inQuote = chr;
                     hasQuotes = true;
                     sb.setLength( 0 );
                  }
                  else
                  {
                     sb.append( chr );
                  }
                  break;

               default:
                  if( chr == delimiter )
                  {
                     newField = true;
                     String stringValue = sb.toString();
                     sb.setLength( 0 );
                     // Unquoted fields are trimmed, while quoted fields keep their spaces.
                     if( !hasQuotes )
                     {
                        stringValue = stringValue.trim();
                     }
                     hasQuotes = false;
                     record[c++] = stringValue;
                     // Returning here ensures that the final assignment below never overflows the
                     // record.
                     if( c == record.length )
                     {
                        return record;
                     }
                  }
                  else
                  {
                     sb.append( chr );
                     switch( chr )
                     {
                        case ' ':
                        case '\t':
                           break;
                        default:
                           newField = false;
                           break;
                     }
                  }
            }
         }
      }

      String stringValue = sb.toString();

      if( !hasQuotes )
      {
         stringValue = stringValue.trim();
      }

      record[c++] = stringValue;

      return record;
   }

   void close()
   {
      lineReader.close();
   }
}
