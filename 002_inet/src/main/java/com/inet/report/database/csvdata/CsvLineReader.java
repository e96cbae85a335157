package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the records of a CSV text line by line. A line break inside a double-quoted field does not end the record: the
 * next line is appended after a '\n'.
 */
class CsvLineReader
{
   @Nonnull
   private final BufferedReader reader;

   /**
    * Creates a line reader.
    *
    * @param reader the text to read
    */
   CsvLineReader( @Nonnull BufferedReader reader )
   {
      this.reader = reader;
   }

   /**
    * Reads the next record.
    *
    * @return the text of the record without the line break, or null at end of input
    * @throws IOException if reading fails
    */
   @Nullable
   StringBuilder readLine() throws IOException
   {
      String line = reader.readLine();
      if( line == null )
      {
         return null;
      }
      StringBuilder sb = new StringBuilder( line );
      while( hasOpenQuote( sb ) )
      {
         line = reader.readLine();
         if( line == null )
         {
            break;
         }
         sb.append( '\n' ).append( line );
      }
      return sb;
   }

   /**
    * Checks whether a double quote that starts a field is still open at the end of the text. Doubled quotes inside a
    * quoted field count twice, so they keep the field open.
    */
   private static boolean hasOpenQuote( CharSequence text )
   {
      boolean inQuote = false;
      boolean newField = true;
      for( int i = 0; i < text.length(); i++ )
      {
         char chr = text.charAt( i );
         if( inQuote )
         {
            if( chr == '"' )
            {
               if( i + 1 < text.length() && text.charAt( i + 1 ) == '"' )
               {
                  i++;
               }
               else
               {
                  inQuote = false;
                  newField = false;
               }
            }
         }
         else if( chr == '"' && newField )
         {
            inQuote = true;
         }
         else if( chr == ',' || chr == ';' || chr == '\t' || chr == '|' )
         {
            newField = true;
         }
         else if( chr != ' ' )
         {
            newField = false;
         }
      }
      return inQuote;
   }

   /**
    * Closes the underlying reader; errors are logged.
    */
   void close()
   {
      try
      {
         reader.close();
      }
      catch( IOException e )
      {
         BaseUtils.printStackTrace( e );
      }
   }
}
