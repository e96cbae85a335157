package com.inet.report.renderer.doc;

import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Easy class for to encapsulate the data in an date info.
 * 
 *
 */
public class DateFormatInfo implements DateFormatSpec {

    private final int dateFormatType;

    private final int dateOrder;

    private final int yearType;

    private final int monthType;

    private final int dayType;

    private final int dayOfWeekType;

    private final int dateEraType;

    private final int dateCalendarType;

    private final String datePrefixSeparator;

    private final String dateFirstSeparator;

    private final String dateSecondSeparator;

    private final String dateSuffixSeparator;

    private final String dayOfWeekSeparator;

    private final int dayOfWeekPosition;

    private final int dayOfWeekEnclosure;

    /**
     * Nullable. It takes no part in equals or hashCode, so two infos that differ only in time zone
     * are equal and hash alike.
     */
    private final TimeZone timeZone;

    /**
     * Constructor.
     * 
     * @param dateFormatType format type
     * @param dateOrder how to order the date parts
     * @param yearType format type
     * @param monthType format type
     * @param dayType format type
     * @param dayOfWeekType format type
     * @param dateEraType format type
     * @param dateCalendarType format type
     * @param datePrefixSeparator before the first element
     * @param dateFirstSeparator separates the first and the second part
     * @param dateSecondSeparator separates the second and the third part
     * @param dateSuffixSeparator behind the last element
     * @param dayOfWeekSeparator separates the weekday string from the rest
     * @param dayOfWeekPosition where to place the week day string in the format string
     * @param dayOfWeekEnclosure enclosure type of the week day string
     * @param timeZone to get year and to display in the format
     */
    public DateFormatInfo( int dateFormatType, int dateOrder, int yearType, int monthType, int dayType,
            int dayOfWeekType, int dateEraType, int dateCalendarType, String datePrefixSeparator,
            String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator,
            String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure, TimeZone timeZone ) {
        // Values are stored as given, with no range checks. The separator strings may be null.
        this.dateFormatType = dateFormatType;
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.dateEraType = dateEraType;
        this.dateCalendarType = dateCalendarType;
        this.datePrefixSeparator = datePrefixSeparator;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSuffixSeparator = dateSuffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.timeZone = timeZone;
    }

    /**
     * @return the dateOrder
     */
    public int getDateOrder() {
        return dateOrder;
    }

    /**
     * @return the yearType
     */
    public int getYearType() {
        return yearType;
    }

    /**
     * @return the monthType
     */
    public int getMonthType() {
        return monthType;
    }

    /**
     * @return the dayType
     */
    public int getDayType() {
        return dayType;
    }

    /**
     * @return the dayOfWeekType
     */
    public int getDayOfWeekType() {
        return dayOfWeekType;
    }

    /**
     * @return the dateFormatType
     */
    public int getDateFormatType() {
        return dateFormatType;
    }

    /**
     * @return the dateEraType
     */
    public int getDateEraType() {
        return dateEraType;
    }

    /**
     * @return the dateCalendarType
     */
    public int getDateCalendarType() {
        return dateCalendarType;
    }

    /**
     * @return the datePrefixSeparator
     */
    public String getDatePrefixSeparator() {
        return datePrefixSeparator;
    }

    /**
     * @return the dateFirstSeparator
     */
    public String getDateFirstSeparator() {
        return dateFirstSeparator;
    }

    /**
     * @return the dateSecondSeparator
     */
    public String getDateSecondSeparator() {
        return dateSecondSeparator;
    }

    /**
     * @return the dateSuffixSeparator
     */
    public String getDateSuffixSeparator() {
        return dateSuffixSeparator;
    }

    /**
     * @return the dayOfWeekSeparator
     */
    public String getDayOfWeekSeparator() {
        return dayOfWeekSeparator;
    }

    /**
     * @return the dayOfWeekPosition
     */
    public int getDayOfWeekPosition() {
        return dayOfWeekPosition;
    }

    /**
     * @return the dayOfWeekEnclosure
     */
    public int getDayOfWeekEnclosure() {
        return dayOfWeekEnclosure;
    }

    /**
     * @return the timeZone
     */
    public @Nullable
    TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public int hashCode() {
        // 31-based hash over every field except timeZone, which matches the fields compared in
        // equals. Example of the first steps: dateCalendarType 2 and dateEraType 0 give 31 * 1 + 2
        // = 33, then 33 * 31 + 0 = 1023. Later steps overflow and wrap, which is harmless for a
        // hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + dateCalendarType;
        result = prime * result + dateEraType;
        // A null separator contributes 0 to the hash.
        result = prime * result + (dateFirstSeparator == null ? 0 : dateFirstSeparator.hashCode());
        result = prime * result + dateFormatType;
        result = prime * result + dateOrder;
        result = prime * result + (datePrefixSeparator == null ? 0 : datePrefixSeparator.hashCode());
        result = prime * result + (dateSecondSeparator == null ? 0 : dateSecondSeparator.hashCode());
        result = prime * result + (dateSuffixSeparator == null ? 0 : dateSuffixSeparator.hashCode());
        result = prime * result + dayOfWeekEnclosure;
        result = prime * result + dayOfWeekPosition;
        result = prime * result + (dayOfWeekSeparator == null ? 0 : dayOfWeekSeparator.hashCode());
        result = prime * result + dayOfWeekType;
        result = prime * result + dayType;
        result = prime * result + monthType;
        result = prime * result + yearType;
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Requires an exact class match, so a subclass never equals a DateFormatInfo even when
        // every field matches.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DateFormatInfo other = (DateFormatInfo)obj;
        if( dateCalendarType != other.dateCalendarType ) {
            return false;
        }
        if( dateEraType != other.dateEraType ) {
            return false;
        }
        // Each separator is compared null-safely: null equals only null.
        if( dateFirstSeparator == null ) {
            if( other.dateFirstSeparator != null ) {
                return false;
            }
        } else if( !dateFirstSeparator.equals( other.dateFirstSeparator ) ) {
            return false;
        }
        if( dateFormatType != other.dateFormatType ) {
            return false;
        }
        if( dateOrder != other.dateOrder ) {
            return false;
        }
        if( datePrefixSeparator == null ) {
            if( other.datePrefixSeparator != null ) {
                return false;
            }
        } else if( !datePrefixSeparator.equals( other.datePrefixSeparator ) ) {
            return false;
        }
        if( dateSecondSeparator == null ) {
            if( other.dateSecondSeparator != null ) {
                return false;
            }
        } else if( !dateSecondSeparator.equals( other.dateSecondSeparator ) ) {
            return false;
        }
        if( dateSuffixSeparator == null ) {
            if( other.dateSuffixSeparator != null ) {
                return false;
            }
        } else if( !dateSuffixSeparator.equals( other.dateSuffixSeparator ) ) {
            return false;
        }
        if( dayOfWeekEnclosure != other.dayOfWeekEnclosure ) {
            return false;
        }
        if( dayOfWeekPosition != other.dayOfWeekPosition ) {
            return false;
        }
        if( dayOfWeekSeparator == null ) {
            if( other.dayOfWeekSeparator != null ) {
                return false;
            }
        } else if( !dayOfWeekSeparator.equals( other.dayOfWeekSeparator ) ) {
            return false;
        }
        if( dayOfWeekType != other.dayOfWeekType ) {
            return false;
        }
        if( dayType != other.dayType ) {
            return false;
        }
        if( monthType != other.monthType ) {
            return false;
        }
        if( yearType != other.yearType ) {
            return false;
        }
        // All fifteen compared fields match. timeZone is not compared.
        return true;
    }
}
