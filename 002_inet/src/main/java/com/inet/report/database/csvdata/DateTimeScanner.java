package com.inet.report.database.csvdata;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the date or date-time pattern of a column. It starts with the candidate patterns of the locale and of common
 * notations, and every scanned value drops the patterns that do not parse it completely.
 */
public class DateTimeScanner
{
   /**
    * Common notations tried after the patterns of the locale.
    */
   private static final String[] COMMON_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
                                                     "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
                                                     "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy",
                                                     "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "dd/MMM/yyyy:HH:mm:ss" };

   private final List<DateTimePattern> patterns;

   private boolean matching;

   private DateTimeScanner( @Nonnull List<DateTimePattern> patterns )
   {
      this.patterns = patterns;
   }

   /**
    * Creates a scanner with all candidate patterns for a locale.
    *
    * @param locale the locale of the values, null for the default locale
    * @return the scanner
    */
   @Nonnull
   public static DateTimeScanner create( @Nullable Locale locale )
   {
      if( locale == null )
      {
         locale = Locale.getDefault();
      }
      Set<String> localePatterns = new LinkedHashSet<>();
      for( int dateStyle : new int[] { DateFormat.SHORT, DateFormat.MEDIUM } )
      {
         DateFormat df = DateFormat.getDateTimeInstance( dateStyle, DateFormat.MEDIUM, locale );
         if( df instanceof SimpleDateFormat )
         {
            localePatterns.add( fourDigitYear( ((SimpleDateFormat)df).toPattern() ) );
         }
         df = DateFormat.getDateInstance( dateStyle, locale );
         if( df instanceof SimpleDateFormat )
         {
            localePatterns.add( fourDigitYear( ((SimpleDateFormat)df).toPattern() ) );
         }
      }
      List<DateTimePattern> patterns = new ArrayList<>();
      patterns.add( new DateTimePattern( null, locale ) );
      for( String pattern : localePatterns )
      {
         patterns.add( new DateTimePattern( pattern, locale ) );
      }
      for( String pattern : COMMON_PATTERNS )
      {
         if( !localePatterns.contains( pattern ) )
         {
            patterns.add( new DateTimePattern( pattern, Locale.ENGLISH ) );
         }
      }
      return new DateTimeScanner( patterns );
   }

   /**
    * Short locale patterns write a two-digit year; CSV data mostly holds four digits, which a strict "yy" rejects.
    */
   private static String fourDigitYear( String pattern )
   {
      return pattern.contains( "yyyy" ) ? pattern : pattern.replace( "yy", "yyyy" );
   }

   /**
    * Drops every pattern that does not parse the value. Empty values keep all patterns.
    *
    * @param value the text of a cell
    */
   public void scanValue( @Nullable String value )
   {
      if( value == null || value.isEmpty() )
      {
         return;
      }
      patterns.removeIf( pattern -> !pattern.parses( value ) );
      matching = !patterns.isEmpty();
   }

   /**
    * @return the count of patterns that parsed all values so far
    */
   public int getPatternCount()
   {
      return patterns.size();
   }

   /**
    * @return true if a value was scanned and at least one pattern parsed all values so far
    */
   public boolean isMatching()
   {
      return matching;
   }

   /**
    * @return the patterns that parsed all values so far, the preferred first
    */
   @Nonnull
   public List<DateTimePattern> getPatterns()
   {
      return patterns;
   }

   /**
    * A candidate pattern: a {@link SimpleDateFormat} pattern with its locale, or the ISO instant notation.
    */
   public static class DateTimePattern
   {
      @Nullable
      private final String pattern;

      @Nonnull
      private final Locale locale;

      @Nullable
      private final SimpleDateFormat format;

      /**
       * @param pattern the pattern, null for ISO instants like 2024-05-01T10:15:30Z
       * @param locale the locale of month names
       */
      DateTimePattern( @Nullable String pattern, @Nonnull Locale locale )
      {
         this.pattern = pattern;
         this.locale = locale;
         if( pattern != null )
         {
            format = new SimpleDateFormat( pattern, locale );
            format.setLenient( false );
         }
         else
         {
            format = null;
         }
      }

      /**
       * Checks whether the pattern parses the whole value.
       */
      boolean parses( @Nonnull String value )
      {
         if( format == null )
         {
            try
            {
               DateTimeFormatter.ISO_INSTANT.parse( value );
               return true;
            }
            catch( DateTimeParseException e )
            {
               return false;
            }
         }
         ParsePosition pos = new ParsePosition( 0 );
         return format.parse( value, pos ) != null && pos.getIndex() == value.length();
      }

      /**
       * @return true for the ISO instant notation, which has no pattern
       */
      public boolean isIsoInstant()
      {
         return format == null;
      }

      /**
       * @return the {@link SimpleDateFormat} pattern, null for ISO instants
       */
      public String getPattern()
      {
         return pattern;
      }

      /**
       * @return the locale of the pattern
       */
      @Nonnull
      public Locale getLocale()
      {
         return locale;
      }
   }
}
