package com.inet.report.database.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Converts string values to {@link Number} objects.
 */
public class NumberValueConverter implements ValueConverter<Number>
{
   private final NumberFormat numberFormat;

   /**
    * Creates a converter from the configured data types.
    *
    * @param types the data types with the number format
    */
   public NumberValueConverter( DataTypes types )
   {
      // Types 2, 3 and 5 read the comma as the decimal separator. All other types read the dot as
      // it.
      switch( types.getNumberType() )
      {
         case 0:
         case 1:
         case 4:
         case 6:
            numberFormat = NumberFormat.getNumberInstance( Locale.ENGLISH );
            break;
         case 2:
         case 3:
         case 5:
            numberFormat = NumberFormat.getNumberInstance( Locale.GERMAN );
            break;
         default:
            throw new IllegalStateException( "Invalid Number Type:" + types.getNumberType() );
      }
   }

   @Override
   public @Nullable Number convert( String value ) throws Exception
   {
      // A lone "-" passes number scanning as a leading sign, so it is treated like an empty cell.
      if( value == null || value.isEmpty() || value.equals( "-" ) )
      {
         return null;
      }
      else
      {
         return numberFormat.parse( value );
      }
   }
}
