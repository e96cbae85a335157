// Stand-in for the host platform: a version number like "24.10.221", compared number by number.
package com.inet.shared.utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A version number.
 */
public class Version implements Comparable<Version>
{
    private final String        text;

    private final List<Integer> parts = new ArrayList<>();

    /**
     * @param version the version, e.g. "24.10.221"; parts that are not numbers count as 0, text after a '-' is ignored
     */
    public Version( @Nonnull String version )
    {
        this.text = version.trim();
        String numbers = text;
        int dash = numbers.indexOf( '-' );
        if( dash >= 0 )
        {
            numbers = numbers.substring( 0, dash );
        }
        for( String part : numbers.split( "\\." ) )
        {
            try
            {
                parts.add( Integer.valueOf( part.trim() ) );
            }
            catch( NumberFormatException e )
            {
                parts.add( 0 );
            }
        }
    }

    /**
     * @param other another version
     * @return true if this version is the same as or newer than the other
     */
    public boolean isHigherOrEquals( @Nonnull Version other )
    {
        return compareTo( other ) >= 0;
    }

    @Override
    public int compareTo( Version other )
    {
        int count = Math.max( parts.size(), other.parts.size() );
        for( int i = 0; i < count; i++ )
        {
            int a = i < parts.size() ? parts.get( i ) : 0;
            int b = i < other.parts.size() ? other.parts.get( i ) : 0;
            if( a != b )
            {
                return Integer.compare( a, b );
            }
        }
        return 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof Version && compareTo( (Version)obj ) == 0;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        int last = parts.size();
        while( last > 0 && parts.get( last - 1 ) == 0 )
        {
            last--;
        }
        for( int i = 0; i < last; i++ )
        {
            hash = hash * 31 + parts.get( i );
        }
        return hash;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * @return the first number of the version
     */
    public int getMajor()
    {
        return parts.isEmpty() ? 0 : parts.get( 0 ).intValue();
    }

    /**
     * @return the suffix of the technical build (setting drive.build.suffix, default empty), appended to version texts
     */
    @Nonnull
    public static String getTechnicalBuildSuffix()
    {
        return com.inet.config.HostSettings.get( "drive.build.suffix", "" );
    }
}
