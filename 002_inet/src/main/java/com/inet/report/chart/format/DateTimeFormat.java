/*
 * Formats dates for charts with a SimpleDateFormat whose pattern joins a date part and a time
 * part. Each part is either one of the four style constants, resolved to the locale's pattern, or
 * a literal pattern used as it is. The formatter is built lazily on the first format call and
 * cached. Every setter, including setFormatingProperties, drops the cache so the next call
 * rebuilds it. readProperties and saveProperties carry both parts through XML value tags under a
 * Format tag.
 */
package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.XmlTagWriter;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chart format for dates and times, built from a date pattern constant and a time pattern constant.
 */
@PublicApi
public class DateTimeFormat extends DateFormat implements ChartFormat
{

    /** Uses the locale's full style pattern. */
    public static final String PATTERN_CONSTANT_FULL = "DateTimeFormat.PATTERN_FULL";

    /** Uses the locale's long style pattern. */
    public static final String PATTERN_CONSTANT_LONG = "DateTimeFormat.PATTERN_LONG";

    /** Uses the locale's medium style pattern. */
    public static final String PATTERN_CONSTANT_MEDIUM = "DateTimeFormat.PATTERN_MEDIUM";

    /** Uses the locale's short style pattern. */
    public static final String PATTERN_CONSTANT_SHORT = "DateTimeFormat.PATTERN_SHORT";

    /**
     * These constants are literal SimpleDateFormat patterns, not style keys: toStyle returns -1
     * for them, so getPattern appends them to the pattern unchanged.
     */
    public static final String PATTERN_CONSTANT_DATE_D_MMMM_YYYY = "d. MMMM yyyy";

    public static final String PATTERN_CONSTANT_DATE_YYYY = "yyyy";

    public static final String PATTERN_CONSTANT_DATE_MMMM_YYYY = "MMMM yyyy";

    public static final String PATTERN_CONSTANT_DATE_MMM_YY = "MMM yy";

    public static final String PATTERN_CONSTANT_DATE_MMMM = "MMMM";

    public static final String PATTERN_CONSTANT_DATE_EEEE = "EEEE";

    public static final String PATTERN_CONSTANT_TIME_MM = "mm";

    public static final String PATTERN_CONSTANT_TIME_SS = "ss";

    /**
     * Supplies the locale used both to resolve style constants and to build the cached formatter;
     * setFormatingProperties rejects null because format and getPattern dereference it.
     */
    private FormatingProperties formatingProperties = new FormatingProperties();

    /**
     * Cached formatter built from getPattern; null means it must be rebuilt on the next format
     * call.
     */
    private SimpleDateFormat simpleFormat;

    /** For Date format.*/
    private String datePatternConstant = PATTERN_CONSTANT_SHORT;

    /** For Time format.*/
    private String timePatternConstant = PATTERN_CONSTANT_SHORT;

    /**
     * @return the datePatternConstant
     */
    public String getDatePatternConstant()
    {
        return datePatternConstant;
    }

    /**
     * @param patternConstant the datePatternConstant to set
     */
    public void setDatePatternConstant( String patternConstant )
    {
        // Null is accepted and means the date part is left out of the pattern entirely.
        datePatternConstant = patternConstant;
        simpleFormat = null; // Clear for new parameters
    }

    /**
     * @return the timePatternConstant
     */
    public String getTimePatternConstant()
    {
        return timePatternConstant;
    }

