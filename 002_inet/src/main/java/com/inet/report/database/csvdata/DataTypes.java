/*
 * Records, value by value, which types a column's values could still have; five flags start true,
 * and scanned values only ever clear them. scanValue resets per-value counters and runs scanChar
 * on each character. It then lets finishValue check lengths, separator counts and number format
 * against earlier values, and finally asks a lazily created DateTimeScanner about dates.
 * ColumnTypeDetector picks converters from the flags, and the number type and maximum separator
 * count configure NumberValueConverter and TimeValueConverter.
 */
package com.inet.report.database.csvdata;

import java.util.Locale;

/**
 * Scans column values to detect data types: IPv4, numbers, booleans, dates, and times.
 */
public class DataTypes
{
   /**
    * Nothing resets these flags, so one instance describes every value scanned so far.
    */
   private boolean booleanPossible = true;
   private boolean numberPossible = true;
   private boolean timePossible = true;
   private boolean datePossible = true;
   private boolean ipv4Possible = true;

   /**
    * Counts ',', '.', '-', ' ', '/' and ':' in the current value only.
    */
   private int separatorCount;
   private int length;
   /**
    * Separator pattern of the current value: 0 none, 1 one '.', 2 two or more '.', 3 one ',', 4
    * two or more ',', 5 dots then a ',', 6 commas then a '.'.
    */
   private int numberState;
   /**
    * 0 means no non-empty value has been seen yet, and empty values never lower it.
    */
   private int minLength;
   private int maxLength;
   /**
    * Holds the largest separator count of the earlier values; finishValue compares the current
    * count with it before updating it.
    */
   private int maxSeparators;
   /**
    * Number format agreed by all values so far, in numberState codes; NumberValueConverter parses
    * 0, 1, 4 and 6 with English symbols and 2, 3 and 5 with German ones.
    */
   private int numberType;

   private final Locale locale;
   private DateTimeScanner dateTimeScanner;

   /**
    * @param locale the locale for number and date parsing
    */
   public DataTypes( Locale locale )
   {
      this.locale = locale;
   }

   /**
    * A null value is skipped, and an empty string leaves every flag and statistic unchanged.
    */
   public void scanValue( String value )
   {
      if( value == null )
      {
         return;
      }

      reset();
      length = value.length();

      for( int i = 0; i < length; i++ )
      {
         char chr = value.charAt( i );
         scanChar( chr, i );
      }

      finishValue();

      // The date scanner sees only non-empty values, and only while dates are still possible;
      // datePossible then follows whether it reports any pattern.
      if( datePossible && length > 0 )
      {
         if( dateTimeScanner == null )
         {
            dateTimeScanner = DateTimeScanner.create( locale );
         }

         dateTimeScanner.scanValue( value );
         datePossible = dateTimeScanner.getPatternCount() > 0;
      }
   }

   private void reset()
   {
      separatorCount = 0;
      numberState = 0;
   }

   /**
    * Each character clears the types it cannot belong to. Digits clear only boolean, and ','
    * clears IPv4, boolean and time. '.' keeps IPv4, and '-' keeps numbers only at position 0, as a
    * sign. ' ' and '/' leave only dates, ':' keeps time and date, and any other character keeps
    * only boolean and date.
    */
   private void scanChar( char chr, int pos )
   {
      switch( chr )
      {
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
            booleanPossible = false;
            break;
         // Tracing 1.234,5: '.' moves the state from 0 to 1, and ',' moves it from 1 to 5; one
         // more separator would clear numberPossible.
         case ',':
            if( numberPossible )
            {
               switch( numberState )
               {
                  case 0:
                     numberState = 3;
                     break;
                  case 1:
                  case 2:
                     numberState = 5;
                     break;
                  case 3:
                     numberState = 4;
                     break;
                  case 5:
                  case 6:
                     numberPossible = false;
                     break;
               }
            }

            ipv4Possible = false;
            booleanPossible = false;
            timePossible = false;
            separatorCount++;
            break;
         case '.':
            if( numberPossible )
            {
               switch( numberState )
               {
                  case 0:
                     numberState = 1;
                     break;
                  case 1:
                     numberState = 2;
                     break;
                  case 3:
                  case 4:
                     numberState = 6;
                     break;
                  case 5:
                  case 6:
                     numberPossible = false;
                     break;
               }
            }

            booleanPossible = false;
            timePossible = false;
            separatorCount++;
            break;

         case '-':
            ipv4Possible = false;
            booleanPossible = false;
            timePossible = false;
            separatorCount++;

            if( pos > 0 )
            {
               numberPossible = false;
            }
            break;

         case ' ':
         case '/':
            ipv4Possible = false;
            numberPossible = false;
            timePossible = false;
            booleanPossible = false;
            separatorCount++;
            break;

         case ':':
            ipv4Possible = false;
            numberPossible = false;
            booleanPossible = false;
            separatorCount++;
            break;

         default:
            ipv4Possible = false;
            numberPossible = false;
            timePossible = false;
            break;
      }
   }

