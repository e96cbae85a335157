package com.inet.report.database.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

/**
 * Converts string values to {@link java.sql.Time} objects.
 */
public class TimeValueConverter implements ValueConverter<Time>
{
   private final int maxSeparators;

   /**
    * Creates a converter from the configured data types.
    *
    * @param types the data types with the separator count
    */
   public TimeValueConverter( @Nonnull DataTypes types )
   {
      this.maxSeparators = types.getMaxSeparators();
   }

   @Override
   public Time convert( String value ) throws Exception
   {
      if( value == null || value.isEmpty() )
      {
         return null;
      }
      else if( maxSeparators == 1 )
      {
         // Without a ':' the index is -1 and substring throws, which rejects the time type.
         int i = value.indexOf( ':' );
         int hours = Integer.parseInt( value.substring( 0, i ) );
         int minutes = Integer.parseInt( value.substring( i + 1 ) );
         return new Time( hours, minutes, 0 );
      }
      else
      {
         // Time.valueOf accepts only hh:mm:ss and throws otherwise.
         return Time.valueOf( value );
      }
   }
}
