package com.inet.report.database.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts string values to {@link java.sql.Date} or {@link java.sql.Timestamp}.
 */
public class DateValueConverter implements ValueConverter<Date>
{
   private final boolean hasTime;

   private final SimpleDateFormat dateFormat;

   /**
    * Creates a converter from the configured data types.
    *
    * @param types the data types with the detected date pattern
    */
   public DateValueConverter( @Nonnull DataTypes types )
   {
      // Only the first detected pattern is used.
      DateTimeScanner.DateTimePattern pattern = types.getDateTimeScanner().getPatterns().get( 0 );
      if( pattern.isIsoInstant() )
      {
         hasTime = true;
         dateFormat = null;
      }
      else
      {
         String patternStr = pattern.getPattern();
         Locale locale = pattern.getLocale();
         // A ':' after the first character marks a pattern with time parts, which yields Timestamp
         // instead of java.sql.Date.
         hasTime = patternStr.indexOf( ':' ) > 0;
         dateFormat = new SimpleDateFormat( patternStr, locale );
      }
   }

   /**
    * Checks whether this converter produces date-time values.
    *
    * @return true if time components are included
    */
   public boolean isDateTime()
   {
      return hasTime;
   }

   @Override
   public @Nullable Date convert( String value ) throws Exception
   {
      // Empty cells convert to null so that they never reject the column type.
      if( value == null || value.isEmpty() )
      {
         return null;
      }
      else
      {
         if( dateFormat != null )
         {
            Date date = dateFormat.parse( value );
            return hasTime ? new Timestamp( date.getTime() ) : new java.sql.Date( date.getTime() );
         }
         else
         {
            // ISO instants always carry a time, so they become Timestamp values.
            return Timestamp.from( Instant.from( DateTimeFormatter.ISO_INSTANT.parse( value ) ) );
         }
      }
   }
}
