package com.inet.report.database.csvdata;

import com.inet.lib.io.BOMEncodingDetector;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for CSV reading that provides charset detection and delimiter detection before parsing starts.
 */
abstract class CsvReaderBase
{
   @Nonnull
   private final CsvLineReader lineReader;

   private char delimiter;

   private int columnCount;

   /**
    * Creates a new reader for the given stream.
    *
    * @param in the input stream to read from
    * @param charset the charset to use, or null for BOM detection
    * @param delimiter the field delimiter, or '\0' to auto-detect
    */
   CsvReaderBase( @Nonnull InputStream in, @Nullable Charset charset, char delimiter )
   {
      if( charset == null )
      {
         // BOM detection is only given streams that support mark.
         if( !in.markSupported() )
         {
            in = new FastBufferedInputStream( in );
         }
         charset = BOMEncodingDetector.detectEncodingFromBOM( in );
      }
      // The 32768-character buffer matches the mark limit below, so delimiter detection can read
      // that much before the reset.
      BufferedReader reader = new BufferedReader( new InputStreamReader( in, charset ), 32768 );
      // read ahead to detect the delimiter
      try
      {
         // Delimiter detection consumes lines, and the reset below rewinds so that the parser
         // still sees the first line. Detection stops comparing lines within half of this limit.
         reader.mark( 32768 );
      }
      catch( IOException e )
      {
         BaseUtils.printStackTrace( e );
      }
      lineReader = createLineReader( reader );
      if( delimiter == '\0' )
      {
         detectDelimiter();
      }
      else
      {
         this.delimiter = delimiter;
         try
         {
            StringBuilder firstLine = lineReader.readLine();
            // The column count is the delimiter count plus one, so "a;b;c" gives 3.
            columnCount = new DelimiterCounter( firstLine ).getCount( delimiter ) + 1;
         }
         catch( IOException e )
         {
            columnCount = 1;
            BaseUtils.printStackTrace( e );
         }
      }
      try
      {
         reader.reset();
      }
      catch( IOException e )
      {
         BaseUtils.printStackTrace( e );
      }
   }

   /**
    * Creates the line reader from the buffered reader.
    *
    * @param reader the buffered reader
    * @return the line reader to use for parsing
    */
   @Nonnull
   CsvLineReader createLineReader( @Nonnull BufferedReader reader )
   {
      return new CsvLineReader( reader );
   }

   public char getDelimiter()
   {
      return delimiter;
   }

   /**
    * Reads lines from the stream and determines which delimiter produces a stable column count.
    */
   private void detectDelimiter()
   {
      try
      {
         StringBuilder firstLine = lineReader.readLine();
         DelimiterCounter firstCounter = new DelimiterCounter( firstLine );
         DelimiterCounter lineCounter = firstCounter;
         // the characters read for detection, two more for each line break
         int readAhead = firstLine == null ? 0 : firstLine.length() + 2;

         char foundDelimiter = 0;
         int maxFields = 0;

         while( true )
         {
            // In the first pass lineCounter is firstCounter, so every delimiter present in the
            // first line counts as stable.
            int firstDelimiterCount = 0;
            for( CsvDelimiters c : CsvDelimiters.values() )
            {
               char delimiter = c.getDelimiter();
               int fields = firstCounter.getCount( delimiter );

               if( fields == 0 )
               {
                  // not found, disable this delimiter
                  firstCounter.disable( delimiter );
               }
               else if( fields == lineCounter.getCount( delimiter ) )
               {
                  // column count is stable for this delimiter
                  firstDelimiterCount++;
                  // foundDelimiter is never cleared between passes, so it keeps the last candidate
                  // in CsvDelimiters order.
                  foundDelimiter = delimiter;
                  maxFields = fields;
               }
               else
               {
                  // For this delimiter a different column count is found now.
                  // Disable this delimiter at the next tests.
                  firstCounter.disable( delimiter );
               }
            }

            // When several candidates remain, they are compared against the next line. At end of
            // input, or when the read-ahead reaches half of the mark limit, the last candidate is kept.
            if( firstDelimiterCount > 1 )
            {
               // try with the next line
               StringBuilder line = lineReader.readLine();
               if( line != null && ( readAhead += line.length() + 2 ) < 32768 / 2 )
               {
                  lineCounter = new DelimiterCounter( line );
                  continue;
               }
            }

            if( foundDelimiter != 0 )
            {
               this.delimiter = foundDelimiter;
               this.columnCount = maxFields + 1;
            }
            else
            {
               // Without any candidate, each whole line becomes one column.
               this.delimiter = '\t';
               this.columnCount = 1;
            }
            break;
         }
      }
      catch( IOException e )
      {
         BaseUtils.printStackTrace( e );
         delimiter = '\t';
         columnCount = 1;
      }
   }

   @Nonnull
   CsvLineReader getLineReader()
   {
      return lineReader;
   }

   int getColumnCount()
   {
      return columnCount;
   }
}
