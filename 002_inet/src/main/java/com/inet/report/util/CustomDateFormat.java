package com.inet.report.util;

import com.inet.report.renderer.doc.DateFormatInfo;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *  A DateFormat to format date fields
 *  This is similar to SimpleDateFormat.
 *  Only formatting is supported, parse will throw an UnsupportedOperationException.
 *  The format method does not check its arguments, so be sure to pass only correct args.
 */
public class CustomDateFormat extends DateFormat
{
    /**
     * Only passed because SimpleDateFormat.format requires a FieldPosition; the recorded position
     * is never read.
     */
    private final static FieldPosition zeroFieldPosition = new FieldPosition( 0 );

    private final int dateOrder;
    private final int yearType;
    private final int monthType;
    private final int dayType;
    private final int dayOfWeekType;
    private final String datePrefixSeparator;// vor Datum
    private final String dateFirstSeparator;// zwischen Teilen des Datums
    private final String dateSecondSeparator;// zwischen Teilen des Datums
    private final String dateSuffixSeparator;// nach Datum
    private final String dayOfWeekSeparator;//Separator zwischen Wochentag und Datum
    private final int dayOfWeekPosition;//vor oder nach Datum
    private final int dayOfWeekEnclosure;//Rahmen um den Wochentag

    private final Locale locale;
    private final char paddingChar;

    /**
     * Creates a new CustomDateFormat with the given locale
     *
     * @param dateOrder Monat:Tag:Jahr or Tag:Monat:Jahr or ...
     * @param yearType Year as 2 or 4 digit number
     * @param monthType Month as 1 or 2 digit number, as 2 digit number, as 3 letter Name or Name
     * @param dayType Day as digit or as 2-digit number
     * @param dayOfWeekType Day of Week as 2-or 3-letter Name or Name
     * @param delDateSeps not used
     * @param delDayWeekSep not used
     * @param datePrefixSeparator Separator before the date
     * @param dateFirstSeparator Separator between date parts
     * @param dateSecondSeparator Separator between date parts
     * @param dateSuffixSeparator Separator after the date
     * @param dayOfWeekSeparator Separator between the day of week and the date
     * @param dayOfWeekPosition Position of the day of week
     * @param dayOfWeekEnclosure Enclosure of the day of week
     * @param locale The locale
     * @param paddingChar the char to pad left of numbers
     */
    public CustomDateFormat( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int delDateSeps, int delDayWeekSep, String datePrefixSeparator, String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator, String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure, Locale locale, char paddingChar )
    {
        // DateFormat's inherited calendar must be set because format works on it. The no-argument
        // GregorianCalendar uses the default time zone and locale, not the locale passed in.
        calendar = new GregorianCalendar();
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;

        this.datePrefixSeparator = datePrefixSeparator;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSuffixSeparator = dateSuffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.locale = locale;
        this.paddingChar = paddingChar;
    }

    /**
     * Creates a new CustomDateFormat with the given locale
     *
     * @param dfi DateFormatInfo Object containing all necessary infos
     * @param locale The locale
     * @param paddingChar the char to pad left of numbers
     */
    public CustomDateFormat( DateFormatInfo dfi, Locale locale, char paddingChar )
    {
        calendar = new GregorianCalendar();
        this.dateOrder = dfi.getDateOrder();
        this.yearType = dfi.getYearType();
        this.monthType = dfi.getMonthType();
        this.dayType = dfi.getDayType();
        this.dayOfWeekType = dfi.getDayOfWeekType();

        this.datePrefixSeparator = dfi.getDatePrefixSeparator();
        this.dateFirstSeparator = dfi.getDateFirstSeparator();
        this.dateSecondSeparator = dfi.getDateSecondSeparator();
        this.dateSuffixSeparator = dfi.getDateSuffixSeparator();
        this.dayOfWeekSeparator = dfi.getDayOfWeekSeparator();
        this.dayOfWeekPosition = dfi.getDayOfWeekPosition();
        this.dayOfWeekEnclosure = dfi.getDayOfWeekEnclosure();
        this.locale = locale;
        this.paddingChar = paddingChar;
    }