    /**
     * @param patternConstant the timePatternConstant to set
     */
    public void setTimePatternConstant( String patternConstant )
    {
        // Null is accepted and means the time part is left out; with both parts null the pattern
        // is empty.
        timePatternConstant = patternConstant;
        simpleFormat = null; // Clear for new parameters
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFormatingProperties( FormatingProperties properties )
    {
        if( properties == null )
        {
            throw new IllegalArgumentException( "Parameter 'properties' is null." );
        }
        formatingProperties = properties;
        simpleFormat = null; // Clear for new parameters
    }

    /*
     * (non-Javadoc)
     *
     * @see java.text.DateFormat#format(java.util.Date, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        if( simpleFormat == null )
        {
            // The locale is read here, so changing the FormatingProperties object's locale in
            // place after this point has no effect until a setter clears the cache.
            simpleFormat = new SimpleDateFormat( getPattern(), formatingProperties.getLocale() );
        }
        return simpleFormat.format( date, toAppendTo, fieldPosition );
    }

    /**
     * @return the pattern for the SimpleDateFormat.
     */
    private String getPattern()
    {
        // Example: date SHORT and time "mm" gives the locale's short date pattern, a space, then
        // "mm"; date "yyyy" and time null gives just "yyyy" with no trailing space.
        StringBuilder pattern = new StringBuilder();
        int dateStyle = toStyle( datePatternConstant );
        int timeStyle = toStyle( timePatternConstant );
        if( dateStyle != -1 )
        {
            SimpleDateFormat dateFormat;
            // The cast relies on the locale factory returning a SimpleDateFormat, since only that
            // class exposes toPattern.
            dateFormat = (SimpleDateFormat)DateFormat.getDateInstance( dateStyle, formatingProperties.getLocale() );
            pattern.append( dateFormat.toPattern() );
            // Because toStyle maps null to -1, a separating space is added exactly when some time
            // part, style or literal, will follow.
            if( timeStyle != -1 || timePatternConstant != null )
            {
                pattern.append( ' ' );
            }
        }
        else if( datePatternConstant != null )
        {
            pattern.append( datePatternConstant );
            if( timeStyle != -1 || timePatternConstant != null )
            {
                pattern.append( ' ' );
            }
        }
        // The time part is resolved independently of the date part, so a null date part yields a
        // pattern that starts directly with the time.
        if( timeStyle != -1 )
        {
            SimpleDateFormat dateFormat;
            dateFormat = (SimpleDateFormat)DateFormat.getTimeInstance( timeStyle, formatingProperties.getLocale() );
            pattern.append( dateFormat.toPattern() );
        }
        else if( timePatternConstant != null )
        {
            pattern.append( timePatternConstant );
        }
        return pattern.toString();
    }

    /**
     * @param patternConstant a pattern constant or a custom pattern
     * @return the DateFormat style of the pattern constant, or -1 if it is no style constant
     */
    private static int toStyle( String patternConstant )
    {
        // Null is checked first because a part may be unset after a setter call or a load with a
        // missing tag.
        if( patternConstant == null )
        {
            return -1;
        }
        if( patternConstant.equals( PATTERN_CONSTANT_FULL ) )
        {
            return FULL;
        }
        if( patternConstant.equals( PATTERN_CONSTANT_LONG ) )
        {
            return LONG;
        }
        if( patternConstant.equals( PATTERN_CONSTANT_MEDIUM ) )
        {
            return MEDIUM;
        }
        if( patternConstant.equals( PATTERN_CONSTANT_SHORT ) )
        {
            return SHORT;
        }
        // Any other string, including the literal pattern constants and user patterns, is treated
        // as a custom pattern by getPattern.
        return -1;
    }

    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new RuntimeException( "Method not implemented." );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.chart.format.ChartFormat#saveProperties(java.lang.StringBuilder, int)
     */
    @Override
    public void saveProperties( StringBuilder out, int topSpaces )
    {
        XmlTagWriter.appendTagWithAttribute( out, topSpaces, "Format", "type", getName() );
        // A null part writes no tag, and readProperties then restores it as null rather than the
        // SHORT default, so an omitted part stays omitted after a reload.
        if( getDatePatternConstant() != null )
        {
            XmlTagWriter.appendValueTag( out, topSpaces + 1, "DatePatternConstant", getDatePatternConstant() );
        }
        if( getTimePatternConstant() != null )
        {
            XmlTagWriter.appendValueTag( out, topSpaces + 1, "TimePatternConstant", getTimePatternConstant() );
        }
        XmlTagWriter.appendTag( out, topSpaces, "Format", null, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element rootNode )
    {
        NodeList list = rootNode.getChildNodes();
        // Both parts start as null, so a tag that is absent or has an empty value attribute clears
        // that part instead of keeping the current value.
        String datePatternConstant = null;
        String timePatternConstant = null;
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( !( list.item( i ) instanceof Element ) )
            {
                continue;
            }
            Element node = (Element)list.item( i );
            if( node.getNodeName().equals( "DatePatternConstant" ) )
            {
                String value = node.getAttribute( "value" );
                if( value.length() > 0 )
                {
                    datePatternConstant = value;
                }
            }
            else if( node.getNodeName().equals( "TimePatternConstant" ) )
            {
                String value = node.getAttribute( "value" );
                if( value.length() > 0 )
                {
                    timePatternConstant = value;
                }
            }
        }
        // Going through the setters rather than assigning the fields also clears the cached
        // formatter.
        setDatePatternConstant( datePatternConstant );
        setTimePatternConstant( timePatternConstant );
    }

    /**
     * Return the internal name of this format. For saving and loading from the XML file.
     * @return the internal name of this format.
     */
    protected String getName()
    {
        return "DateTimeFormat";
    }

    @Override
    public DateTimeFormat clone()
    {
        // The cached formatter is not copied; the clone builds its own on its first format call,
        // using its cloned formatting properties.
        DateTimeFormat format = new DateTimeFormat();
        format.datePatternConstant = datePatternConstant;
        format.timePatternConstant = timePatternConstant;
        format.formatingProperties = formatingProperties.clone();
        return format;
    }

}
