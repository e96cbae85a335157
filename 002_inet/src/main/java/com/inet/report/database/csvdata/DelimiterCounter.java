package com.inet.report.database.csvdata;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Counts the delimiters of one CSV line. Characters inside quotes (" or ' at the start of a field) are not counted. A
 * delimiter that was disabled counts as 0 from then on.
 */
class DelimiterCounter
{
   @Nullable
   private final CharSequence line;

   private final Set<Character> disabled = new HashSet<>();

   /**
    * Creates a counter for a line.
    *
    * @param line the line, null at end of input (then every count is 0)
    */
   DelimiterCounter( @Nullable CharSequence line )
   {
      this.line = line;
   }

   /**
    * Returns how often a delimiter occurs outside quotes.
    *
    * @param delimiter the delimiter
    * @return the count, 0 for a disabled delimiter
    */
   int getCount( char delimiter )
   {
      if( line == null || disabled.contains( delimiter ) )
      {
         return 0;
      }
      int count = 0;
      char inQuote = 0;
      boolean newField = true;
      for( int i = 0; i < line.length(); i++ )
      {
         char chr = line.charAt( i );
         if( inQuote != 0 )
         {
            if( chr == inQuote )
            {
               inQuote = 0;
            }
         }
         else if( chr == delimiter )
         {
            count++;
            newField = true;
         }
         else if( (chr == '"' || chr == '\'') && newField )
         {
            inQuote = chr;
         }
         else if( chr != ' ' && chr != '\t' )
         {
            newField = false;
         }
      }
      return count;
   }

   /**
    * Rules out a delimiter for the following counts.
    *
    * @param delimiter the delimiter
    */
   void disable( char delimiter )
   {
      disabled.add( delimiter );
   }
}
