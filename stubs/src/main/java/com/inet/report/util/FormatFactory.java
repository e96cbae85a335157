// Stand-in for the host platform: the report engine's number helper for date formats (numbers padded to a count of digits).
package com.inet.report.util;

import javax.annotation.Nonnull;

/**
 * Helpers for formatting the parts of dates and numbers.
 */
public class FormatFactory
{
    /**
     * Appends a non-negative number with a fixed count of digits: shorter numbers are padded left with the padding char,
     * longer ones keep their last digits (a year 2024 with 2 digits gives "24"). With 0 digits the number is written
     * as it is.
     * @param buffer the target
     * @param value the number
     * @param digits the count of digits, 0 for as many as needed
     * @param paddingChar the char to pad with
     */
    public static void appendNumber( @Nonnull StringBuffer buffer, int value, int digits, char paddingChar )
    {
        String text = Integer.toString( Math.abs( value ) );
        if( digits > 0 )
        {
            if( text.length() > digits )
            {
                text = text.substring( text.length() - digits );
            }
            for( int i = text.length(); i < digits; i++ )
            {
                buffer.append( paddingChar );
            }
        }
        buffer.append( text );
    }
}
