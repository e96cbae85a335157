package com.inet.report.database.csvdata;

import javax.annotation.Nullable;

/**
 * Converts the words true and false (in any case) to {@link Boolean} values.
 */
public class BooleanValueConverter implements ValueConverter<Boolean>
{
   @Override
   public @Nullable Boolean convert( @Nullable String value ) throws Exception
   {
      if( value == null || value.isEmpty() )
      {
         return null;
      }
      if( value.equalsIgnoreCase( "true" ) )
      {
         return Boolean.TRUE;
      }
      if( value.equalsIgnoreCase( "false" ) )
      {
         return Boolean.FALSE;
      }
      throw new IllegalArgumentException( "No boolean value: " + value );
   }
}