   private void finishValue()
   {
      if( length > 0 )
      {
         // A non-empty value drops time and date if it has no separator, or if its separator count
         // differs from the largest earlier one once an earlier non-empty value exists. The
         // exception is when dates are still possible and the scanner, as left by earlier values,
         // reports isMatching. For example, 12:30:15 after 12:30 enters this test because 2
         // differs from 1.
         if( (separatorCount != maxSeparators && maxLength > 0 || separatorCount == 0) && (!datePossible || dateTimeScanner == null || !dateTimeScanner.isMatching()) )
         {
            timePossible = false;
            datePossible = false;
         }

         // Lengths 5, 0, 3 give minLength 3, since the empty value is skipped.
         minLength = minLength > 0 ? Math.min( minLength, length ) : length;
      }

      if( booleanPossible )
      {
         switch( length )
         {
            case 0:
            case 4:
            case 5:
               break;
            default:
               booleanPossible = false;
         }
      }

      if( ipv4Possible && length > 0 && separatorCount != 3 )
      {
         ipv4Possible = false;
      }

      maxLength = Math.max( maxLength, length );
      maxSeparators = Math.max( maxSeparators, separatorCount );

      // A value in state 0 never changes a type that is already set. For example, 1.5 then 1,000.5
      // moves 1 to 6, while 1,5 then 1.000.000 moves 3 to 5, and a type of 2 followed by state 4
      // or 6 rules numbers out.
      if( numberPossible && numberType != numberState )
      {
         // combine the number format of this value with the format of the previous values
         switch( numberType )
         {
            case 0:
               numberType = numberState;
               break;
            case 1:
               switch( numberState )
               {
                  case 2:
                     numberType = 2;
                     break;
                  case 3:
                  case 4:
                  case 6:
                     numberType = 6;
                     break;
                  case 5:
                     numberType = 5;
                     break;
               }
               break;
            case 2:
               switch( numberState )
               {
                  case 3:
                  case 5:
                     numberType = 5;
                     break;
                  case 4:
                  case 6:
                     numberPossible = false;
                     break;
               }
               break;
            case 3:
               switch( numberState )
               {
                  case 4:
                     numberType = 4;
                     break;
                  case 1:
                  case 6:
                     numberType = 6;
                     break;
                  case 2:
                  case 5:
                     numberType = 5;
                     break;
               }
               break;
            case 4:
               switch( numberState )
               {
                  case 1:
                  case 6:
                     numberType = 6;
                     break;
                  case 2:
                  case 5:
                     numberPossible = false;
                     break;
               }
               break;
            case 5:
               switch( numberState )
               {
                  case 4:
                  case 6:
                     numberPossible = false;
                     break;
               }
               break;
            case 6:
               switch( numberState )
               {
                  case 2:
                  case 5:
                     numberPossible = false;
                     break;
               }
               break;
         }
      }
   }

   boolean isNoTypePossible()
   {
      // ColumnTypeDetector stops scanning a column here and accepts such a first-row cell as a
      // header name.
      return !(booleanPossible | numberPossible | timePossible | datePossible | ipv4Possible);
   }

   public boolean isIPv4Possible()
   {
      return ipv4Possible;
   }

   public boolean isNumberPossible()
   {
      return numberPossible;
   }

   public boolean isBooleanPossible()
   {
      return booleanPossible;
   }

   public boolean isTimePossible()
   {
      return timePossible;
   }

   public boolean isDatePossible()
   {
      return datePossible;
   }

   public Locale getLocale()
   {
      return locale;
   }

   public DateTimeScanner getDateTimeScanner()
   {
      // Null until a non-empty value was scanned while dates were possible; DateValueConverter
      // uses its first pattern.
      return dateTimeScanner;
   }

   int getNumberType()
   {
      // NumberValueConverter reads this to choose its parse locale.
      return numberType;
   }

   int getMinLength()
   {
      // Stays 0 if only empty values were scanned.
      return minLength;
   }

   public int getMaxLength()
   {
      return maxLength;
   }

   int getMaxSeparators()
   {
      // When this is 1, TimeValueConverter splits hours and minutes itself; otherwise it uses
      // Time.valueOf.
      return maxSeparators;
   }
}
