package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportUtils;
import com.inet.report.chart.XmlTagWriter;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;

import org.w3c.dom.Element;

/**
 * Defines the value abbreviations for use in axis tick labels. If you use an Abbreviation all tick labels will be
 * reformatted.
 */
@PublicApi
public class Abbreviation implements Serializable
{

    /**
     * identifies the absence of abbreviation
     */
    public static final Abbreviation ABBREVIATION_NONE = new Abbreviation( 1, "" );

    /**
     * identifies the abbreviation of thousands: for example 5000 will be presented as 5K
     */
    public static final Abbreviation ABBREVIATION_THOUSANDS = new Abbreviation( 1000, "K" );

    /**
     * identifies the abbreviation of millions: for example 5000000 will be presented as 5M
     */
    public static final Abbreviation ABBREVIATION_MILLIONS = new Abbreviation( 1000000, "M" );

    /**
     * identifies the abbreviation of billions: for example 5000000000 will be presented as 5B
     */
    public static final Abbreviation ABBREVIATION_BILLIONS = new Abbreviation( 1000000000, "B" );

    /**
     * a list of all valid abbreviations
     */
    private static final Abbreviation[] ALL_ABBREVIATIONS = new Abbreviation[] { ABBREVIATION_NONE,
            ABBREVIATION_THOUSANDS, ABBREVIATION_MILLIONS, ABBREVIATION_BILLIONS };

    /**
     * Values are divided by this before formatting. A divisor of 1 leaves them unchanged.
     */
    private final double divisor;

    /**
     * Never null, as the constructor enforces. It is appended or prepended verbatim.
     */
    private final String symbol;

    /** whether the symbol is put before the value instead of after it */
    private boolean symbolFirst;

    /**
     * Creates a new instance of this class: from any other class the {@link #readResolve()} ensure that only one
     * instance of one abbreviation will be created.
     *
     * @param divisor the divider: will be used to divide the original value before the abbreviation will be appended
     * @param symbol the symbol which is described with one single letter e.g. 'K' for thousands
     */
    private Abbreviation( double divisor, String symbol )
    {
        if( symbol == null )
        {
            throw ReportUtils.createNullArgumentException( "symbol" );
        }
        this.divisor = divisor;
        this.symbol = symbol;
    }

    /**
     * The divisor: e.g. factor 1000 will be returned for "K" = Thousands
     *
     * @return returns the factor of the symbol.
     */
    public double getDivisor()
    {
        return this.divisor;
    }

    /**
     * The symbol character: e.g. "K" for Thousands.
     *
     * @return the symbol description e.g. "K"; maybe empty but not <code>null</code>.
     */
    public String getSymbol()
    {
        return this.symbol;
    }

    /**
     * Reformats the value with the factor represented by this symbol and appends the symbol to the result
     *
     * @param value the value
     * @param nf the number format to format the value
     * @return a formated string of the input value
     */
    String format( double value, NumberFormat nf )
    {
        // For example, 5000000 with MILLIONS becomes 5.0, and a format without fraction digits
        // then gives "5M".
        value /= this.divisor;
        if( this.symbolFirst )
        {
            return this.symbol + nf.format( value );
        }
        else
        {
            return nf.format( value ) + this.symbol;
        }
    }

    /**
     * Tests if the specified Object is equal to this one. Two Abbreviations are equal if they have the same divisor
     * and the same symbol.
     *
     * @param obj the Object to test
     * @return true if the specified Object is an Abbreviation with the same divisor and symbol
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        else if( obj instanceof Abbreviation )
        {
            Abbreviation other = (Abbreviation)obj;
            // Exact double comparison is used. The constants all use exact integral divisors.
            if( this.getDivisor() != other.getDivisor() )
            {
                return false;
            }
            if( !this.getSymbol().equals( other.getSymbol() ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Computes a hash value for this object.
     *
     * @return an int - the hash value
     */
    @Override
    public int hashCode()
    {
        // Builds a string from symbol, divisor and symbolFirst and hashes it. For example,
        // THOUSANDS hashes "K1000.0false".
        return ( this.symbol + this.divisor + this.symbolFirst ).hashCode();
    }

    void saveProperties( StringBuilder out, int topSpaces )
    {
        // NONE writes no tag. Reading an absent tag yields NONE, so the round trip is preserved.
        if( this.equals( ABBREVIATION_NONE ) )
        {
            return;
        }
        // Only the symbol is stored. getAbbreviation restores the shared constant by matching that
        // symbol.
        XmlTagWriter.appendValueTag( out, topSpaces, "Abbreviation", getSymbol() );
    }

    /**
     * Returns one of the static final Abbreviations for the specified XML element
     *
     * @param element the attribute <code>value</code> of this XML element holds has the symbol of one of the static
     *            final abbreviations e.g. the "K" for thousands
     * @return one static Abbreviation instance or {@link #ABBREVIATION_NONE} if no abbreviation was detected
     */
    public static Abbreviation getAbbreviation( Element element )
    {
        Abbreviation abbreviation = ABBREVIATION_NONE;
        String value = element.getAttribute( "value" );
        // Unknown symbols fall back to NONE as well as empty ones.
        if( value.length() > 0 )
        {
            for( int i = 0; i < ALL_ABBREVIATIONS.length; i++ )
            {
                if( ALL_ABBREVIATIONS[i].getSymbol().equals( value ) )
                {
                    abbreviation = ALL_ABBREVIATIONS[i];
                    break;
                }
            }
        }
        return abbreviation;
    }

    /**
     * @return the Abbreviation instance
     * @throws ObjectStreamException on errors.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to the shared constant with equal divisor and symbol, so
        // identity comparisons against the constants keep working.
        Abbreviation result = null;
        if( this.equals( ABBREVIATION_BILLIONS ) )
        {
            result = ABBREVIATION_BILLIONS;
        }
        else if( this.equals( ABBREVIATION_MILLIONS ) )
        {
            result = ABBREVIATION_MILLIONS;
        }
        else if( this.equals( ABBREVIATION_NONE ) )
        {
            result = ABBREVIATION_NONE;
        }
        else if( this.equals( ABBREVIATION_THOUSANDS ) )
        {
            result = ABBREVIATION_THOUSANDS;
        }
        return result;
    }

}
