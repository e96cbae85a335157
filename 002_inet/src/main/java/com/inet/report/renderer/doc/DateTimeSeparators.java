/*
 * Holds an unchangeable pair of a date/time order code and the separator string placed between
 * date and time, and compares and hashes instances by both values.
 */
package com.inet.report.renderer.doc;

/**
 * Easy class for to encapsulate the date and time values
 * 
 *
 */
public class DateTimeSeparators {

    private final int dateTimeOrder;

    private final String dateTimeSeparator;

    /**
     * Constructor.
     * 
     * @param dateTimeOrder how to order date and time
     * @param dateTimeSeparator between date and time
     */
    public DateTimeSeparators( int dateTimeOrder, String dateTimeSeparator ) {
        this.dateTimeOrder = dateTimeOrder;
        this.dateTimeSeparator = dateTimeSeparator;
    }

    /**
     * @return the dateTimeOrder
     */
    public int getDateTimeOrder() {
        return dateTimeOrder;
    }

    /**
     * @return the dateTimeSeparator
     */
    public String getDateTimeSeparator() {
        return dateTimeSeparator;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Worked example: order 2 with a null separator gives 31 * (31 + 2) + 0 = 1023.
        result = prime * result + dateTimeOrder;
        // A null separator adds 0, which matches equals treating two null separators as equal.
        result = prime * result + (dateTimeSeparator == null ? 0 : dateTimeSeparator.hashCode());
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
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain DateTimeSeparators, even when both fields match.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DateTimeSeparators other = (DateTimeSeparators)obj;
        if( dateTimeOrder != other.dateTimeOrder ) {
            return false;
        }
        // Two null separators count as equal; null against a non-null separator does not.
        if( dateTimeSeparator == null ) {
            if( other.dateTimeSeparator != null ) {
                return false;
            }
        } else if( !dateTimeSeparator.equals( other.dateTimeSeparator ) ) {
            return false;
        }
        return true;
    }
}