    /**
     * Only yearType 0 and 1 write anything. appendDate relies on every other value writing
     * nothing, so the year is dropped.
     */
    private StringBuffer appendYear( Calendar calendar, StringBuffer buffer )
    {
        switch( yearType )
        {
            case 0:// 2 Ziffern
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.YEAR ), 2, paddingChar );
                break;
            case 1:// 4 Ziffern
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.YEAR ), 4, paddingChar );
                break;
            default:
        }
        return buffer;
    }

    private StringBuffer appendMonth( Calendar calendar, StringBuffer buffer )
    {
        switch( monthType )
        {
            case 0:// 1 oder 2 Ziffern
                // Calendar.MONTH is zero-based, so January (0) is written as 1.
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.MONTH ) + 1, 0, paddingChar );
                break;
            case 1:// 2 Ziffern
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.MONTH ) + 1, 2, paddingChar );
                break;
            case 2:// Name 3 Buchstaben
                // A new SimpleDateFormat per call gives month names in the instance locale.
                new SimpleDateFormat( "MMM", locale ).format( calendar.getTime(), buffer, zeroFieldPosition );
                break;
            case 3:// Name
                new SimpleDateFormat( "MMMM", locale ).format( calendar.getTime(), buffer, zeroFieldPosition );
                break;
            default:
        }
        return buffer;
    }

    private StringBuffer appendDay( Calendar calendar, StringBuffer buffer )
    {
        switch( dayType )
        {
            case 0:// 1 oder 2 Ziffern
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.DAY_OF_MONTH ), 0, paddingChar );
                break;
            case 1:// 2 Ziffern
                FormatFactory.appendNumber( buffer, calendar.get( Calendar.DAY_OF_MONTH ), 2, paddingChar );
                break;
            default:
        }
        return buffer;
    }

    /**
     * With separatorDirtyFix true the weekday follows the date and the separator is written before
     * it; with false it precedes the date and the separator is written after it. With enclosure 1,
     * type 0, separator ", " and an English locale, the leading form is "(Mon), ".
     */
    private StringBuffer appendDayOfWeek( Calendar calendar, StringBuffer buffer, boolean separatorDirtyFix )
    {
        // Values above 1 mean no weekday, so not even the separator is written.
        if( dayOfWeekType > 1 )
        {
            return buffer;
        }

        if( separatorDirtyFix )
        {
            buffer.append( dayOfWeekSeparator );
        }
        // Enclosures 3 and 4 both use square brackets; 0 and any other value add no bracket.
        switch( dayOfWeekEnclosure )
        {
            case 1: // ()
                buffer.append( '(' );
                break;
            case 2: // <>
                buffer.append( '<' );
                break;
            case 3: // []
            case 4:
                buffer.append( '[' );
                break;
        }
        switch( dayOfWeekType )
        {
            case 0:// 2 oder 3 Buchstaben
                new SimpleDateFormat( "EE", locale ).format( calendar.getTime(), buffer, zeroFieldPosition );
                break;
            case 1:// Name
                new SimpleDateFormat( "EEEE", locale ).format( calendar.getTime(), buffer, zeroFieldPosition );
                break;
            default:
        }
        switch( dayOfWeekEnclosure )
        {
            case 1: // ()
                buffer.append( ')' );
                break;
            case 2: // <>
                buffer.append( '>' );
                break;
            case 3: // []
            case 4:
                buffer.append( ']' );
                break;
        }
        if( !separatorDirtyFix )
        {
            buffer.append( dayOfWeekSeparator );
        }
        return buffer;
    }

    private StringBuffer appendDate( Calendar calendar, StringBuffer buffer )
    {
        // Position 0 puts the weekday before the date, 1 after it; any other value omits it.
        if( dayOfWeekPosition == 0 )
        {
            appendDayOfWeek( calendar, buffer, false );
        }
        buffer.append( datePrefixSeparator );

        switch( dateOrder )
        {
            // A separator is written only when a later part will follow it, so omitted parts never
            // leave doubled or trailing separators. With yearType 1, monthType 1, dayType 1,
            // separators "-" and padding '0', this gives "2024-03-05".
            case 0:// Jahr Monat Tag
                if( yearType == 0 || yearType == 1 )
                {
                    appendYear( calendar, buffer );
                    if( ( monthType >= 0 && monthType <= 3 ) || dayType == 0 || dayType == 1 )
                    {
                        buffer.append( dateFirstSeparator );
                    }
                }
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( calendar, buffer );
                    if( dayType == 0 || dayType == 1 )
                    {
                        buffer.append( dateSecondSeparator );
                    }
                }
                appendDay( calendar, buffer );
                break;
            case 1:// Tag Monat Jahr
                if( dayType == 0 || dayType == 1 )
                {
                    appendDay( calendar, buffer );
                    if( ( monthType >= 0 && monthType <= 3 ) || yearType == 0 || yearType == 1 )
                    {
                        buffer.append( dateFirstSeparator );
                    }
                }
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( calendar, buffer );
                    if( yearType == 0 || yearType == 1 )
                    {
                        buffer.append( dateSecondSeparator );
                    }
                }
                appendYear( calendar, buffer );
                break;
            case 2:// Monat Tag Jahr
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( calendar, buffer );
                    // In month-day-year order the first separator is needed when either the day or
                    // the year follows.
                    if( dayType == 0 || dayType == 1 || yearType == 0 || yearType == 1 )
                    {
                        buffer.append( dateFirstSeparator );
                    }
                }
                if( dayType == 0 || dayType == 1 )
                {
                    appendDay( calendar, buffer );
                    if( yearType == 0 || yearType == 1 )
                    {
                        buffer.append( dateSecondSeparator );
                    }
                }
                appendYear( calendar, buffer );
                break;
            // Month-year order always writes the second separator and never writes a day, whatever
            // dayType holds.
            case 3:// Monat Jahr
                appendMonth( calendar, buffer );
                buffer.append( dateSecondSeparator );
                appendYear( calendar, buffer );
                break;
            default:
        }
        // The prefix and suffix are always written, even when every date part is omitted.
        buffer.append( dateSuffixSeparator );
        if( dayOfWeekPosition == 1 )
        {
            appendDayOfWeek( calendar, buffer, true );
        }
        return buffer;
    }

    /**
     * Formats the Date as a String
     *
     * @param date the date to format
     * @param output A StringBuffer
     * @param fieldPosition (ignored)
     * @return the appended Date
     */
    @Override
    public StringBuffer format( Date date, StringBuffer output, FieldPosition fieldPosition )
    {
        try
        {
            // A null date or any other failure is caught here, and the exception text in
            // parentheses is appended instead of thrown.
            calendar.setTime( date );
            return appendDate( calendar, output );
        }
        catch( Exception e )
        {
            return output.append( "(" + e + ")" );
        }
    }

    /**
     * Parsing is not supported.
     *
     * @param source ignored
     * @param pos ignored
     * @return nothing
     * @throws UnsupportedOperationException always
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        // DateFormat.parse(String) delegates here, so it throws this exception too.
        throw new UnsupportedOperationException();
    }
}
