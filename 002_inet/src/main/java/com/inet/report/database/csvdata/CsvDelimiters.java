/*
 * Candidate field delimiters; CsvReaderBase tries them in declaration order, and when several stay
 * stable it keeps the last one.
 */
package com.inet.report.database.csvdata;

import com.inet.annotations.InternalApi;

@InternalApi
public enum CsvDelimiters
{

   tab( '\t' ),
   space( ' ' ),
   comma( ',' ),
   semicolon( ';' ),
   pipe( '|' );
   private final char del;

   CsvDelimiters( char del )
   {
      this.del = del;
   }

   public char getDelimiter()
   {
      return del;
   }
}
